/*
 * Converts an image's pixel size into the size of its chat preview, using bounds fixed in dp at
 * construction. At density 2 the bounds are 240 and 80 px. A 1000x500 image scales by 0.24 to
 * 240x120. A 1000x100 image scales to 240x24, and the short side is raised to 80, giving 240x80. A
 * 50x30 image is not scaled and is raised to 80x80.
 */
package com.alibaba.mobileim.channel.helper;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Sizes image previews for the chat list: large images are scaled down so the longer side is
 * 120 dp, and no side is shorter than 40 dp; the aspect ratio is kept where those bounds allow.
 */
public class ImageMsgPacker {

	private final int maxSide;
	private final int minSide;

	public ImageMsgPacker(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5 the bounds
		// are 180 and 60.
		maxSide = (int) (120 * dm.density + 0.5f);
		minSide = (int) (40 * dm.density + 0.5f);
	}

	/**
	 * Preview size (from 0,0) for an image of the given size; an empty size gives a square of the
	 * largest side.
	 */
	public Rect getPreImageSize(Rect imageSize) {
		int w = imageSize == null ? 0 : imageSize.width();
		int h = imageSize == null ? 0 : imageSize.height();
		// A null size, or a size with a zero or negative side, gets the largest square preview.
		if (w <= 0 || h <= 0) {
			return new Rect(0, 0, maxSide, maxSide);
		}
		// The scale is capped at 1, so small images are never enlarged by scaling; only the
		// minSide clamp below makes them larger.
		float scale = Math.min(1f, (float) maxSide / Math.max(w, h));
		int pw = Math.max(minSide, Math.min(maxSide, Math.round(w * scale)));
		int ph = Math.max(minSide, Math.min(maxSide, Math.round(h * scale)));
		return new Rect(0, 0, pw, ph);
	}
}
