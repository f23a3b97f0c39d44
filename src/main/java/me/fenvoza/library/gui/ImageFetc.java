/*
 * Turns an image, given either as a file path or as an InputStream, into a square thumbnail with
 * rounded corners. The path variant also rotates the thumbnail by its EXIF orientation, while the
 * stream variant does not. Both variants write the unrounded thumbnail as PNG to one fixed file on
 * external storage, overwriting it each time. The public processBitmap(Object) picks the variant
 * by type and returns null for other types or on any failure.
 */
package me.fenvoza.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

import com.example.android.bitmapfun.util.BitmapLoader;
import com.example.android.bitmapfun.util.ImageResizer;

import java.io.FileOutputStream;
import java.io.InputStream;

import si.torvenia.library.mobilisuperlibrary.R;

public class ImageFetc extends ImageResizer {
	private Context context;

	/**
	 * imageSize sets both width and height; the assignments below replace the field defaults of
	 * 210, because field initializers run after super() and before the rest of the constructor.
	 */
	public ImageFetc(Context context, int imageSize) {
		super(context, imageSize);

		this.context = context;

		THUMB_HEIGHT = imageSize;
		THUMB_WIDTH = imageSize;
	}

	private final static String TAG = "ImageFetc";
	/**
	 * Computed once when the class loads; every call writes to this same file, so concurrent calls
	 * share it.
	 */
	public final static String TEMP_FOLDER_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.jpg";
	private int orientation = -1;
	private int THUMB_WIDTH = 210;
	private int THUMB_HEIGHT = 210;
	
	public void setOrientation(int orient) {
		orientation = orient;
	}

	private Bitmap processBitmap(String data) {
		Bitmap result = null;
		
		try {
			ExifInterface exif = new ExifInterface(data);
			// A missing orientation tag defaults to ORIENTATION_NORMAL, which means no rotation.
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Log.i("orientacija in main", exifOrientation + " " + orientation);
	
			Bitmap bitmap = BitmapLoader.loadBitmap(data, THUMB_WIDTH, THUMB_HEIGHT);
			// extractThumbnail centre-crops and scales to exactly THUMB_WIDTH by THUMB_HEIGHT, so
			// the later square operations can assume that size.
			Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, THUMB_WIDTH, THUMB_HEIGHT);
	
			FileOutputStream out = new FileOutputStream(TEMP_FOLDER_LOCATION);
			try {
				// PNG is lossless, so the quality argument 50 is ignored; the finally block closes
				// the file even if compress throws.
				thumb.compress(Bitmap.CompressFormat.PNG, 50, out);
			} finally {
				out.close();
			}
	
			Matrix matrix = new Matrix();
	
			// Maps EXIF values to clockwise degrees; flip and transpose values match no branch and
			// leave the matrix as identity.
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			} else if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
				matrix.postRotate(0);
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			}
	
			// Because the thumbnail is square, a 90 or 270 degree turn keeps it at the same size,
			// for example 210 by 210.
			thumb = Bitmap.createBitmap(thumb, 0, 0, THUMB_WIDTH, THUMB_HEIGHT, matrix, true);
			
			// The mask is an opaque rounded rectangle whose corner radius comes from the
			// round_corners dimension.
			Bitmap roundedBitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(roundedBitmap);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			canvas.drawRoundRect(new RectF(0, 0, THUMB_WIDTH, THUMB_HEIGHT), context.getResources().getDimension(R.dimen.round_corners),
					context.getResources().getDimension(R.dimen.round_corners), p);

			// With DST_IN, drawing the mask over the thumbnail keeps only pixels under its opaque
			// area, so the corners become transparent; the thumbnail must therefore be drawn
			// first.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			result = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas resultCanvas = new Canvas(result);
			resultCanvas.drawBitmap(thumb, 0.0f, 0.0f, null);
			resultCanvas.drawBitmap(roundedBitmap, 0.0f, 0.0f, p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private Bitmap processBitmap(InputStream data) {
		Bitmap result = null;
		
		try {
			// Decodes at full size with no EXIF handling; the stream is not closed here.
			Bitmap bitmap = BitmapFactory.decodeStream(data);
			Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, THUMB_WIDTH, THUMB_HEIGHT);

			FileOutputStream out = new FileOutputStream(TEMP_FOLDER_LOCATION);
			try {
				thumb.compress(Bitmap.CompressFormat.PNG, 50, out);
			} finally {
				out.close();
			}

			Bitmap roundedBitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(roundedBitmap);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			canvas.drawRoundRect(new RectF(0, 0, THUMB_WIDTH, THUMB_HEIGHT), context.getResources().getDimension(R.dimen.round_corners),
					context.getResources().getDimension(R.dimen.round_corners), p);

			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			result = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas resultCanvas = new Canvas(result);
			resultCanvas.drawBitmap(thumb, 0.0f, 0.0f, null);
			resultCanvas.drawBitmap(roundedBitmap, 0.0f, 0.0f, p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public Bitmap processBitmap(Object data) {
		Bitmap bitmap = null;
		
		// A String is treated as a file path and an InputStream as image data; any other type,
		// including null, yields null.
		if (data instanceof String) {
			bitmap = processBitmap(String.valueOf(data));
		} else if (data instanceof InputStream) {
			InputStream photo = (InputStream) data;
			bitmap = processBitmap(photo);
		}
		
		return bitmap;
	}

}
