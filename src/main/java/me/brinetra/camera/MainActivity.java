/*
 * A launcher that opens either the custom camera or the gallery, chosen by intent extras from the
 * calling app, and then acts on the result codes those screens return. Request codes tag what was
 * started, and the other constants here are result codes shared with GalleryActivity and the
 * camera screen. In the simple-phone flows, a taken or chosen picture's path is sent out as a
 * broadcast and this activity finishes. Otherwise, leaving the gallery by its photo button leads
 * back to the camera.
 */
package me.brinetra.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

/**
 * Main activity that starts the camera or the gallery.
 */
public class MainActivity extends Activity {
    /**
     * CAPTURE_IMAGE, CAPTURE_VIDEO, CAPTURE_IMAGE_INT and SHOW_GALLERY tag launches. Codes such as
     * EMPTY_GALLERY, WRITE_COMMENT and CLOSE_APP come back as results.
     */
    static final String TAG = "CAM";
    static final int CAPTURE_IMAGE_INT = 3123;
    static final int CAPTURE_IMAGE = 1230;
    static final int CAPTURE_VIDEO = 4123;
    static final int SHOW_GALLERY = 6123;
    static final int SHOW_GALLERY_AS_PREVIEW = 5123;
    static final int SWITCH_TO_IMAGE = 8123;
    static final int SWITCH_TO_VIDEO = 7123;
    static final int CLOSE_APP = 56632;
    static final int EMPTY_GALLERY = 52746;
    static final int REQUEST_AUTHORIZATION = 2123;
    static final int REQUEST_ACCOUNT_PICKER = 1123;
    static final int WRITE_COMMENT = 10123;
    static final int DO_NOTHING_JUST_START = 11123;
    static final int TAKE_PHOTO_TO_SENIORS_PHONE = 9696;
    static final int SEND_DATA_TO_SENIORS_PHONE = 12222;

    private static Uri fileUri;
    /**
     * When false, startCamera opens CameraActivity; when true, it uses the system camera intent
     * instead.
     */
    private static boolean internalCam = false;
    private static boolean shootVideo = false;
    public Timer timer = new Timer();
    public boolean driveEnabled = true;
    private boolean isTakenPicFromSimplePhone = false;
    private boolean isGetFromGalleryFromSimplePhone = false;
    /**
     * Blocks a second camera launch while one is open. It is cleared only when a CAPTURE_IMAGE
     * result arrives.
     */
    private boolean isCameraOn = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "on create");
        super.onCreate(savedInstanceState);

        Log.d(TAG, "getAccountNames");
        shootVideo = getIntent().getBooleanExtra("shootVideo", false);
        isTakenPicFromSimplePhone = getIntent().getBooleanExtra("takePicture", false);
        isGetFromGalleryFromSimplePhone = getIntent().getBooleanExtra("fromGallery", false);
        // fromGallery opens the gallery at its first item, since the name is empty. Otherwise the
        // camera opens, but only on a fresh start, so a recreated activity does not launch a
        // second camera.
        if (isGetFromGalleryFromSimplePhone) {
            startGallery(SHOW_GALLERY, "");
        } else {
            driveEnabled = false;
            if (savedInstanceState == null) {
                startCamera();
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Method that start camera.
     */
    public void startCamera() {
        if (!internalCam) {
            if (!isCameraOn) {
                Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                intent.putExtra("From_Simple_Phone", isTakenPicFromSimplePhone);
                if (shootVideo) {
                    startActivityForResult(intent, CAPTURE_VIDEO);
                } else {
                    startActivityForResult(intent, CAPTURE_IMAGE);
                }
                isCameraOn = true;
            }
        } else {
            // On the system-camera path the photo is written into Pictures as sync_IMG_ plus a
            // yyyyMMdd_HHmmss stamp and .jpg, and the result arrives under CAPTURE_IMAGE_INT.
            String mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            fileUri = Uri.fromFile(new File(mediaStorageDir + File.separator + "sync_IMG_" + timeStamp + ".jpg"));
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            cameraIntent.putExtra(MediaStore.EXTRA_FULL_SCREEN, true);
            cameraIntent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, false);
            startActivityForResult(cameraIntent, CAPTURE_IMAGE_INT);
        }
    }

    /**
     * Method that start gallery.
     *
     * @param name file to show first, empty for the first one
     */
    private void startGallery(int mode, String name) {
        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
        intent.putExtra("From_Simple_Phone", isGetFromGalleryFromSimplePhone);
        intent.putExtra("FILE_NAME", name);
        startActivityForResult(intent, mode);
        Log.i(TAG, "end startGallery");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"ACTIVITY RESULTS IN " + resultCode + " " + requestCode);

        if (requestCode == CAPTURE_IMAGE) {
            isCameraOn = false;
            // The camera returns the saved file's path under SHOW_GALLERY_AS_PREVIEW. Only the
            // simple-phone flow forwards it as a get.taken.picture broadcast and closes; otherwise
            // the path is just kept in fileUri.
            if (resultCode == SHOW_GALLERY_AS_PREVIEW) {
                fileUri = Uri.fromFile(new File(data.getStringExtra("FILE_NAME")));
                if (isTakenPicFromSimplePhone) {
                    Intent intent = new Intent();
                    intent.setAction("get.taken.picture");
                    intent.putExtra("picName", fileUri.getPath());
                    sendBroadcast(intent);
                    finish();
                }
            } else if (resultCode == CLOSE_APP) {
                Log.i(TAG, "Finish main activity ");
                // Callers from either simple-phone flow receive SEND_DATA_TO_SENIORS_PHONE as this
                // activity's result.
                if (isTakenPicFromSimplePhone || isGetFromGalleryFromSimplePhone) {
                    setResult(SEND_DATA_TO_SENIORS_PHONE);
                }
                timer.cancel();
                timer.purge();
                finish();
            }
        } else if (requestCode == SHOW_GALLERY) {
            // TAKE_PHOTO_TO_SENIORS_PHONE carries the gallery's current path,
            // DO_NOTHING_JUST_START reopens the camera, and EMPTY_GALLERY closes this activity
            // too. Any other gallery result, such as WRITE_COMMENT, leaves this activity open.
            if (resultCode == TAKE_PHOTO_TO_SENIORS_PHONE) {
                if (isGetFromGalleryFromSimplePhone) {
                    Intent intent = new Intent();
                    fileUri = Uri.fromFile(new File(data.getStringExtra("FILE_NAME")));
                    intent.setAction("get.picture.from.gallery");
                    intent.putExtra("picName", fileUri.getPath());
                    sendBroadcast(intent);
                    finish();
                }
            } else if (resultCode == DO_NOTHING_JUST_START) {
                startCamera();
            } else if (resultCode == EMPTY_GALLERY) {
                finish();
            }
        } else {
            // Every other request code, including CAPTURE_VIDEO and CAPTURE_IMAGE_INT, is logged
            // and ends the activity.
            Log.d(TAG, "ERROR unknown request code : " + requestCode);
            finish();
        }
    }

    /**
     * method to show a short toast, posted to the UI thread
     */
    public void showToast(final String toast) {
        // Posted through runOnUiThread so that it can be called from background threads.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroy MAIN ACTIVITY");
        // Stops the timer's thread so nothing scheduled on it runs after destruction.
        timer.cancel();
        timer.purge();
    }

}
