/*
 * Launches the camera to save a photo into a new media store entry and records where it will land
 * in the default preferences, under "photo", "pic" and "pic_uri". onCreate clears the shared
 * static URI, starts the camera for a result and finishes straight away, so the stored path is
 * what later code reads. getPath turns a content URI into a file path by querying its DATA column.
 */
package me.fenvoza.library.gui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

public class TakePicture extends Activity {
	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	static Uri CameraPhotoURI;
	static final int ACTIVITY_RESULT_PICTURE_TAKEN = 9000;
	private SharedPreferences.Editor editor;
	static Uri enUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreMe();
		startCameraActivity();
		finish();
	}

	private void startCameraActivity() {

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "test");
		// Inserting a row with only a title reserves a content URI, which the camera then writes
		// into through EXTRA_OUTPUT.
		CameraPhotoURI = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, CameraPhotoURI);
		startActivityForResult(cameraIntent, ACTIVITY_RESULT_PICTURE_TAKEN);
		editor = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit();
		editor.putBoolean("photo", true);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(getPath(CameraPhotoURI), o);
		ConfigWrapper configWrapper = (ConfigWrapper) getLastNonConfigurationInstance();
		// When a retained ConfigWrapper holds an image, its message URI supplies the path and
		// pic_uri keeps its earlier value.
		if (configWrapper != null && configWrapper.image != null) {
			editor.putString("pic", getPath(configWrapper.message));
		} else {
			editor.putString("pic", getPath(CameraPhotoURI));
			editor.putString("pic_uri", CameraPhotoURI.toString());
		}
		editor.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (CameraPhotoURI != null) {
			outState.putString("CameraPhotoURI", CameraPhotoURI.toString());
			editor.putString("pic", getPath(CameraPhotoURI)).commit();
		}
	}

	private void restoreMe() {
		CameraPhotoURI = null;
		if (getLastNonConfigurationInstance() != null) {
			CameraPhotoURI = (Uri) this
					.getLastNonConfigurationInstance();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		if (inState.containsKey("CameraPhotoURI")) {
			CameraPhotoURI = Uri.parse(inState.getString("CameraPhotoURI"));
			editor.putString("pic", getPath(CameraPhotoURI)).commit();
		}
	}

	/**
	 * Reads the DATA column from the first row for the URI; getColumnIndexOrThrow throws when the
	 * provider has no such column.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public class ConfigWrapper {
		public Uri message;
		public Bitmap image;
	}

}
