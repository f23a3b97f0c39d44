/*
 * Shows one image or mp4 video at a time from a list that merges MediaStore image paths with the
 * files in Pictures/SimpleCam. onCreate starts GetAllImages, whose background step fills the lists
 * and picks the start index; its UI-thread step then displays that item and sets loaded, which
 * turns on the navigation and delete buttons. FooterClickListener dispatches the footer buttons by
 * a numeric code. A Timer hides the buttons after five seconds, and a touch on the image or video
 * shows them again. The comment button hands the current path to CommentActivity, which relaunches
 * this activity with FILE_NAME and RENAMED extras.
 */
package me.fenvoza.simplecamera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.example.android.bitmapfun.util.ImageFetcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends Activity {

	/**
	 * Path of the item on screen, set to strUrls.get(nextPic) after loading, each navigation and
	 * each delete.
	 */
	private String SCAN_PATH;
	private ImageView imageView;
	private VideoView videoView;
	private Button btnNext;
	private Button btnPrev;
	private Button btnJump;
	private Button btnComment;
	private Button btnDelete;
	private ImageButton btnPhoto;
	/**
	 * Index into strUrls of the item currently shown.
	 */
	private int nextPic = 0;

	/**
	 * Names returned by File.list for the local folder, filled during loading.
	 */
	public String[] allFiles;
	private ImageFetcher mImageFetcher;
	
	public Timer timer = new Timer();
	/**
	 * True when launched with the From_Simple_Phone extra; comment and delete then stay invisible
	 * even when the other buttons are shown.
	 */
	private boolean hideBtns=false;
	/**
	 * Path to open first: the FILE_NAME extra, or if that is absent, the last local file listed
	 * during loading.
	 */
	private String name = "";
	/**
	 * Set from the RENAMED extra; makes loading delete the MediaStore row for name and open on the
	 * last item.
	 */
	private boolean deleteIt= false;
	/**
	 * Stays false until showImage has run, so delete, next and previous are ignored while the
	 * lists are still being filled.
	 */
	private boolean loaded = false;
	
	/**
	 * ids and mUrls hold one entry per MediaStore row and line up with the first ids.size()
	 * entries of strUrls; local files not found in MediaStore are appended to strUrls after them.
	 */
	private ArrayList<Uri> mUrls = new ArrayList<Uri>();
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> strUrls = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		
		// The field initializer already created a Timer; it is replaced with a fresh one that
		// carries the five-second hide task.
		timer.cancel();
		timer = new Timer();	
		timer.schedule(new HideTimerTask(this), 5000);
	}
	private void initScreen() {
		setContentView(R.layout.activity_gallery);
		hideBtns = getIntent().getBooleanExtra("From_Simple_Phone",false);

		imageView = (ImageView) findViewById(R.id.imageView);
		videoView = (VideoView) findViewById(R.id.videoInGallery);
		btnComment = (Button) findViewById(R.id.commentButton);
		btnDelete = (Button) findViewById(R.id.deleteButton);
		btnPrev = (Button) findViewById(R.id.prevButton);
		btnNext = (Button) findViewById(R.id.nextButton);
		btnJump = (Button) findViewById(R.id.jumpButton);
		btnPhoto = (ImageButton)findViewById(R.id.photoButton);
		
		if(hideBtns){
			btnComment.setVisibility(View.INVISIBLE);
			btnDelete.setVisibility(View.INVISIBLE);
		}
		

		if (getIntent().hasExtra("FILE_NAME")) {
			name = getIntent().getStringExtra("FILE_NAME");
		}
		if (getIntent().hasExtra("RENAMED")) {
			deleteIt = getIntent().getBooleanExtra("RENAMED",false);
		}
		if (deleteIt) {
			SCAN_PATH = name;
		}
		// Loading runs on a background thread; the listeners below are set straight away, but
		// FooterClickListener checks loaded before any code that reads the lists.
		new GetAllImages(this).execute(0);
	
		btnDelete.setOnClickListener(new FooterClickListener(this, 1));
		btnNext.setOnClickListener(new FooterClickListener(this, 2));
		btnPrev.setOnClickListener(new FooterClickListener(this, 3));
		btnJump.setOnClickListener(new FooterClickListener(this, 4));
		btnComment.setOnClickListener(new FooterClickListener(this, 5));
		btnPhoto.setOnClickListener(new FooterClickListener(this, 6));
	}
	

	/**
	 * index selects the action: 1 delete, 2 next, 3 previous, 4 toggle step size, 5 comment, 6
	 * back to the camera.
	 */
	private static class FooterClickListener implements View.OnClickListener {
		private WeakReference<GalleryActivity> activityRef;
		private int index = 0;

		public FooterClickListener(GalleryActivity activity, int index) {
			this.activityRef = new WeakReference<GalleryActivity>(activity);
			this.index = index;
		}

		@Override
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			GalleryActivity activity = activityRef.get();

			// The jump button shows the step a tap would switch to, so any text other than jump10
			// means the current step is 10.
			int jump = 1;
			if (activity.btnJump.getText().toString()
					.compareTo(activity.getString(R.string.jump10)) != 0) {
				jump = 10;
			}
			// Codes 4 to 6 do not read the lists, so they work before loading ends.
			if (activity != null && (activity.loaded || index > 3)) {
				switch (index) {
				case 1:
					activity.deleteImageOrVideo();
					break;
				case 2:
					activity.nextImageOrVideo(jump);
					break;
				case 3:
					activity.prevImageOrVideo(jump);
					break;
				case 4:
					activity.jumpSetting();
					break;
				case 5:
					activity.comment();
					break;
				case 6:
					// back to Simple-Cam
					Intent intent = new Intent(activity, MainActivity.class);
					activity.startActivity(intent);
					activity.finish();
					break;
				}
				// Codes 5 and 6 finish the activity, so only codes 1 to 4 restart the hide
				// countdown.
				if (index < 5)
					activityRef.get().resetTimer();
			}
		}

	}

	private static class ViewTouchListener implements View.OnTouchListener {
		private WeakReference<GalleryActivity> activityRef;

		public ViewTouchListener(GalleryActivity activity) {
			this.activityRef = new WeakReference<GalleryActivity>(activity);
		}

		@Override
		public boolean onTouch(View imageView, MotionEvent me) {
			// Returning false leaves the touch event unconsumed by this listener.
			activityRef.get().hideButtons(View.VISIBLE);
			return false;
		}
	}
	
	/**
	 * Runs on the Timer's own thread; hideButtons posts the visibility change to the UI thread.
	 * The weak reference keeps a pending task from holding on to the activity.
	 */
	private static class HideTimerTask extends TimerTask{
		private WeakReference<GalleryActivity> activityRef;
		
		public HideTimerTask(GalleryActivity activity){
			activityRef = new WeakReference<GalleryActivity>(activity);
		}
		
		@Override
		public void run() {
			if(activityRef.get()!=null)
				activityRef.get().hideButtons(View.GONE);
		}
	}
	/**
	 * Applies vis to all six buttons on the UI thread through btnDelete's handler; showing
	 * restarts the five-second countdown, hiding cancels the timer.
	 */
	public void hideButtons(final int vis){
		btnDelete.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				
				btnDelete.setVisibility(vis);
				btnComment.setVisibility(vis);
				btnPrev.setVisibility(vis);
				btnNext.setVisibility(vis);
				btnJump.setVisibility(vis);
				btnPhoto.setVisibility(vis);
				if(hideBtns){
					btnComment.setVisibility(View.INVISIBLE);
					btnDelete.setVisibility(View.INVISIBLE);
				}
			}
		});
		if(vis==View.VISIBLE){
			resetTimer();
		}else{
			timer.cancel();
		}
	}
	/**
	 * A cancelled Timer cannot schedule new tasks, so every restart builds a new Timer.
	 */
	private void resetTimer(){
		timer.cancel();
		timer = new Timer();	
		timer.schedule(new HideTimerTask(this), 5000);
	}
	private static class GetAllImages extends AsyncTask<Integer, Integer, Integer> {
		private WeakReference<GalleryActivity> activityRef;
		
		public GetAllImages(GalleryActivity activity){
			this.activityRef = new WeakReference<GalleryActivity>(activity);
		}

		@Override
		protected Integer doInBackground(Integer... temp) {
			getImages();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			showImage();
		}

		/**
		 * Called from doInBackground, so it runs off the UI thread.
		 */
		private void getImages() {
			GalleryActivity activity = activityRef.get();
		
			String[] projection = { MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME,
					 	MediaStore.Images.ImageColumns.DATA, BaseColumns._ID };
			
			// Rows are sorted by DATE_ADDED ascending, so the newest MediaStore image comes last.
			Cursor cursor = activity.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, //Which columns to return
					null,       // Which rows to return (all rows)
					null,       // Selection arguments (none)
					MediaStore.Images.Media.DATE_ADDED
			);
			if (cursor != null) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int id_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					activity.ids.add(cursor.getString(id_index));
					activity.mUrls.add(Uri.parse(cursor.getString(column_index)));
					// Column 2 of the projection is DATA, the file path, the same value that was
					// parsed into mUrls.
					activity.strUrls.add(cursor.getString(2));
				}
				cursor.close();
			}
	
			// add all local files
			File mediaStorageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
							.getAbsolutePath(), "SimpleCam");
	
			if (mediaStorageDir.exists()) {
				activity.allFiles = mediaStorageDir.list();
				for (int i = 0; i < activity.allFiles.length; i++) {
					// A local file is appended only if its path is not already in the list from
					// MediaStore, so each such path appears once.
					if(activity.strUrls.indexOf(mediaStorageDir.getAbsolutePath() + "/" + activity.allFiles[i])==-1)
						activity.strUrls.add(mediaStorageDir.getAbsolutePath() + "/" + activity.allFiles[i]);							
					if(activity.name.compareTo("")==0)
						if(i==activity.allFiles.length-1)
							activity.name = mediaStorageDir.getAbsolutePath()+ "/" + activity.allFiles[i];// which image show up when we enter the gallery 
				}
			}
	
			// Linear search for name; if it is not found, the loop stops at the last index, e.g.
			// five paths with no match leave nextPic at 4.
			if (activity.name.compareTo("") != 0) {
				while (activity.nextPic < activity.strUrls.size()-1
						&& activity.name.compareTo(activity.strUrls.get(activity.nextPic)) != 0) {
					activity.nextPic++;// now SCAN_PATH is going to show this one
				}
	
				// After a rename, the old path's row is removed from MediaStore and from all three
				// lists, and the view then opens on the last item whatever the search found.
				if (activity.deleteIt) {
					if (activity.strUrls.get(activity.nextPic).compareTo(
							activity.name) == 0) {
						activity.deleteImageFromGallery(activity.ids.get(activity.nextPic));
						activity.mUrls.remove(activity.nextPic);
						activity.ids.remove(activity.nextPic);
						activity.strUrls.remove(activity.nextPic);
					}
					activity.nextPic = activity.strUrls.size() - 1;// now show the last pic
				}
			}
		}
	
		/**
		 * Runs on the UI thread once loading has finished.
		 */
		private void showImage() {
			final GalleryActivity activity = activityRef.get(); 
			// With no items, the activity shows a toast and closes.
			if (activity.strUrls.size()<1){
				activity.showToast("Gallery is empty.");
				activity.finish();
			}else{
				activity.SCAN_PATH = activity.strUrls.get(activity.nextPic);
				
				activity.imageView.setOnTouchListener(new ViewTouchListener(activity));
				activity.videoView.setOnTouchListener(new ViewTouchListener(activity));
				
				activity.setVideoOrImage(activity.getFileExt(activity.SCAN_PATH));
				activity.loaded = true;
			}
		}
	}
	
	/**
	 * Returns the text after the last dot, e.g. "/a/b.MP4" gives "MP4"; with no dot, lastIndexOf
	 * is -1 and the whole string comes back.
	 */
	private String getFileExt(String FileName) {
		String ext = FileName.substring(FileName.lastIndexOf(".") + 1,
				FileName.length());
		return ext;
	}

	/**
	 * Only an "mp4" extension, in any letter case, is played in the VideoView; everything else is
	 * decoded as a bitmap, and if the file is missing the ImageView keeps its previous image.
	 */
	private void setVideoOrImage(String ext) {
		if (ext.equalsIgnoreCase("mp4")) {
			imageView.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
			videoView.setVideoURI(Uri.fromFile(new File(SCAN_PATH)));
			videoView.start();
		} else {
			videoView.setVisibility(View.GONE);
			File mediaFile = new File(SCAN_PATH);
			if (mediaFile.exists()) {
				Bitmap bi = BitmapFactory.decodeFile(mediaFile.getPath());
				imageView.setImageBitmap(bi);
			}
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wraps to 0 from the last item; otherwise moves forward by jump, clamped at the last index.
	 * With 25 items and jump 10: 3 goes to 13, 20 goes to 24, then 24 goes to 0.
	 */
	private void nextImageOrVideo(int jump) {
		if (nextPic == strUrls.size() - 1) {
			nextPic = 0;
		} else if (nextPic < strUrls.size() - jump) {
			nextPic += jump;
		} else {
			nextPic = strUrls.size() - 1;
		}
		SCAN_PATH = strUrls.get(nextPic);
		setVideoOrImage(getFileExt(SCAN_PATH));
	}

	/**
	 * Wraps from 0 to the last item; otherwise steps back by jump, clamped at 0. With jump 10: 15
	 * goes to 5 and 7 goes to 0.
	 */
	private void prevImageOrVideo(int jump) {
		if (nextPic == 0) {
			nextPic = strUrls.size() - 1;
		} else if (nextPic >= jump) {
			nextPic -= jump;
		} else {
			nextPic = 0;
		}
		SCAN_PATH = strUrls.get(nextPic);
		setVideoOrImage(getFileExt(SCAN_PATH));
	}

	/**
	 * While the button reads jump10 the step is 1; a tap switches it to jump1 and relabels next
	 * and back for steps of 10, and the other branch reverses this.
	 */
	private void jumpSetting() {
		if (btnJump.getText().toString()
				.compareTo(getString(R.string.jump10)) == 0) {
			btnJump.setText(R.string.jump1);
			btnNext.setText(R.string.next_10_img);
			btnPrev.setText(R.string.back_10_img);
		} else {
			btnJump.setText(R.string.jump10);
			btnNext.setText(R.string.next_img);
			btnPrev.setText(R.string.back_img);
		}
	}

	/**
	 * Items below ids.size() are deleted from MediaStore. For local-only items the file is deleted
	 * and a media scan of the path is requested.
	 */
	private void deleteImageOrVideo() {
		if (nextPic < ids.size()) {
			deleteImageFromGallery(ids.get(nextPic));
			mUrls.remove(nextPic);
			ids.remove(nextPic);
			// Asks the media scanner to rescan the path so the system's media index reflects the
			// removal.
			File fileFrom = new File(SCAN_PATH);
			if (fileFrom != null) {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(fileFrom)));// update the gallery
			}
		}else{
			File fileFrom = new File(SCAN_PATH);
			if (fileFrom!=null && fileFrom.exists()) {
				fileFrom.delete();
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(fileFrom)));// update the gallery
			}
		}
		// Removal shifts later items down, so the same index now shows the following item; if the
		// removed item was last, nextPic equals the new size and wraps to 0. Example: with three
		// items, deleting index 2 leaves two and shows index 0.
		strUrls.remove(nextPic);
		if (strUrls.size()>0){
			if (nextPic>=strUrls.size() || nextPic < 0) {
				if(nextPic==strUrls.size()){
					nextPic=0;
				}else if(nextPic==strUrls.size()-1){
					nextPic=0;
				}
			}
			SCAN_PATH = strUrls.get(nextPic);
			setVideoOrImage(getFileExt(SCAN_PATH));
		}else{
			// back to Simple-Cam
			Intent intent = new Intent(this, MainActivity.class);
			// With nothing left to show, control returns to the camera screen.
			startActivity(intent);
			finish();
		}
	}	

	/**
	 * Deletes the MediaStore image row whose _ID equals captureimageid.
	 */
	public void deleteImageFromGallery(String captureimageid) {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		getContentResolver().delete(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns._ID + "=?",
				new String[] { captureimageid });
	}

	/**
	 * Hands the current path to CommentActivity and closes this screen; CommentActivity later
	 * starts a new GalleryActivity.
	 */
	private void comment() {
		Intent Idata = new Intent(this, CommentActivity.class);
		Idata.putExtra("FILE_NAME", SCAN_PATH);
		startActivity(Idata);
		finish();
	}
	/**
	 * Cancelling and purging stops a pending hide task from running after the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		timer.purge();
	}
	/**
	 * Within this class, the screen closes only through the photo button, the comment button,
	 * deleting the last item or an empty gallery.
	 */
	@Override
	public void onBackPressed() {
		// back button is disabled
	}
 
	/**
	 * Posts to the UI thread so it can be called from any thread.
	 */
	public void showToast(final String toast){	
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
			}
		});
	}


}
