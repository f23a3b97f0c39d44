/*
 * A full-screen viewer that steps through every picture in the device media store and then the
 * files in the Pictures/SimpleCam folder. Files ending in .mp4 play in a VideoView, and everything
 * else goes through the inherited image fetcher. initScreen builds the view and starts
 * GetAllImages, which fills the path lists on a worker thread and then shows the starting item on
 * the UI thread. The footer buttons move nextPic through strUrls, and each move loads SCAN_PATH
 * into the view. A Timer hides the footer five seconds after the last touch or button press, and
 * the back key is ignored.
 */
package me.brinetra.camera;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import si.torvenia.library.mobilisuperlibrary.R;

public class GalleryActivity extends ImageDetail {
    public String[] allFiles;
    /**
     * Path of the item on screen, or null until a scan has shown something. initScreen treats a
     * non-null value as the file to reopen and then clears it.
     */
    private String SCAN_PATH;
    private ImageView imageView;
    private VideoView videoView;
    private Button btnDelete, btnNext, btnPrev, btnComment, btnJump;
    private ArrayList<Uri> mUrls = new ArrayList<Uri>();
    /**
     * strUrls lists every path in display order: media store rows first, then SimpleCam files. ids
     * holds the media store _ID for the first ids.size() entries, so an index below ids.size() is
     * a media store row and any higher index is a plain file.
     */
    private ArrayList<String> ids = new ArrayList<String>();
    private ArrayList<String> strUrls = new ArrayList<String>();
    /**
     * Index into strUrls of the item on screen.
     */
    private int nextPic = 0;
    public Timer timer = new Timer();
    /**
     * True when the caller sets From_Simple_Phone; the comment and delete buttons then stay
     * invisible.
     */
    private boolean hideBtns = false;
    private ImageButton btnPhoto;
    /**
     * Path to open first; an empty string starts at index 0.
     */
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreen();
        // The field initializer already created a Timer, so it is replaced to leave one hide task
        // pending, due 5000 ms after start.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new HideTimerTask(this), 5000);
    }

    private void initScreen() {
        setContentView(R.layout.image_detail);
        hideBtns = getIntent().getBooleanExtra("From_Simple_Phone", false);
        imageView = (ImageView) findViewById(R.id.imageView);
        videoView = (VideoView) findViewById(R.id.videoInGallery);
        btnComment = (Button) findViewById(R.id.commentButton);
        btnDelete = (Button) findViewById(R.id.deleteButton);
        btnPrev = (Button) findViewById(R.id.prevButton);
        btnNext = (Button) findViewById(R.id.nextButton);
        btnJump = (Button) findViewById(R.id.jumpButton);
        btnPhoto = (ImageButton) findViewById(R.id.photoButton);
        if (hideBtns) {
            btnComment.setVisibility(View.INVISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
        }
        name = getIntent().getStringExtra("FILE_NAME");
        // After a configuration change SCAN_PATH still holds the item on screen, so the rescan
        // reopens it instead of the caller's FILE_NAME. Clearing it makes FooterClickListener
        // ignore delete, next and previous until the new scan shows something.
        if (SCAN_PATH != null) name = SCAN_PATH;
        SCAN_PATH = null;
        // The lists are rebuilt on each call, because a second call would otherwise append every
        // path again.
        ids.clear();
        mUrls.clear();
        strUrls.clear();
        nextPic = 0;
        new GetAllImages().execute(0);

        // The index selects the action in FooterClickListener: 1 delete, 2 next, 3 previous, 4
        // jump mode, 5 comment, 6 photo button.
        btnDelete.setOnClickListener(new FooterClickListener(this, 1));
        btnNext.setOnClickListener(new FooterClickListener(this, 2));
        btnPrev.setOnClickListener(new FooterClickListener(this, 3));
        btnJump.setOnClickListener(new FooterClickListener(this, 4));
        btnComment.setOnClickListener(new FooterClickListener(this, 5));
        btnPhoto.setOnClickListener(new FooterClickListener(this, 6));
    }

    /**
     * Show custom toast with large text.
     */
    public void createCustomToast(int text, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        View layout1 = inflater.inflate(R.layout.simple_phone_toast, (ViewGroup) findViewById(R.id.simple_phone_toast_root));

        TextView textView = (TextView) layout1.findViewById(R.id.simple_phone_toast_text);
        textView.setTextSize(30.0f);
        textView.setText(text);

        Toast toast = new Toast(getApplicationContext());
        // duration goes straight to Toast.setDuration, where 0 is LENGTH_SHORT and 1 is
        // LENGTH_LONG.
        toast.setDuration(duration);
        toast.setView(layout1);
        toast.show();
    }

    /**
     * Hide buttons on bottom view
     *
     * @param visibility - View.VISIBLE/GONE
     */
    public void hideButtons(int visibility) {
   	     // HideTimerTask calls this from the Timer's thread, so the view changes are posted to the
   	     // UI thread through a view's handler. The timer handling below runs on the calling
   	     // thread.
   	     btnDelete.getHandler().post(new Runnable(){

			@Override
			public void run() {
				btnDelete.setVisibility(visibility);
		        btnComment.setVisibility(visibility);
		        btnPrev.setVisibility(visibility);
		        btnNext.setVisibility(visibility);
		        btnJump.setVisibility(visibility);
		        btnPhoto.setVisibility(visibility);
		        
		        // These rules override the requested visibility and match the ones in
		        // onPostExecute: with one item all navigation is hidden, and with fewer than 10
		        // items the jump toggle is hidden.
		        if (hideBtns) {
		            btnComment.setVisibility(View.INVISIBLE);
		            btnDelete.setVisibility(View.INVISIBLE);
		        }
		        if (strUrls.size() == 1) {
		            btnPrev.setVisibility(View.INVISIBLE);
		            btnNext.setVisibility(View.INVISIBLE);
		            btnJump.setVisibility(View.INVISIBLE);
		        }
		        if (strUrls.size() < 10) {
		            btnJump.setVisibility(View.INVISIBLE);
		        }
			}
   	     });
   	     // Showing restarts the 5 s countdown. Hiding cancels the timer, so nothing is pending
   	     // until the next touch or button press.
   	     if(visibility==View.VISIBLE)
   	    	resetTimer();
   	     else
   	    	timer.cancel();
    }

    /**
     * A cancelled java.util.Timer rejects new tasks, so a fresh Timer is made on every restart.
     */
    private void resetTimer() {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new HideTimerTask(GalleryActivity.this), 5000);
    }

    private void setVideoOrImage(String ext) {
        // Only the extension decides: "mp4" in any letter case is played, and anything else is
        // treated as an image.
        if (ext.equalsIgnoreCase("mp4")) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.fromFile(new File(SCAN_PATH)));
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            try {
                // When an image has no orientation tag, getAttribute gives null and parseInt
                // throws. The catch then leaves the fetcher's last orientation in place.
                ExifInterface exif = new ExifInterface(SCAN_PATH);
                Log.e("gal", "gal " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                mImageFetcher.setOrientation(Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
            } catch (Exception e) {
                // missing or unreadable orientation, keep the previous one
            }
            mImageFetcher.loadImage(SCAN_PATH, imageView);
        }
    }

    private String getFileExt(String FileName) {
        // Takes the text after the last dot, so "/x/clip.MP4" gives "MP4". A name with no dot
        // gives the whole string, because lastIndexOf returns -1 and the substring starts at 0.
        String ext = FileName.substring((FileName.lastIndexOf(".") + 1), FileName.length());
        return ext;
    }

    private void nextImageOrVideo(int jump) {
        // Wraps from the last item to the first; otherwise it steps by jump but stops at the last
        // item. With 25 items at index 20, a 10-step goes to 24, and the next press wraps to 0.
        if (nextPic == strUrls.size() - 1)
            nextPic = 0;
        else if (nextPic < strUrls.size() - jump)
            nextPic += jump;
        else
            nextPic = strUrls.size() - 1;
        SCAN_PATH = strUrls.get(nextPic);
        setVideoOrImage(getFileExt(SCAN_PATH));
    }

    private void prevImageOrVideo(int jump) {
        // Mirrors nextImageOrVideo: from the first item it wraps to the last; otherwise it steps
        // back but stops at 0. At index 7 a 10-step goes to 0, and the next press wraps to the
        // last item.
        if (nextPic == 0)
            nextPic = strUrls.size() - 1;
        else if (nextPic >= jump)
            nextPic -= jump;
        else
            nextPic = 0;
        SCAN_PATH = strUrls.get(nextPic);
        setVideoOrImage(getFileExt(SCAN_PATH));
    }

    private void jumpSetting() {
        // The jump label names the mode a press switches to. While it reads jump10 the step is 1,
        // as FooterClickListener reads it; a press makes next and previous step by 10 and relabels
        // all three buttons.
        if (btnJump.getText().toString().compareTo(getString(R.string.jump10)) == 0) {
            btnJump.setText(R.string.jump1);
            btnNext.setText(R.string.next_10_img);
            btnPrev.setText(R.string.back_10_img);
        } else {
            btnJump.setText(R.string.jump10);
            btnNext.setText(R.string.next_img);
            btnPrev.setText(R.string.back_img);
        }
    }

    private void comment() {
        // Hands the current path back to MainActivity under WRITE_COMMENT and closes the gallery.
        Intent Idata = new Intent();
        Idata.putExtra("FILE_NAME", SCAN_PATH);
        setResult(MainActivity.WRITE_COMMENT, Idata);
        finish();
    }

    private void deleteImageOrVideo() {
    	// Indices below ids.size() are media store rows and are removed through the content
    	// resolver. Higher indices are SimpleCam files and are deleted directly.
    	if (nextPic < ids.size()) {
	        deleteImageFromGallery(ids.get(nextPic));
	        ids.remove(nextPic);
    	} else {
	       	File fileFrom = new File(SCAN_PATH);
	       	// The file is deleted inside this log call. exists() is evaluated before delete()
	       	// while the string is built, so removing the log line would also remove the deletion.
	       	Log.i("pic ", SCAN_PATH + " exists "  + fileFrom.exists() + " delete " + fileFrom.delete());
    	}
    
        strUrls.remove(nextPic);
        if (strUrls.size() > 0) {
            // After removal the same index shows the item that followed. Only deleting the last
            // item leaves nextPic equal to the size, which wraps to 0: with 5 items and index 4
            // deleted, 4 items remain and index 0 is shown.
            if (nextPic >= strUrls.size() || nextPic < 0) {
                if (nextPic == strUrls.size())
                    nextPic = 0;
                else if (nextPic == strUrls.size() - 1)
                    nextPic = 0;
            }
            SCAN_PATH = strUrls.get(nextPic);
            setVideoOrImage(getFileExt(SCAN_PATH));
        } else
            finish();

    }

    /*
     * remove wanted image from gallery
     */
    private void deleteImageFromGallery(String captureimageid) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Deletes the row whose _ID matches, passed as a selection argument. uri only feeds the
        // log line.
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?",
                new String[]{captureimageid});
        Log.i("pic", "on activityresult Uri u " + uri.toString());
    }

    /**
     * Class for get all images from the media store and the SimpleCam folder.
     */
    class GetAllImages extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Runs the query and folder listing off the UI thread and returns null, which
         * onPostExecute ignores.
         */
        @Override
        protected Integer doInBackground(Integer... arg0) {
            getImages();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Back on the UI thread, this shows the item chosen by getImages and applies the same
            // button rules as hideButtons.
            if (strUrls.size() > 0) {
                showImage();
                if (strUrls.size() == 1) {
                    btnPrev.setVisibility(View.INVISIBLE);
                    btnNext.setVisibility(View.INVISIBLE);
                    btnJump.setVisibility(View.INVISIBLE);
                }
                if (strUrls.size() < 10) {
                    btnJump.setVisibility(View.INVISIBLE);
                }
            } else {
                // EMPTY_GALLERY makes MainActivity finish as well.
                createCustomToast(R.string.you_have_no_pictures, 1);
                setResult(MainActivity.EMPTY_GALLERY);
                finish();
            }
        }

        private void getImages() {
            String[] projection = {MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns._ID, };
            // DATE_ADDED with no direction sorts ascending, so the oldest picture comes first.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED);
            if (cursor != null) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    int id_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    if (id_index != -1 && column_index != -1) {
                        ids.add(cursor.getString(id_index));
                        mUrls.add(Uri.parse(cursor.getString(column_index)));
                        // Index 2 is the DATA column in the projection above, the same column that
                        // column_index points to.
                        strUrls.add(cursor.getString(2));
                    }
                }
                cursor.close();
            }
            // SimpleCam files are appended after the media store rows, which keeps the ids
            // alignment that deleteImageOrVideo relies on.
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), "SimpleCam");
            if (mediaStorageDir.exists()) {
                allFiles = mediaStorageDir.list();
                for (int i = 0; i < allFiles.length; i++) {
                    strUrls.add(mediaStorageDir.getAbsolutePath() + "/" + allFiles[i]);
                }
            }
            if (name.compareTo("") != 0) {
                // Linear search for name. If no path matches, the loop stops at the last index, so
                // an unknown name opens the last item.
                while (nextPic < strUrls.size() - 1 && name.compareTo(strUrls.get(nextPic)) != 0) {
                    nextPic++;
                }
            }
        }

        private void showImage() {
            if (strUrls.size() < 1) finish();
            else {
                SCAN_PATH = strUrls.get(nextPic);
                // Any touch on the picture or video brings the footer back and restarts the hide
                // countdown.
                imageView.setOnTouchListener(new ViewTouchListener());
                videoView.setOnTouchListener(new ViewTouchListener());
                setVideoOrImage(getFileExt(SCAN_PATH));
            }
        }
    }

    class ViewTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideButtons(View.VISIBLE);
            // Returning false leaves the event unconsumed, so the touched view still handles it.
            return false;
        }
    }

    private static class HideTimerTask extends TimerTask {
        /**
         * A weak reference stops a pending task from keeping a closed activity in memory. run()
         * executes on the Timer's thread.
         */
        private WeakReference<GalleryActivity> activityRef;

        public HideTimerTask(GalleryActivity activity) {
            activityRef = new WeakReference<GalleryActivity>(activity);
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                activityRef.get().hideButtons(View.GONE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout and rescans. Because SCAN_PATH is still set, initScreen reopens the
        // same item; listeners and the timer are created afresh, and the jump labels return to the
        // layout's text.
        initScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Listener for buttons on bottom view
     */
    private static class FooterClickListener implements View.OnClickListener {
        private WeakReference<GalleryActivity> activityRef;
        private int index;

        public FooterClickListener(GalleryActivity activity, int index) {
            activityRef = new WeakReference<GalleryActivity>(activity);
            this.index = index;
        }

        public void onClick(View view) {
            view.performHapticFeedback(1);
            GalleryActivity activity = activityRef.get();
            if (activity != null) {
                // Before a scan has shown an item SCAN_PATH is null, so delete, next and previous
                // are ignored. Jump, comment and photo still run.
                if (index < 4 && activity.SCAN_PATH == null) return;
                // The step size is read from the jump label: jump10 means single steps are active,
                // and any other text means 10.
                int jump = (activity.btnJump.getText().toString().compareTo(activity.getString(R.string.jump10)) == 0 ? 1 : 10);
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
                        // In the simple-phone flow the current path is returned as the chosen
                        // picture. Otherwise MainActivity answers DO_NOTHING_JUST_START by opening
                        // the camera again.
                        if (activity.hideBtns) {
                            Intent picData = new Intent();
                            picData.putExtra("FILE_NAME", activity.SCAN_PATH);
                            activity.setResult(MainActivity.TAKE_PHOTO_TO_SENIORS_PHONE, picData);
                        } else {
                            activity.setResult(MainActivity.DO_NOTHING_JUST_START);
                        }
                        activity.finish();
                        break;
                }
                // Comment and photo finish the activity, so only actions 1 to 4 restart the hide
                // countdown.
                if (index < 5) activityRef.get().resetTimer();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending hide task so none fires after the activity is gone.
        timer.cancel();
        timer.purge();
        Log.d(MainActivity.TAG, "DESTROYED Gallery");
    }

    /**
     * Back is swallowed, so the gallery closes through its buttons or when its last item is
     * deleted.
     */
    @Override
    public void onBackPressed() {
        // do not go back
    }
}
