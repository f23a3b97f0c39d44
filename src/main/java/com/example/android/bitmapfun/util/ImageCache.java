package com.example.android.bitmapfun.util;

/**
 * Bitmap cache type handed to the decode methods; nothing is cached.
 */
public class ImageCache {
}
