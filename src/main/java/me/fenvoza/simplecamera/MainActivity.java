/*
 * Runs a full-screen rear-camera capture screen that also uploads its photos to Google Drive. A
 * SurfaceView subclass drives the live preview from its surface callbacks, and a shutter tap
 * writes the JPEG into a "SimpleCam" folder under the public Pictures directory with a "sync_"
 * prefix, then opens GalleryActivity and finishes. When the device is online at start, a Drive
 * client connects and, one second after each connection, a timer task uploads every "sync_" file
 * into a "Simple Camera Photos" Drive folder and strips the prefix locally. An orientation
 * listener swaps between four button layouts. The static camera handle is shared state that
 * releaseCamera tears down on pause, destroy, surface loss, capture and main-thread crashes.
 */
package me.fenvoza.simplecamera;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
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
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import me.fenvoza.library.gui.PermissionsActivity;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

/**
 * Implementing OnConnectionFailedListener routes Drive connection failures from the client built
 * in onCreate to onConnectionFailed.
 */
public class MainActivity extends SimplePhoneActivity implements GoogleApiClient.OnConnectionFailedListener {


    static final String TAG = "CAM";


    static final int REQUEST_AUTHORIZATION = 2123;


    private static boolean shootVideo = false;


    /**
     * Passed to startResolutionForResult; onActivityResult reconnects the Drive client when a
     * result with this code comes back as RESULT_OK.
     */
    static final int RESOLVE_CONNECTION_REQUEST_CODE = 666;


    private String authToken;


    /**
     * Selectors for getOutputMediaFile: 1 yields a "sync_IMG_….jpg" name, 2 a "sync_VID_….mp4"
     * name, and any other value yields null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;


    private String fileDescription;


    /**
     * Intent extra key under which the absolute path of a new photo is handed to GalleryActivity.
     */
    public static final String FILE_NAME = "FILE_NAME";


    static final int SHOW_GALLERY = 6123;


    /**
     * Constant for the rear camera. The camera with this index is used for
     * taking pictures.
     */
    private final static int CAM_REAR = 0;


    /**
     * Request code for capturing an image.
     */
    private final static int CAPTURE_IMAGE = 1;


    /**
     * The threshold value used to determine if some orientation change is
     * considered as landscape or portrait mode.
     */
    private static final int THRESHOLD = 40;


    /**
     * Static, so the single open camera is shared by every instance of the activity; null means no
     * camera is held. getCameraInstance sets it and releaseCamera clears it. CameraPreview keeps
     * its own separate reference to the same camera.
     */
    private static Camera mCamera;


    /**
     * Folder name under the public Pictures directory, used by the gallery button,
     * getOutputMediaFile and syncUnsent alike.
     */
    public static final String SIMPLE_CAM_FILE = "SimpleCam";

