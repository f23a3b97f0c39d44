package com.example.android.bitmapfun.util;

import android.content.Context;

/**
 * ImageResizer base for loaders that fetch their images.
 */
public abstract class ImageFetcher extends ImageResizer {
	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}
}
