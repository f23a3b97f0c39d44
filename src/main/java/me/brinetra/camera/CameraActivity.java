/*
 * Shows a live back-camera preview, lets the user take a picture or choose another action, and
 * returns the outcome to the calling activity through result codes from MainActivity. The camera
 * is kept in a static field. setCamera opens it and attaches a CameraPreview, whose surface
 * callbacks start and stop the preview. releaseCamera gives the camera back on pause, destroy,
 * surface loss, each leaving button and uncaught crashes. Three button bars exist (portrait,
 * landscape and the opposite landscape), and one is shown at a time. The bar is chosen first from
 * the display rotation and then from the orientation sensor, which also sets the EXIF orientation
 * value stamped on each saved JPEG.
 */
package me.brinetra.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.torvenia.library.mobilisuperlibrary.R;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CameraActivity extends Activity {

	static final String TAG = "CAM";

	public static final String FILE_NAME = "FILE_NAME";

	/**
	 * EXIF orientation value written into the saved picture: 6 for portrait, 3 for the 90 band, 1
	 * for the 270 band.
	 */
	private int orient = 0;

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final String SIMPLE_CAM_FILE = "SimpleCam";

	/**
	 * Is null whenever no camera is held, and releaseCamera and onResume test for that. While it
	 * is non-null, mPreview must be set too, because releaseCamera dereferences mPreview.
	 */
	private static Camera mCamera;

	private CameraPreview mPreview;

	private ImageButton okButton;
	private ImageButton galleryButton;
	private ImageButton switchVideoButton;
	private ImageButton backButton;
	private ImageButton switchImageButton;

	private FrameLayout preview;
	private LinearLayout land, l270, portrait;

	// identify what mode the user activates
	private int mode;
	/**
	 * Set by the first accepted OK tap to block further captures.
	 */
	private boolean buttonPressed = false;
	private OrientationEventListener myOrientationEventListener;
	private File pictureFile;
	private Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * Read from the From_Simple_Phone extra; when true, setBtns hides the gallery and video-switch
	 * buttons on every bar.
	 */
	private boolean fromBrineTra = false;
	private int lastOrientation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "create camera");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		land = (LinearLayout) findViewById(R.id.layout_landscape);
		l270 = (LinearLayout) findViewById(R.id.layout_landscape270);
		portrait = (LinearLayout) findViewById(R.id.layout_portrait);

		Intent previousIntent = getIntent();
		// Selects picture or video behaviour by comparing with MainActivity.CAPTURE_IMAGE and
		// CAPTURE_VIDEO; it defaults to 0 when the extra is absent.
		mode = previousIntent.getIntExtra("requestCode", 0);
		fromBrineTra = previousIntent.getBooleanExtra("From_Simple_Phone",
				false);

		// set buttons for this mode
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		// The initial bar comes from display rotation. ROTATION_0 and ROTATION_180 both get the
		// portrait bar with orient 6, ROTATION_90 gets landscape with 3, and ROTATION_270 gets the
		// 270 bar with 1. setBtns then runs with 0, 90 or 270, so the button fields are set before
		// any sensor reading.
		if (display.getRotation() == Surface.ROTATION_0) {
			// natural
			setBtns(0);
			orient = 6;
		} else if (display.getRotation() == Surface.ROTATION_90) {
			setBtns(90);
			orient = 3;
		} else if (display.getRotation() == Surface.ROTATION_180) {
			// upside down
			setBtns(0);
			orient = 6;
		} else if (display.getRotation() == Surface.ROTATION_270) {
			setBtns(270);
			orient = 1;
		}

		// Starts at 0, so the first landscape reading sets orient.
		lastOrientation = 0;

		myOrientationEventListener = new OrientationEventListener(CameraActivity.this,
				SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// setBtns resets lastOrientation to 0 in portrait, which lets either landscape branch fire again
				// afterwards. Readings between bands, and -1 for unknown, leave the layout
				// unchanged.
				setBtns(orientation);
				if (isLandscape270(orientation) && lastOrientation != 270) {
					lastOrientation = 270;
					Log.d(TAG, "270");
					orient = 1;
				} else if (isLandscape(orientation) && lastOrientation != 90) {
					lastOrientation = 90;
					Log.d(TAG, "90");
					orient = 3;
				} else if (isPortrait(orientation)) {
					orient = 6;
				}

			}
		};

		// Opens the camera before sensor updates begin. If opening fails, getCameraInstance has
		// already set CLOSE_APP and called finish.
		setCamera();
		myOrientationEventListener.enable();
		
		
		// Wraps the process-wide default handler, so a crash in any thread still releases the
		// camera before the previous handler runs.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.d(TAG, "Uncaught exception - releasing camera");
				ex.printStackTrace();
				releaseCamera();
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
				finish();	
			}
		});
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the handler that was active before onCreate, so later crashes no longer run
		// this activity's releaseCamera.
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		myOrientationEventListener.disable();
		releaseCamera();
	}

	/**
	 * Shows one bar, hides the other two and re-points the five button fields at that bar's views.
	 * It then reapplies the mode colouring and listeners. An orientation outside all three bands
	 * leaves the bar as it was and reattaches listeners to the same buttons.
	 */
	private void setBtns(int orientation) {
		if (isLandscape(orientation)) {
			land.setVisibility(LinearLayout.VISIBLE);
			portrait.setVisibility(LinearLayout.GONE);
			l270.setVisibility(LinearLayout.GONE);
			okButton = (ImageButton) findViewById(R.id.OKbutton_l);
			galleryButton = (ImageButton) findViewById(R.id.galleryButton_l);
			switchVideoButton = (ImageButton) findViewById(R.id.switchVideoButton_l);
			switchImageButton = (ImageButton) findViewById(R.id.switch_image_button_l);
			backButton = (ImageButton) findViewById(R.id.cancel_button_l);
			
			// In mode CAPTURE_IMAGE the image switch is disabled; otherwise the video switch is disabled.
			if (mode == MainActivity.CAPTURE_IMAGE) {
				// picture mode: disable the image switch button
				switchVideoButton
						.setBackgroundResource(R.drawable.btn_transp_white);
				switchImageButton
						.setBackgroundResource(R.drawable.btn_transp_green);
				switchImageButton.setEnabled(false);
			} else {
				switchVideoButton
						.setBackgroundResource(R.drawable.btn_transp_green);
				switchImageButton
						.setBackgroundResource(R.drawable.btn_transp_white);
				switchVideoButton.setEnabled(false);
			}
		} else if (isPortrait(orientation)) {
			lastOrientation = 0;
			land.setVisibility(LinearLayout.GONE);
			portrait.setVisibility(LinearLayout.VISIBLE);
			l270.setVisibility(LinearLayout.GONE);
			okButton = (ImageButton) findViewById(R.id.OKbutton);
			galleryButton = (ImageButton) findViewById(R.id.galleryButton);
			switchVideoButton = (ImageButton) findViewById(R.id.switchVideoButton);
			switchImageButton = (ImageButton) findViewById(R.id.switch_image_button);
			backButton = (ImageButton) findViewById(R.id.cancel_button);
			if (mode == MainActivity.CAPTURE_IMAGE) {
				// picture mode: disable the image switch button
				switchVideoButton
						.setBackgroundResource(R.drawable.btn_transp_white);
				switchImageButton
						.setBackgroundResource(R.drawable.btn_transp_green);
				switchImageButton.setEnabled(false);
			} else {
				switchVideoButton
						.setBackgroundResource(R.drawable.btn_transp_green);
				switchImageButton
						.setBackgroundResource(R.drawable.btn_transp_white);
				switchVideoButton.setEnabled(false);
			}

		} else if (isLandscape270(orientation)) {
			land.setVisibility(LinearLayout.GONE);
			portrait.setVisibility(LinearLayout.GONE);
			l270.setVisibility(LinearLayout.VISIBLE);
			okButton = (ImageButton) findViewById(R.id.OKbutton_l270);
			galleryButton = (ImageButton) findViewById(R.id.galleryButton_l270);
			switchVideoButton = (ImageButton) findViewById(R.id.switchVideoButton_l270);
			switchImageButton = (ImageButton) findViewById(R.id.switch_image_button_l270);
			backButton = (ImageButton) findViewById(R.id.cancel_button_l270);
			if (mode == MainActivity.CAPTURE_IMAGE) {
				// picture mode: disable the image switch button
				switchVideoButton
						.setBackgroundResource(R.drawable.btn_transp_white);
				switchImageButton
						.setBackgroundResource(R.drawable.btn_transp_green);
				switchImageButton.setEnabled(false);
			} else {
				switchVideoButton
						.setBackgroundResource(R.drawable.btn_transp_green);
				switchImageButton
						.setBackgroundResource(R.drawable.btn_transp_white);
				switchVideoButton.setEnabled(false);
			}
		}

		// Runs after the branch, so the hiding applies to whichever bar is current.
		if (fromBrineTra) {
			galleryButton.setVisibility(View.INVISIBLE);
			switchVideoButton.setVisibility(View.INVISIBLE);
		}

		okButton.setOnClickListener(okButtonOnClickListener);
		galleryButton.setOnClickListener(galleryButtonOnClickListener);
		switchVideoButton.setOnClickListener(switchVideoOnClickListener);
		switchImageButton.setOnClickListener(switchToImageOnClickListener);
		backButton.setOnClickListener(backOnClickListener);
	}

	/**
	 * With THRESHOLD 40 this accepts 50 to 130 degrees inclusive, so 45 and 135 fall outside.
	 */
	private boolean isLandscape(int orientation) {
		return orientation >= 90 - THRESHOLD
				&& orientation <= 180 - (90 - THRESHOLD);
	}

	/**
	 * Accepts 230 to 310 degrees inclusive.
	 */
	private boolean isLandscape270(int orientation) {
		return orientation >= 270 - THRESHOLD
				&& orientation <= 360 - (90 - THRESHOLD);
	}

	/**
	 * Half-width of each band: portrait covers 320 to 360 and 0 to 40. Readings between bands,
	 * such as 41 to 49, select no bar.
	 */
	private static final int THRESHOLD = 40;

	private boolean isPortrait(int orientation) {
		// The two ranges meet at 360 and 0, so portrait is one band that wraps around zero.
		return (orientation >= 360 - THRESHOLD && orientation <= 360)
				|| (orientation >= 0 && orientation <= 0 + THRESHOLD);
	}

	
	/**
	 * Keeps the first size whose width is larger and whose height is no smaller. For 640x480,
	 * 1280x720 and 800x600 it moves to 1280x720 and keeps it, since 600 is less than 720. The list
	 * must be non-empty because of get(0).
	 */
	private Camera.Size getBiggerSize(List<Camera.Size> previewSizes){
		Camera.Size optimalSize = previewSizes.get(0);
		for (Camera.Size size : previewSizes) {
            if(size.height >= optimalSize.height && size.width > optimalSize.width){
                optimalSize = size;
            }
        }
		return optimalSize;
	}
	
	
	/**
	 * Returns early when opening failed, since the activity is already finishing. On a reopen, the
	 * old preview view is removed first so only one CameraPreview is attached.
	 */
	private void setCamera() {
		// Create an instance of Camera
        mCamera = getCameraInstance();
        if (mCamera == null) {
            return;
        }

        // Create our Preview view and set it as the content of our activity.
        if (mPreview != null) {
            preview.removeView(mPreview);
        }
        mPreview = new CameraPreview(this, mCamera);
        preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);
		// Returns false so touches on the preview are not consumed.
		preview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	private Camera getCameraInstance(){
	    Camera c = null;
	    try {
	    	// Any camera this process still holds is released first, because Camera.open throws
	    	// while the camera is in use.
	    	releaseCamera();
	        c = Camera.open(0); // attempt to get a Camera instance with back Cam
	    }
	    catch (Exception e){
	    	Log.e(getString(R.string.app_name), "failed to open Camera");
	    	e.printStackTrace();
	    	// On failure the activity finishes with result CLOSE_APP, and null is returned.
	    	setResult(MainActivity.CLOSE_APP);
	    	finish();
	    }
	    return c; // returns null if camera is unavailable
	}

	/**
	 * Order matters. The preview callback is cleared and the preview stopped first. The holder
	 * callback is then detached, so a later surfaceDestroyed or surfaceChanged does not touch the
	 * released camera. Only after that is the camera released.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mPreview.getHolder().removeCallback(mPreview);
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	
	/**
	 * onBackPressed is ignored, so this button is the way to close with CLOSE_APP.
	 */
	private View.OnClickListener backOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setResult(MainActivity.CLOSE_APP);
			finish();
		}
	};

	private View.OnClickListener switchVideoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 // Gives the camera up before finishing so the caller can open it again right away.
			 releaseCamera();
             Intent Idata = new Intent();
             setResult(MainActivity.SWITCH_TO_VIDEO, Idata);
             finish();
		}
	};

	private View.OnClickListener switchToImageOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 releaseCamera();
            Intent Idata = new Intent();
            setResult(MainActivity.SWITCH_TO_IMAGE, Idata);
            finish();

		}
	};

	private View.OnClickListener okButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Blocks repeated taps, and taps while no camera is open. The flag is cleared only by the
			// fallback branch of onActivityResult.
			if (!buttonPressed && mCamera != null) {
				buttonPressed = true;
				// In video mode nothing is recorded here; the caller gets CAPTURE_VIDEO with an
				// empty intent.
				if (mode == MainActivity.CAPTURE_VIDEO) {
					// handle video call
					releaseCamera();
					Intent Idata = new Intent();
					setResult(MainActivity.CAPTURE_VIDEO, Idata);
					finish();
					

				} else if (mode == MainActivity.CAPTURE_IMAGE) {
					// take the picture
					mCamera.takePicture(null, null, mPicture);
				}
			}
		}
	};

	private View.OnClickListener galleryButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// open the simpleCam
			File f = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					SIMPLE_CAM_FILE);

			// The activity returns SHOW_GALLERY only when the folder already holds files; a missing folder
			// is created and the activity stays open.
			if (!f.exists()) {
				f.mkdir(); // create the directory for the first time
			} else if (f.list().length > 0) {
				Intent Idata = new Intent();
				setResult(MainActivity.SHOW_GALLERY, Idata);
				finish();
			}
		}
	};

	/**
	 * Keeps its own reference to the camera it was given. releaseCamera does not clear that
	 * reference, but it removes this callback so the surface methods stop running.
	 */
	public class CameraPreview extends SurfaceView implements
			SurfaceHolder.Callback {
		private SurfaceHolder mHolder;
		private Camera mCamera;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			mHolder = getHolder();
			mHolder.addCallback(this);
			// Older platform releases need this surface type for camera previews.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Binds the surface, applies the size from getBiggerSize and starts the preview. Only an
		 * IOException is caught and logged.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mCamera.setPreviewDisplay(holder);
				
				Camera.Parameters parameters = mCamera.getParameters();
	            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
	            Camera.Size previewSize = CameraActivity.this.getBiggerSize(previewSizes);
	            parameters.setPreviewSize(previewSize.width, previewSize.height);
	            mCamera.setParameters(parameters);
	            
				mCamera.startPreview();
			} catch (IOException e) {
				Log.d("TAG",
						"Error setting camera preview: " + e.getMessage());
			}
		}

		/**
		 * Losing the surface also releases the camera. onResume or onActivityResult opens it again
		 * through setCamera.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			// release the camera when the preview surface goes away
			releaseCamera();
		}

		/**
		 * A running preview must be stopped before parameters change, so the preview is stopped,
		 * resized, rebound to mHolder and restarted.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			if (mHolder.getSurface() == null) {
				// preview surface does not exist
				return;
			}

			// stop preview before making changes
			try {
				// The preview may not be running yet, so a failure here is only logged.
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
				Log.d(TAG, "error stopping");
			}

			// set the preview size and start preview with new settings
			try {
				Camera.Parameters parameters = mCamera.getParameters();
	            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
	            Camera.Size previewSize = CameraActivity.this.getBiggerSize(previewSizes);
	            parameters.setPreviewSize(previewSize.width, previewSize.height);
	            mCamera.setParameters(parameters);
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();

			} catch (Exception e) {
				Log.d(TAG,
						"Error starting camera preview: " + e.getMessage());
			}
		}
	}

	/**
	 * Writes the JPEG bytes, releases the camera, drops the preview views and stamps the EXIF
	 * orientation. It then returns SHOW_GALLERY_AS_PREVIEW with the file path and an empty
	 * description. On an IO error no result is set before finish.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			if (pictureFile == null) {
				Log.d(TAG,
						"Error creating media file, check storage permissions: ");
				finish();
				return;
			}

			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					fos.write(data);
				} finally {
					// Closes the stream even when the write throws.
					fos.close();
				}

				releaseCamera();
				
				// mPreview is cleared after releaseCamera, which still needs it to detach the
				// holder callback.
				preview.removeAllViews();
				mPreview = null;
				
				ExifInterface exif = new ExifInterface(
						pictureFile.getAbsolutePath());
				// The value is stored as decimal text, so orient 3 becomes "3".
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+orient);
				exif.saveAttributes();

				Log.d("CAM orient exif", "orient " + orient + " exif "
						+ exif.getAttribute(ExifInterface.TAG_ORIENTATION));

				Intent Idata = new Intent();
				Idata.putExtra("FILE_DESCRIPTION", "");
				Idata.putExtra(FILE_NAME, pictureFile.getAbsolutePath());
				setResult(MainActivity.SHOW_GALLERY_AS_PREVIEW, Idata);

			} catch (FileNotFoundException e) {
				Log.d(TAG, "File not found: " + e.getMessage());
			} catch (IOException e) {
				Log.d(TAG, "Error accessing file: " + e.getMessage());
			}
			finish();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "CAMERA RESULT ");
		// Handles only request code 1123. Result 1123 forwards the file name and description
		// upward with the same code, and result 3123 just finishes. Any other result reopens the
		// camera and clears buttonPressed so OK works again.
		if (requestCode == 1123) {
			if (resultCode == 1123) {
				Log.d("CAM orient", " set orient " + orient);
				Intent Idata = new Intent();
				// On result 1123, data must be non-null because it is read without a check.
				Idata.putExtra(FILE_NAME, data.getStringExtra(FILE_NAME));
				Idata.putExtra("FILE_DESCRIPTION",
						data.getStringExtra("FILE_DESCRIPTION"));
				setResult(1123, Idata);
				finish();
			} else if (resultCode == 3123) {
				finish();
			} else {
				setCamera();
				buttonPressed = false;
			}
		}
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type) {
		File mediaFile = null;
		// Builds a path under Pictures/SimpleCam, creating the folder when needed. The file itself
		// is not created here. It returns null when mkdirs fails or the type is neither image nor
		// video.
		File mediaStorageDir = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/"
				+ SIMPLE_CAM_FILE);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(SIMPLE_CAM_FILE, "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
				.format(new Date());
		// The name has one-second resolution, so two captures in the same second produce the same
		// path.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "sync_IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "sync_VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * The hardware back key is swallowed; leaving goes through the cancel button.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// onCreate already opened the camera on first start, so it is reopened only after a
		// release.
		if (mCamera == null) {
			setCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the camera so other apps can use it while this one is paused.
		releaseCamera();
	}

}