    private View.OnClickListener backOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * buttonPressed keeps a second tap from calling takePicture while a capture is pending; a
     * picture is taken only in mode 1 and only when a camera is held.
     */
    private View.OnClickListener okButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!buttonPressed && mCamera != null) {
                buttonPressed = true;
                if (mode == 1) {
                    mCamera.takePicture(null, null, mPicture);
                }
            }
        }
    };
    /**
     * If the SimpleCam folder is missing it is created and the screen stays; if it exists and
     * lists at least one entry, GalleryActivity is opened and this screen finishes; an empty
     * folder does nothing.
     */
    private View.OnClickListener galleryButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SIMPLE_CAM_FILE);
            if (!f.exists()) {
                f.mkdir();
            } else {
                if (f.list().length > 0) {
                    Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };


    private CameraPreview mPreview;
    /**
     * orient holds the ExifInterface constant of the last detected orientation bucket (-1 before
     * the first), and lastOrientation the bucket in degrees (0, 90, 180 or 270) so repeats within
     * one bucket are ignored.
     */
    private int orient = -1;
    private int lastOrientation = 0;
    private ImageButton backButton;
    private ImageButton okButton;
    /**
     * 1 selects photo mode; setBtns and the shutter listener both read it.
     */
    private int mode = 1;
    private boolean buttonPressed = false;


    /**
     * Set to false when the device is offline in onCreate; syncUnsent and saveFile then start no
     * thread, so nothing is uploaded for the rest of this activity's life.
     */
    public boolean driveEnabled = true;
    private boolean syncInProgress = false;


    private GoogleApiClient mGoogleApiClient;
    private GoogleAccountCredential credential;
    private String mEmail;
    private String[] mNamesArray;


    /**
     * Frame that hosts the CameraPreview; the four LinearLayouts are the button bars, of which
     * setBtns makes exactly one visible.
     */
    private FrameLayout preview;
    private ImageButton switchVideoButton;
    private ImageButton switchImageButton;
    private ImageButton galleryButton;
    private LinearLayout land;
    private LinearLayout portrait;
    private LinearLayout l270;
    private LinearLayout portrait_rev;

    /**
     * Replaced on each Drive connection and cancelled in onDestroy.
     */
    public Timer timer = new Timer();


    /**
     * Runs after the shutter: writes the JPEG bytes to a new "sync_" file, has the media scanner
     * index it, frees the camera, opens GalleryActivity on the file and finishes. If no output
     * file can be named, the activity finishes without saving anything.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            final File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
            if (pictureFile == null) {
                finish();
                return;
            }
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }


                // The scan broadcast makes the new file appear to other gallery apps without
                // waiting for a full media rescan.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile)));

                // The camera is freed here because the activity is about to finish and
                // GalleryActivity takes over the screen.
                releaseCamera();
                preview.removeAllViews();
                mPreview = null;


                ExifInterface exif;



                exif = new ExifInterface(pictureFile.getAbsolutePath());

                exif.saveAttributes();


                Intent Idata = new Intent(MainActivity.this, GalleryActivity.class);


                // GalleryActivity receives an empty description and the photo's absolute path
                // under FILE_NAME.
                Idata.putExtra("FILE_DESCRIPTION", "");
                Idata.putExtra(FILE_NAME, pictureFile.getAbsolutePath());
                startActivity(Idata);
            } catch (FileNotFoundException e) {


                Log.d(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {


                Log.d(TAG, "Error accessing file: " + e.getMessage());
            }
            // Reached on success and on either I/O error, so the screen closes whatever the
            // outcome of the write.
            finish();
        }
    };
    private boolean isTakenPicFromSimplePhone = false;
    private int fileOrient;
    private boolean isGetFromGalleryFromSimplePhone = false;
    private boolean bootup = true;


    /**
     * Preview surface whose holder callbacks drive the camera: creation attaches the surface,
     * picks the largest preview size and starts; a change stops, reconfigures size and rotation
     * and restarts; destruction frees the camera via the outer releaseCamera.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private Camera mCamera;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            mCamera = camera;

            mHolder = getHolder();
            mHolder.addCallback(this);
            // Push-buffer surfaces are what camera preview needs on older platform versions; newer
            // versions ignore this setting.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            try {


                mCamera.setPreviewDisplay(holder);
                Camera.Parameters parameters = mCamera.getParameters();
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                // getBiggerSize scans the supported list, so the chosen size is one the driver
                // accepts.
                Camera.Size previewSize = getBiggerSize(previewSizes);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                mCamera.setParameters(parameters);

                mCamera.startPreview();
            } catch (IOException e) {
                Log.d("TAG", "Error setting camera preview: " + e.getMessage());
            }
        }


        /**
         * releaseCamera works on the outer static camera, not on this view's own reference.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCamera();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // No surface exists yet, so there is nothing to stop or restart.
            if (mHolder.getSurface() == null) {

                return;
            }

            // Preview must be stopped before its parameters change; the exception is swallowed
            // because the preview may not be running yet.
            try {
                mCamera.stopPreview();
            } catch (Exception e) {

                Log.d(TAG, "error stopping preview");
            }

            try {
                Camera.Parameters parameters = mCamera.getParameters();
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                Camera.Size previewSize = getBiggerSize(previewSizes);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // Rotation is worked out from camera 0's sensor orientation and the current
                // display rotation; Surface.ROTATION_* values are 0..3, hence the multiplication
                // by 90.
                int rotation = 0;
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(CAM_REAR, info);
                int cam = -1;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cam = Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cam = Camera.CameraInfo.CAMERA_FACING_BACK;
                }

                // For example, a sensor orientation of 90 with the display at ROTATION_0 gives or
                // = 360 - (90 - 0) = 270.
                int or = 0;

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (cam == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    or = 360 - (info.orientation - display.getRotation() * 90);
                } else {
                    or = 360 - (info.orientation - display.getRotation() * 90);
                }
                // With a 270-degree sensor the preview and the saved JPEG use different tables: at
                // ROTATION_0 the preview turns 90 but the picture 270, at ROTATION_180 the preview
                // turns 270 but the picture 90; the 90 and 270 display cases match.
                if (info.orientation == 270) {
                    rotation = 0;
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            rotation = 90;
                            break;
                        case Surface.ROTATION_90:
                            rotation = 0;
                            break;
                        case Surface.ROTATION_180:
                            rotation = 270;
                            break;
                        case Surface.ROTATION_270:
                            rotation = 180;
                            break;
                    }
                    mCamera.setDisplayOrientation(rotation);

                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            rotation = 270;
                            break;
                        case Surface.ROTATION_90:
                            rotation = 0;
                            break;
                        case Surface.ROTATION_180:
                            rotation = 90;
                            break;
                        case Surface.ROTATION_270:
                            rotation = 180;
                            break;
                    }

                    parameters.setRotation(rotation);
                } else if (cam == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (or == 180) {
                    } else if (or == 360) {
                        mCamera.setDisplayOrientation(180);
                        parameters.setRotation(180);
                    } else {
                        mCamera.setDisplayOrientation(360 - (info.orientation - display.getRotation() * 90));
                        parameters.setRotation(info.orientation - display.getRotation() * 90);
                    }
                } else {
                    // Any other camera uses one table for both preview and picture: ROTATION_0
                    // gives 90, 90 gives 0, 180 gives 270 and 270 gives 180.
                    rotation = 0;
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            rotation = 90;
                            break;
                        case Surface.ROTATION_90:
                            rotation = 0;
                            break;
                        case Surface.ROTATION_180:
                            rotation = 270;
                            break;
                        case Surface.ROTATION_270:
                            rotation = 180;
                            break;
                    }
                    mCamera.setDisplayOrientation(rotation);
                    parameters.setRotation(rotation);
                }



                // Parameters are applied before the surface is reattached and preview restarted;
                // any exception along the way is logged and the preview stays stopped.
                mCamera.setParameters(parameters);
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();

            } catch (Exception e) {
                Log.d(TAG, "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    /**
     * Handed to PermissionsActivity as the "permission_list" extra when any entry is not yet
     * granted.
     */
    private ArrayList<String> permissions = new ArrayList<>();

    /**
     * Without both permissions the screen hands over to PermissionsActivity and finishes at once;
     * otherwise it inflates the layout, opens the camera, shows the portrait buttons, starts Drive
     * when online, and installs the orientation listener and crash handler, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);





        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!PermissionsActivity.allPermissionsEnabled(this, permissions)) {
            Intent permIntent = new Intent(this, PermissionsActivity.class);
            permIntent.putExtra("permission_list", permissions);
            startActivity(permIntent);
            finish();
        } else {


            setContentView(R.layout.activity_main);


            land = ((LinearLayout) findViewById(R.id.layout_landscape));
            l270 = ((LinearLayout) findViewById(R.id.layout_landscape270));
            portrait = ((LinearLayout) findViewById(R.id.layout_portrait));
            portrait_rev = ((LinearLayout) findViewById(R.id.layout_reverse_portrait));


            setCamera();


            // 0 degrees falls in the isPortrait range, so the portrait layout is shown and the
            // button fields are filled before any sensor reading arrives.
            setBtns(0);


            // The Drive client is only built when a network is up at start; offline, driveEnabled
            // becomes false and no later upload is attempted.
            if (isOnline()) {
                String accountName = "";
                // The first Google account on the device is used; with no account the name stays
                // empty, the credential gets no account, and the builder receives null as its
                // account name.
                Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
                if (accounts.length > 0) {
                    accountName = accounts[0].name;
                }

                ArrayList<String> creds = new ArrayList<String>();
                creds.add("https://www.googleapis.com/auth/drive");
                credential = GoogleAccountCredential.usingOAuth2(this, creds);
                if (accountName.compareTo("") != 0) {
                    credential.setSelectedAccountName(accountName);
                }

                // A successful connection schedules the sync through the timer; a failed one is
                // delivered to onConnectionFailed on this activity.
                mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).setAccountName(accountName.compareTo("") == 0 ? null : accountName).addScope(Drive.SCOPE_FILE).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {


                        // On each connect the previous Timer is cancelled and a new one made, and
                        // the sync runs once, 1000 ms later.
                        timer.cancel();
                        // A cancelled Timer accepts no further tasks, which is why a fresh one
                        // replaces it before scheduling.
                        timer = new Timer();
                        timer.schedule(new SyncTimerTask(MainActivity.this), 1000);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                }).addOnConnectionFailedListener(this).build();
                mGoogleApiClient.connect();
            } else {
                driveEnabled = false;
                Toast.makeText(this, "Currently there is no access to the internet, so the images will not be uploaded to your Google Drive.", Toast.LENGTH_LONG).show();
            }

            // Maps the sensor's degrees into four buckets and acts only when the bucket changes:
            // 230..310 gives ROTATE_270, 50..130 NORMAL, 320..360 or 0..40 ROTATE_90, 140..220
            // FLIP_VERTICAL. Readings in the gaps between ranges, or -1 when the device lies flat,
            // change nothing. For example 100 degrees sets lastOrientation to 90 and, if orient
            // changed, calls setBtns(100), which shows the landscape bar.
            myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                public void onOrientationChanged(int orientation) {
                    // Snapshot of orient before the update, compared afterwards so setBtns runs
                    // only on a real change.
                    int ori = orient + 0;

                    if (isLandscape270(orientation) && (lastOrientation != 270)) {
                        lastOrientation = 270;
                        orient = ExifInterface.ORIENTATION_ROTATE_270;
                    } else if (isLandscape(orientation) && (lastOrientation != 90)) {
                        lastOrientation = 90;
                        orient = ExifInterface.ORIENTATION_NORMAL;
                    } else if (isPortrait(orientation) && (lastOrientation != 0)) {
                        orient = ExifInterface.ORIENTATION_ROTATE_90;
                        lastOrientation = 0;
                    } else if (isRevPortrait(orientation) && (lastOrientation != 180)) {
                        orient = ExifInterface.ORIENTATION_FLIP_VERTICAL;
                        lastOrientation = 180;
                    }
                    if (ori != orient) {
                        setBtns(orientation);
                    }
                }

            };
            myOrientationEventListener.enable();

            // Replaces the handler for every thread in the process and passes each crash on to the
            // previous one. On the main thread the camera is freed before the process dies.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {

                    ex.printStackTrace();






                    try {
                        // releaseCamera touches views, which only their creating thread may do, so
                        // teardown is limited to the main looper; the finally block still forwards
                        // the crash if teardown itself throws.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            releaseCamera();
                            finish();
                        }
                    } finally {
                        if (previousHandler != null) {
                            previousHandler.uncaughtException(thread, ex);
                        }
                    }
                }
            });

        }
    }

    /**
     * Only the Drive resolution result is handled: a RESULT_OK answer retries the connection,
     * anything else leaves the client disconnected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        switch (requestCode) {
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * A resolvable failure launches the Play services resolution screen, whose answer returns to
     * onActivityResult; an unresolvable one shows the Play services error dialog with request code
     * 0.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {

                Log.e(TAG, "Connection problems to Google Drive can not be resolved!");
            }
        } else {

            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
        }
    }


    /**
     * True only when an active network exists and is connected or connecting; no active network
     * gives false. Called from onCreate and from the timer thread before each sync.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    private OrientationEventListener myOrientationEventListener;
    private Thread.UncaughtExceptionHandler previousHandler;


    /**
     * With THRESHOLD 40 this bucket is 50..130 degrees inclusive; the four buckets do not overlap
     * and leave 9-degree gaps between them.
     */
    private boolean isLandscape(int orientation) {
        return (orientation >= 90 - THRESHOLD && orientation <= 90 + THRESHOLD);
    }


    /**
     * Bucket 230..310 degrees inclusive.
     */
    private boolean isLandscape270(int orientation) {
        return (orientation >= 270 - THRESHOLD && orientation <= 270 + THRESHOLD);
    }


    /**
     * Portrait wraps around zero: 320..360 or 0..40 degrees.
     */
    private boolean isPortrait(int orientation) {
        return ((orientation >= 360 - THRESHOLD && orientation <= 360) || (orientation >= 0 && orientation <= THRESHOLD));
    }


    /**
     * Bucket 140..220 degrees inclusive.
     */
    private boolean isRevPortrait(int orientation) {
        return (orientation >= 180 - THRESHOLD && orientation <= 180 + THRESHOLD);
    }


    /**
     * Shows the button bar for the bucket that orientation falls in, rebinds the button fields to
     * that bar's buttons, pads them, colours the mode toggles, then attaches the click listeners.
     * Padding is a fiftieth of the display size: width for the landscape bars, height for the
     * portrait bars, so a 1080 by 1920 display gives 21 and 38 pixels. An angle in no bucket keeps
     * the previous buttons.
     */
    private void setBtns(int orientation) {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        int x = display.getWidth() / 50;
        int y = display.getHeight() / 50;
        if (isLandscape(orientation)) {

            land.setVisibility(View.VISIBLE);
            portrait.setVisibility(View.GONE);
            l270.setVisibility(View.GONE);
            portrait_rev.setVisibility(View.GONE);
            backButton = ((ImageButton) findViewById(R.id.cancel_button_l));
            okButton = ((ImageButton) findViewById(R.id.OKbutton_l));


            galleryButton = ((ImageButton) findViewById(R.id.galleryButton_l));
            switchVideoButton = ((ImageButton) findViewById(R.id.switchVideoButton_l));
            switchImageButton = ((ImageButton) findViewById(R.id.switch_image_button_l));

            // Padding is posted to each button's queue so it is applied after the pending layout
            // pass of the newly visible bar.
            backButton.post(new RunSize(backButton, x));
            okButton.post(new RunSize(okButton, x));
            galleryButton.post(new RunSize(galleryButton, x));
            switchVideoButton.post(new RunSize(switchVideoButton, x));
            switchImageButton.post(new RunSize(switchImageButton, x));


            // In photo mode the image toggle is shown green and disabled, so only the video toggle
            // can be tapped; otherwise the roles swap.
            if (mode == 1) {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_green);

                switchImageButton.setEnabled(false);
            } else {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_white);

                switchVideoButton.setEnabled(false);
            }
        } else if (isPortrait(orientation)) {
            // Recording the bucket here keeps the listener in step when setBtns is called
            // directly, as onCreate does with 0.
            lastOrientation = 0;

            land.setVisibility(View.GONE);
            portrait.setVisibility(View.VISIBLE);
            l270.setVisibility(View.GONE);
            portrait_rev.setVisibility(View.GONE);
            backButton = ((ImageButton) findViewById(R.id.cancel_button));
            okButton = ((ImageButton) findViewById(R.id.OKbutton));



            galleryButton = ((ImageButton) findViewById(R.id.galleryButton));
            switchVideoButton = ((ImageButton) findViewById(R.id.switchVideoButton));
            switchImageButton = ((ImageButton) findViewById(R.id.switch_image_button));

            backButton.post(new RunSize(backButton, y));
            okButton.post(new RunSize(okButton, y));
            galleryButton.post(new RunSize(galleryButton, y));
            switchVideoButton.post(new RunSize(switchVideoButton, y));
            switchImageButton.post(new RunSize(switchImageButton, y));


            if (mode == 1) {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_green);

                switchImageButton.setEnabled(false);
            } else {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_white);

                switchVideoButton.setEnabled(false);
            }
        } else if (isLandscape270(orientation)) {

            land.setVisibility(View.GONE);
            portrait.setVisibility(View.GONE);
            l270.setVisibility(View.VISIBLE);
            portrait_rev.setVisibility(View.GONE);
            backButton = ((ImageButton) findViewById(R.id.cancel_button_l270));
            okButton = ((ImageButton) findViewById(R.id.OKbutton_l270));


            galleryButton = ((ImageButton) findViewById(R.id.galleryButton_l270));
            switchVideoButton = ((ImageButton) findViewById(R.id.switchVideoButton_l270));

            switchVideoButton.post(new RunSize(switchVideoButton, x));
            switchImageButton = ((ImageButton) findViewById(R.id.switch_image_button_l270));

            backButton.post(new RunSize(backButton, x));
            okButton.post(new RunSize(okButton, x));
            galleryButton.post(new RunSize(galleryButton, x));
            switchImageButton.post(new RunSize(switchImageButton, x));


            if (mode == 1) {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_green);

                switchImageButton.setEnabled(false);
            } else {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_white);

                switchVideoButton.setEnabled(false);
            }
        } else if (isRevPortrait(orientation)) {
            // Same bookkeeping as the portrait branch, for the reversed portrait bucket.
            lastOrientation = 180;

            land.setVisibility(View.GONE);
            portrait.setVisibility(View.GONE);
            portrait_rev.setVisibility(View.VISIBLE);
            l270.setVisibility(View.GONE);
            backButton = ((ImageButton) findViewById(R.id.cancel_button_rev));
            okButton = ((ImageButton) findViewById(R.id.OKbutton_rev));


            galleryButton = ((ImageButton) findViewById(R.id.galleryButton_rev));
            switchVideoButton = ((ImageButton) findViewById(R.id.switchVideoButton_rev));

            switchVideoButton.post(new RunSize(switchVideoButton, y));
            switchImageButton = ((ImageButton) findViewById(R.id.switch_image_button_rev));

            backButton.post(new RunSize(backButton, y));
            okButton.post(new RunSize(okButton, y));
            galleryButton.post(new RunSize(galleryButton, y));
            switchImageButton.post(new RunSize(switchImageButton, y));


            if (mode == 1) {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_white);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_green);

                switchImageButton.setEnabled(false);
            } else {
                switchVideoButton.setBackgroundResource(R.drawable.btn_transp_green);
                switchImageButton.setBackgroundResource(R.drawable.btn_transp_white);

                switchVideoButton.setEnabled(false);
            }
        }

        // Listeners are reattached on every call because the button fields now point at the
        // buttons of the bar just made visible.
        galleryButton.setOnClickListener(galleryButtonOnClickListener);
        backButton.setOnClickListener(backOnClickListener);
        okButton.setOnClickListener(okButtonOnClickListener);
    }


    /**
     * Ensures the SimpleCam folder exists and builds a path "sync_IMG_yyyyMMdd_HHmmss.jpg" or
     * "sync_VID_yyyyMMdd_HHmmss.mp4" in it; the "sync_" prefix is what syncUnsent looks for to
     * find pending uploads. Returns null when the folder cannot be created or the type is unknown.
     * Names resolve only to the second, so two captures within one second get the same path.
     */
    private static File getOutputMediaFile(int type) {


        File mediaFile = null;
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File mediaStorageDir = new File(root + "/" + SIMPLE_CAM_FILE);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("SimpleCamera", "failed to create directory");
            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                if (type == MainActivity.MEDIA_TYPE_IMAGE) {
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "sync_IMG_" + timeStamp + ".jpg");

                } else if (type == MainActivity.MEDIA_TYPE_VIDEO) {
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "sync_VID_" + timeStamp + ".mp4");
                }
            }
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            if (type == MainActivity.MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "sync_IMG_" + timeStamp + ".jpg");

            } else if (type == MainActivity.MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "sync_VID_" + timeStamp + ".mp4");
            }
        }
        return mediaFile;
    }


    /**
     * Opens a camera and builds the preview only when none is held, so repeated calls from
     * onResume are harmless; if opening fails, the frame is left empty.
     */
    private void setCamera() {
        if (mCamera == null) {
            mCamera = getCameraInstance();
            if (mCamera == null) {
                return;
            }


            mPreview = new CameraPreview(this, mCamera);
            preview = ((FrameLayout) findViewById(R.id.camera_preview));
            preview.addView(mPreview);
            // Returning false lets touches on the preview pass on without being consumed.
            preview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });
        }
    }


    /**
     * Any held camera is released first; if Camera.open throws, mCamera is already null after the
     * release, so null is returned and the failure is logged.
     */
    private Camera getCameraInstance() {
        try {
            releaseCamera();
            mCamera = Camera.open(CAM_REAR);
        } catch (Exception e) {

            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
        }
        return mCamera;
    }


    /**
     * Starts from the first entry and moves on only when a size is at least as tall and strictly
     * wider. For [640x480, 1280x720, 1920x1080] it ends at 1920x1080; for [1280x720, 1024x768] it
     * keeps 1280x720 because 1024 is not wider.
     */
    private Camera.Size getBiggerSize(List<Camera.Size> previewSizes) {
        Camera.Size optimalSize = previewSizes.get(0);
        for (Camera.Size size : previewSizes)
            if (size.height >= optimalSize.height && size.width > optimalSize.width)
                optimalSize = size;
        return optimalSize;
    }


    /**
     * Teardown order matters: the preview stops, then the holder callback is detached so removing
     * the view cannot fire surfaceDestroyed and re-enter this method, then the view is removed and
     * the camera released. Whenever mCamera is non-null, setCamera has already set mPreview and
     * preview, which this relies on.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mPreview.getHolder().removeCallback(mPreview);
            preview.removeAllViews();
            mPreview = null;
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Freeing the camera on pause lets other apps open it; onResume reopens it.
     */
    @Override
    protected void onPause() {
        super.onPause();



        releaseCamera();
    }

    /**
     * The first resume right after onCreate is skipped because onCreate has already opened the
     * camera; later resumes reopen it if onPause released it.
     */
    @Override
    protected void onResume() {
        super.onResume();



        if (!bootup) {
            if (mCamera == null) {
                setCamera();
            }
        } else {
            bootup = false;
        }
    }

    /**
     * The timer stops further syncs; the previous crash handler is restored only when the listener
     * exists, which is exactly when onCreate took the path that installed the replacement handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        timer.purge();
        if (myOrientationEventListener != null) {
            myOrientationEventListener.disable();
            myOrientationEventListener = null;
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        releaseCamera();
    }


    /**
     * Posted to the UI thread because the upload threads call it.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * On a background thread, lists every file in the SimpleCam folder whose name starts with
     * "sync_" and starts one SaveFileToDrive task per file with rename set to true. A missing
     * folder makes listFiles return null, and the resulting exception is caught and printed.
     * Nothing starts while driveEnabled is false.
     */
    public void syncUnsent() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                syncInProgress = true;
                try {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), MainActivity.SIMPLE_CAM_FILE);
                    File[] foundFiles = dir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.startsWith("sync_");
                        }
                    });

                    for (File filename : foundFiles) {
                        Uri fUri = Uri.fromFile(filename);
                        new SaveFileToDrive().execute(fUri, true);
                    }
                } catch (Exception e) {
                    syncInProgress = false;
                    e.printStackTrace();
                }
                syncInProgress = false;
            }
        });
        if (driveEnabled) {
            t.start();
        }
    }


    /**
     * Same upload path as the sync, for a single file, with rename set to false.
     */
    private void saveFileToDrive(Uri fUri) {

        new SaveFileToDrive().execute(fUri, false);
    }


    /**
     * Applies the same padding on all four sides of one button and redraws it; posted to the
     * button by setBtns.
     */
    private class RunSize implements Runnable {
        ImageButton ib;
        int pad;

        public RunSize(ImageButton ib, int pad) {
            this.ib = ib;
            this.pad = pad;
        }

        @Override
        public void run() {
            ib.setPadding(pad, pad, pad, pad);
            ib.invalidate();
        }
    }


    /**
     * Runs on the Timer's thread. The weak reference keeps a pending task from holding a finished
     * activity in memory, and connectivity is checked again because the network may have dropped
     * since the connection was made.
     */
    private static class SyncTimerTask extends TimerTask {

        private WeakReference<MainActivity> activityRef;

        public SyncTimerTask(MainActivity activity) {
            super();
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void run() {
            if (activityRef.get() != null && activityRef.get().isOnline()) {
                activityRef.get().syncUnsent();
            }
        }
    }


    /**
     * Expects a Uri in params[0] and a Boolean in params[1]; arguments of other types leave the
     * Uri null and the flag false. The background step only starts another thread and returns null
     * at once.
     */
    private class SaveFileToDrive extends AsyncTask<Object, Boolean, String> {
        protected String doInBackground(Object... params) {
            Uri fUri = null;
            boolean rename = false;
            if (params[0] instanceof Uri) {
                fUri = (Uri) (params[0]);
            }
            if (params[1] instanceof Boolean) {
                rename = (Boolean) (params[1]);
            }
            saveFile(fUri, rename);
            return null;
        }

        /**
         * The worker thread makes blocking Drive calls through await. It looks in the Drive root
         * for a folder titled "Simple Camera Photos"; with no match it creates the folder and
         * stops, leaving the local file marked "sync_" for the next sync. With a folder it either
         * uploads the file under the derived title or renames an existing match to that title,
         * then strips "sync_" from the local path.
         */
        private void saveFile(Uri fUri, boolean rename) {
            Thread t = new Thread(new Runnable() {
                public void run() {


                    File fileContent = new File(fUri.getPath());
                    FileContent mediaContent = new FileContent("image/jpeg", fileContent);
                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                    // The title is the last three "_"-separated pieces of the path, so
                    // ".../SimpleCam/sync_IMG_yyyyMMdd_HHmmss.jpg" becomes
                    // "IMG_yyyyMMdd_HHmmss.jpg".
                    String[] parts = fUri.getPath().split("_");
                    String description = parts[parts.length - 3] + "_" + parts[parts.length - 2] + "_" + parts[parts.length - 1];
                    body.setTitle(description);
                    body.setMimeType("image/jpeg");
                    Query query = new Query.Builder()
                            .addFilter(
                                    Filters.and(
                                            Filters.eq(SearchableField.TITLE, "Simple Camera Photos"),
                                            Filters.in(SearchableField.PARENTS, Drive.DriveApi.getRootFolder(mGoogleApiClient).getDriveId())
                                    )
                            ).build();
                    DriveApi.MetadataBufferResult result = Drive.DriveApi.query(mGoogleApiClient, query).await();
                    DriveId photoDir = null;
                    DriveId picFile = null;
                    // When several folders share the title, the last one returned is used.
                    for (Metadata m : result.getMetadataBuffer()) {
                        photoDir = m.getDriveId();
                    }
                    if (photoDir == null) {


                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle("Simple Camera Photos").build();
                        Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder(mGoogleApiClient, changeSet);

                    } else {
                        // The search key "_yyyyMMdd_HHmmss.jpg" leaves out the type piece, so any
                        // Drive file in the folder whose title contains the same date and time
                        // counts as already uploaded.
                        String s = "_" + parts[parts.length - 2] + "_" + parts[parts.length - 1];
                        Query queryFile = new Query.Builder()
                                .addFilter(
                                        Filters.and(
                                                Filters.contains(SearchableField.TITLE, s),
                                                Filters.in(SearchableField.PARENTS, photoDir)
                                        )
                                ).build();
                        DriveApi.MetadataBufferResult fileresult = Drive.DriveApi.query(mGoogleApiClient, queryFile).await();
                        for (Metadata m : fileresult.getMetadataBuffer()) {
                            picFile = m.getDriveId();
                        }
                        if (picFile == null) {

                            DriveFolder folder = Drive.DriveApi.getFolder(mGoogleApiClient, photoDir);
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(description).setMimeType("image/jpeg").build();
                            DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
                            DriveFolder.DriveFileResult fileResult = null;
                            DriveContents co = driveContentsResult.getDriveContents();
                            try {
                                // The true flag closes the file's input stream once its bytes are
                                // copied into the Drive contents.
                                IOUtils.copy(mediaContent.getInputStream(), co.getOutputStream(), true);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fileResult = folder.createFile(mGoogleApiClient, changeSet, co).await();
                            DriveFile newFile = fileResult.getDriveFile();
                            Metadata metadata = newFile.getMetadata(mGoogleApiClient).await().getMetadata();
                            String title = metadata.getTitle();
                            showToast("Photo uploaded: " + title);

                        } else {

                            DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, picFile);
                            MetadataChangeSet md = new MetadataChangeSet.Builder().setTitle(description).build();
                            file.updateMetadata(mGoogleApiClient, md).await();
                            showToast("Photo renamed to: " + description);

                        }
                        File fileFrom = new File(fUri.getPath());
                        // Every "sync_" in the full path is removed, so the renamed file is no
                        // longer picked up by syncUnsent.
                        File fileTo = new File(fUri.getPath().replace("sync_", ""));
                        fileFrom.renameTo(fileTo);
                        // Both paths are scanned so the media store drops the old name and indexes
                        // the new one.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileFrom)));
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileTo)));

                    }
                }
            });
            // As in syncUnsent, no upload thread starts while driveEnabled is false.
            if (driveEnabled) {
                t.start();
            }
        }

    }


}
