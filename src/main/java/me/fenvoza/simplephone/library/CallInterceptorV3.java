/*
 * When the custom call screen setting is on, this receiver collects system services, registers a
 * call-state listener and a proximity listener, and builds an image fetcher. The call-state
 * listener adds a full-screen overlay window when a call rings or goes off-hook. With the
 * carers-only setting on, it ends calls from anyone who is not a carer. It fills in the caller's
 * name and photo and removes the overlay when the call goes idle. The preference
 * "custom_called_ui_shown" and the static view and listener fields are shared across receiver
 * instances so that the overlay is added once and removed once.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.android.bitmapfun.util.BitmapLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class CallInterceptorV3 extends BroadcastReceiver {

    /**
     * Set in onReceive only when the custom call screen setting is on; the listeners and helpers
     * below rely on them being set.
     */
    private SharedPreferences defaultSharedPrefs;
    private Context context;
    private TelephonyManager telephonyManager;
    private TelecomManager telephonyService;
    private SensorManager sensorManager;
    private WindowManager windowManager;
    private AudioManager audioManager;

    private WindowManager.LayoutParams llPhoneRootParams;
    /**
     * Static so that an overlay added through one receiver instance can be found and removed by a
     * later instance; null while no overlay is on screen.
     */
    private static View llPhoneRoot;
    private static Display display;
    /**
     * Static so each onReceive can unregister the previous instance's proximity listener before
     * registering its own.
     */
    private static SensorEventListener activeSensorListener;
    /**
     * True after this code ends a call itself. The next off-hook state then skips showUI, and on
     * non-"compal" devices the next idle state skips removeOverlay; idle resets it to false.
     */
    private boolean forceKill = false;

    public static ImageFetc mImageFetcher;

    /**
     * On devices whose manufacturer is "compal", the idle state removes the overlay only while
     * this is true.
     */
    private boolean isCompalPhone = true;

    public static final String EXTRA_CALL_DIRECTION = "me.fenvoza.simplephone.library.CallInterceptor.EXTRA_CALL_DIRECTION";
    public static final int OUTGOING_CALL = 1;
    public static final int INCOMING_CALL = 2;

    /**
     * The caller text view also gets this listener, but its id matches neither branch, so tapping
     * it only gives haptic feedback.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (v.getId() == R.id.btn_caller_answer) {
                answerCall();
            } else if (v.getId() == R.id.btn_caller_dismiss) {

                try {
                    telephonyService.endCall();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Both flags are set for the next idle callback: on "compal" devices it still
                // removes the overlay, and on others forceKill stops removeOverlay.
                isCompalPhone = true;
                forceKill = true;
            }
        }
    };

    /**
     * Handles a single state change and then unregisters itself, so it reacts again only after
     * onReceive registers it anew.
     */
    private PhoneStateListener callListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.d("Phone state", " state: TelephonyManager.CALL_STATE_IDLE");

                if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).equals("compal")) {
                    if (isCompalPhone) {
                        removeOverlay();
                        isCompalPhone = false;
                    }
                } else {
                    if (!forceKill) {
                        removeOverlay();
                    }
                }
                // Whatever the branch above did, both flags go back to their defaults so the next
                // call starts fresh.
                isCompalPhone = true;
                forceKill = false;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.d("Phone state", " state: TelephonyManager.CALL_STATE_OFFHOOK");

                // The overlay is added here only if it is not already up and this code did not end
                // the call. The answer button then becomes an unclickable placeholder and dismiss
                // is hidden, because the call is already connected.
                boolean uiShown = defaultSharedPrefs.getBoolean("custom_called_ui_shown", false);

                if (!uiShown && !forceKill)
                    showUI();

                if (llPhoneRoot != null) {

                    Button btnAnswer = (Button) llPhoneRoot.findViewById(R.id.btn_caller_answer);
                    Button btnDismiss = (Button) llPhoneRoot.findViewById(R.id.btn_caller_dismiss);

                    btnAnswer.setBackgroundResource(R.drawable.btn_placeholder);
                    btnAnswer.setClickable(false);

                    btnDismiss.setVisibility(View.GONE);
                }

                // When the setting is unset, speaker is on at the maximum voice-call volume.
                if (defaultSharedPrefs.getBoolean(context.getString(R.string.preference_key_settings_speakerphone), true)) {
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                }

                // In the off-hook state, the name lookup below uses the number stored under this
                // key instead of the callback's argument; it stays null when the key is absent.
                incomingNumber = defaultSharedPrefs.getString("custom_caller_outgoing_phone_num", null);

            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                Log.d("Phone state", " state: TelephonyManager.CALL_STATE_RINGING");

                // A carer's call gets the overlay. Any other caller's call is ended, and forceKill
                // makes the following off-hook and idle handling skip the overlay.
                if (defaultSharedPrefs.getBoolean(context.getString(R.string.preference_key_settings_only_carers_calls), false)) {

                    if (SimpleUtil.isCarer(context, incomingNumber)) {
                        //open custom screen

                        boolean uiShown = defaultSharedPrefs.getBoolean("custom_called_ui_shown", false);

                        if (!uiShown)
                            showUI();

                    } else {

                        try {
                            telephonyService.endCall();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        forceKill = true;
                    }

                } else {
                    //open custom screen

                    boolean uiShown = defaultSharedPrefs.getBoolean("custom_called_ui_shown", false);

                    if (!uiShown)
                        showUI();
                }
            }

            // Runs only while the caller text is empty, so repeated callbacks do not repeat the
            // lookup. If the number is not a contact, the number itself is shown, for example
            // "+123" shows "+123".
            if (incomingNumber != null && !incomingNumber.equals("")) {

                if (llPhoneRoot != null) {

                    TextView tvNumber = (TextView) llPhoneRoot.findViewById(R.id.tv_caller_calling);

                    if (tvNumber.getText() == null || tvNumber.getText().equals("")) {

                        Contact c = SimpleUtil.getContact(context, incomingNumber, false);

                        String name = incomingNumber;

                        if (c != null) {
                            name = c.getName();
                        }

                        tvNumber.setText(name);

                        // When no contact matched, c is null and the exception is swallowed here,
                        // so no photo is set.
                        try {
                            long contactId = c.getContactID();
                            String path = c.getPicPath();

                            setImageinImageView(path, contactId);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
    };

    /**
     * Only registered for the proximity sensor in onReceive. It changes the speaker only while the
     * audio mode is MODE_IN_CALL.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                //proximity sensor

            }

            if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                // Exactly 0.0 counts as near and turns the speaker off. Any other reading counts
                // as far and turns the speaker back on at maximum voice-call volume if the
                // speakerphone setting (default true) allows it.
                if (event.values[0] == 0.0) {
                    //near

                    audioManager.setSpeakerphoneOn(false);
                } else {
                    //far

                    if (defaultSharedPrefs.getBoolean(context.getString(R.string.preference_key_settings_speakerphone), true)) {
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Does nothing unless the call screen setting is on; its default comes from a boolean
     * resource.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Must be set before getTelephonyService and before any listener fires, because both read
        // this.context.
        this.context = context;
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean usingCustomCaller = defaultSharedPrefs.getBoolean(context.getString(R.string.preference_key_settings_call_screen), context.getResources().getBoolean(R.bool.preference_default_call_screen));

        if (usingCustomCaller) {

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Must run before any answer or end-call request. If the lookup fails,
            // telephonyService stays null and those requests land in their catch blocks.
            getTelephonyService();

            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

            // Unregistering the previous static listener first keeps repeated broadcasts from
            // leaving several proximity listeners registered.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
                if (activeSensorListener != null) {
                    sensorManager.unregisterListener(activeSensorListener);
                }
                activeSensorListener = sensorListener;
                sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
            }

            // Kept static because setImageinImageView uses its width as the photo size.
            display = windowManager.getDefaultDisplay();
            int size = display.getWidth();
            mImageFetcher = new ImageFetc(context, size);
            mImageFetcher.setImageFadeIn(false);
        }
    }

    /**
     * Adds the overlay window, wires its views, and then records "custom_called_ui_shown" as true
     * so later callbacks and receiver instances do not add a second window.
     */
    private void showUI() {

        // System window of type TYPE_PRIORITY_PHONE (TYPE_APPLICATION_OVERLAY from Android O) so it
        // draws over the call screen. The fields set below override the constructor's size and format.
        llPhoneRootParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, 40, PixelFormat.TRANSPARENT);
        llPhoneRootParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        llPhoneRootParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        llPhoneRootParams.format = PixelFormat.TRANSLUCENT;
        llPhoneRootParams.gravity = Gravity.TOP;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; its size and placement come from llPhoneRootParams when it is
        // added to the window manager.
        llPhoneRoot = inflater.inflate(R.layout.caller_activity,
                null);

        windowManager.addView(llPhoneRoot, llPhoneRootParams);

        initUIElements();

        // commit writes the flag synchronously, so a state change that follows immediately already
        // sees it.
        defaultSharedPrefs.edit().putBoolean("custom_called_ui_shown", true).commit();
    }

    /**
     * Requires llPhoneRoot to be inflated. Sets click handlers, the green header with the call
     * icon and text, hides the header buttons, and applies the shared text sizing.
     */
    private void initUIElements() {

        ((TextView) llPhoneRoot.findViewById(R.id.tv_caller_calling)).setOnClickListener(clickListener);
        ((Button) llPhoneRoot.findViewById(R.id.btn_caller_answer)).setOnClickListener(clickListener);
        ((Button) llPhoneRoot.findViewById(R.id.btn_caller_dismiss)).setOnClickListener(clickListener);

        ((LinearLayout) llPhoneRoot.findViewById(R.id.header_root)).setBackgroundColor(context.getResources().getColor(R.color.sc_light_green));
        TextView tv = (TextView) llPhoneRoot.findViewById(R.id.header_textview);

        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.header_icon_call, 0, 0, 0);
        tv.setText(R.string.calling);

        ((LinearLayout) llPhoneRoot.findViewById(R.id.header_btns_root)).setVisibility(View.GONE);

        SimplePhoneActivity.adjustTextSizes(llPhoneRoot);
    }

    /**
     * Turns the speaker off and stops proximity handling before removing the window.
     */
    private void removeOverlay() {
        audioManager.setSpeakerphoneOn(false);

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
            if (activeSensorListener != null) {
                sensorManager.unregisterListener(activeSensorListener);
                activeSensorListener = null;
            }
        }

        // If removeView throws, the two lines after it are skipped, so llPhoneRoot stays set and
        // the shown flag stays true.
        try {
            if (llPhoneRoot != null)
                windowManager.removeView(llPhoneRoot);

            llPhoneRoot = null;

            defaultSharedPrefs.edit().putBoolean("custom_called_ui_shown", false).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires llPhoneRoot to be non-null and picPath to be non-null. A non-blank path to an
     * existing file wins over the contact photo. In either case, when a picture is found, the
     * caller text moves to the bottom centre in white with a blue shadow.
     */
    public void setImageinImageView(String picPath, long contactID) {
        ImageView img = (ImageView) llPhoneRoot.findViewById(R.id.contact_image);
        TextView tvNumber = (TextView) llPhoneRoot.findViewById(R.id.tv_caller_calling);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        File f = new File(picPath);
        if (!picPath.trim().equals("") && f.exists()) {
            tvNumber.setLayoutParams(lp);
            tvNumber.setTextColor(context.getResources().getColor(R.color.sc_white));
            tvNumber.setShadowLayer(7, 0, 0, context.getResources().getColor(R.color.sc_light_blue));

            img.setVisibility(View.VISIBLE);
            int size = display.getWidth();

            // The picture is cropped to a square as wide as the display; a 720 px wide display
            // gives a 720×720 bitmap.
            Bitmap b = ThumbnailUtils.extractThumbnail(BitmapLoader.loadBitmap(picPath, size, size), size, size);

            try {
                ExifInterface exif = new ExifInterface(picPath);

                //Get the orientation
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                //Create a new image
                Matrix matrix = new Matrix();

                //Determine the orientation
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                } else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    matrix.postRotate(0);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                }
                // The source rectangle 0,0,size,size matches the thumbnail's size. EXIF values not
                // listed above, such as flips, leave the matrix as identity.
                b = Bitmap.createBitmap(b, 0, 0, size, size, matrix, true);
                img.setImageBitmap(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (contactID != 0) {
            img.setVisibility(View.VISIBLE);

            // The stream is opened only to check that a display photo exists and is closed at
            // once. The image is then set from the photo URI whether or not the stream was null.
            InputStream photo = SimpleUtil.openDisplayPhoto(contactID, context);
            if (photo != null) {
                tvNumber.setLayoutParams(lp);
                tvNumber.setTextColor(context.getResources().getColor(R.color.sc_white));
                tvNumber.setShadowLayer(7, 0, 0, context.getResources().getColor(R.color.sc_light_blue));
                try {
                    photo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            img.setImageURI(getImagesURI(contactID));
        }
    }

    /**
     * Builds the contact's photo URI from Contacts.CONTENT_URI, the id and the photo directory; id
     * 42 gives …/contacts/42/photo.
     */
    Uri getImagesURI(long ID) {
        Uri num = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ID);
        return Uri.withAppendedPath(num, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    private void getTelephonyService() {

        try {
            // The hidden ITelephony no longer ends or answers calls, so TelecomManager does.
            telephonyService = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void answerCall() {
        final int callState = telephonyManager.getCallState();

        // Acts only while ringing. If the TelecomManager call throws, including when telephonyService is
        // null, a headset button press is simulated instead.
        if (callState == TelephonyManager.CALL_STATE_RINGING) {
            try {
                telephonyService.silenceRinger();
                telephonyService.acceptRingingCall();
            } catch (Exception e) {
                e.printStackTrace();

                answerPhoneHeadsethook();
            }
        }
    }

    /**
     * Down then up forms one press. Each ordered broadcast reaches only receivers that hold the
     * CALL_PRIVILEGED permission.
     */
    private void answerPhoneHeadsethook() {
        // Simulate a press of the headset button to pick up the call
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
    }
}
