/*
 * Guesses an image format from its leading bytes and maps it to a MIME type, using
 * application/octet-stream when nothing matches.
 */
package unnamed;

import android.annotation.SuppressLint;

public class ImageTypes {

	public static String detectImageType(byte[] data) {
		// Ten bytes are required because the JPG check reads up to index 9; null or shorter input
		// yields null.
		if (data == null || data.length < 10) {
			return null;
		}
		if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			return "GIF";
		} else if (data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return "PNG";
		} else if (data[6] == 'J' && data[7] == 'F' && data[8] == 'I' && data[9] == 'F') {
			return "JPG";
		} else if (data[0] == 'B' && data[1] == 'M') {
			return "BMP";
		} else {
			return null;
		}
	}

	@SuppressLint("DefaultLocale")
	public static String getImageMimeType(byte[] data) {
		String type = detectImageType(data);
		if ("JPG".equals(type)) {
			return "image/jpeg";
		} else if ("GIF".equals(type)) {
			return "image/gif";
		} else if ("PNG".equals(type)) {
			return "image/png";
		} else if ("BMP".equals(type)) {
			return "image/bmp";
		} else {
			return "application/octet-stream";
		}
	}

}
