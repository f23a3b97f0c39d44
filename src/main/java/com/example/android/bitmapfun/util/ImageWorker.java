package com.example.android.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads an image into an ImageView: processBitmap runs on a background thread and the result is
 * set on the UI thread. Tasks run one after another, so the last request for a view is shown last.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;
	private boolean mFadeInBitmap = true;
	protected Resources mResources;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/**
	 * data is whatever processBitmap understands (a file path or an InputStream). A null result
	 * leaves the view as it was.
	 */
	public void loadImage(Object data, ImageView imageView) {
		new BitmapWorkerTask(imageView).execute(data);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * No cache is kept.
	 */
	protected ImageCache getImageCache() {
		return null;
	}

	/**
	 * Called on a background thread.
	 */
	protected abstract Bitmap processBitmap(Object data);

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			return processBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (bitmap == null || imageView == null) {
				return;
			}
			if (mFadeInBitmap) {
				TransitionDrawable td = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
				imageView.setImageDrawable(td);
				td.startTransition(FADE_IN_TIME);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
