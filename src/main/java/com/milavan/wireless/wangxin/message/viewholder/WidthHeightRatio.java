/*
 * Five preset width/height ratios, each holding its approximate decimal value, plus nearest(),
 * which maps a measured width/height ratio to one of them using fixed thresholds.
 */
package com.milavan.wireless.wangxin.message.viewholder;

public enum WidthHeightRatio {
    WIDTH_16_HEIGHT_9(1.78f),
    WIDTH_9_HEIGHT_16(0.56f),
    WIDTH_4_HEIGHT_3(1.33f),
    WIDTH_3_HEIGHT_4(0.75f),
    WIDTH_EQUALITY_HEIGHT(1.0f);

    WidthHeightRatio(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    float value;

    /**
     * Strict thresholds: above 1.53 gives 16:9, above 1.2 gives 4:3, above 0.95 gives 1:1, above
     * 0.66 gives 3:4, and anything else gives 9:16; for example, 1.5 returns 4:3.
     */
    public static WidthHeightRatio nearest(float wh) {
        if (wh > WidthHeightRatio.WIDTH_4_HEIGHT_3.getValue() + 0.2) {
            return WidthHeightRatio.WIDTH_16_HEIGHT_9;
        } else if (wh > WidthHeightRatio.WIDTH_EQUALITY_HEIGHT.getValue() + 0.2) {
            return WidthHeightRatio.WIDTH_4_HEIGHT_3;
        } else if (wh > WidthHeightRatio.WIDTH_3_HEIGHT_4.getValue() + 0.2) {
            return WidthHeightRatio.WIDTH_EQUALITY_HEIGHT;
        } else if (wh > WidthHeightRatio.WIDTH_9_HEIGHT_16.getValue() + 0.1) {
            return WidthHeightRatio.WIDTH_3_HEIGHT_4;
        } else {
            return WidthHeightRatio.WIDTH_9_HEIGHT_16;
        }
    }
}
