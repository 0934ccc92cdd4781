// Stand-in for the image view library com.alibaba.android.anyimageview (not on Maven Central): an
// ImageView that the app's image loader fills.
package com.alibaba.android.anyimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnyImageView extends ImageView {

    public AnyImageView(Context context) {
        super(context);
    }

    public AnyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
