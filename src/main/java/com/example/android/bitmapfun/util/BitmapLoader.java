package com.example.android.bitmapfun.util;

import android.graphics.Bitmap;

/**
 * Decodes an image file subsampled toward the wanted size. EXIF orientation is not applied.
 */
public class BitmapLoader {
	public static Bitmap loadBitmap(String path, int width, int height) {
		return ImageResizer.decodeSampledBitmapFromFile(path, width, height, null);
	}
}
