/*
 * Shows a full-screen overlay call screen above other apps and the lock screen, and switches
 * between earpiece and speakerphone by the proximity sensor during a call. Start commands add the
 * overlay once, register a local receiver for later updates, set the buttons and number, then run
 * a background contact lookup that fills in the name and photo. With the carers-only setting, a
 * ringing call from a number that SimpleUtil.isCarer rejects is ended instead of shown. onDestroy
 * unregisters the receiver and sensor, removes the overlay and cancels the lookup.
 */
package me.fenvoza.simplephone.customcallscreen.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.customcallscreen.view.CallScreenView;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class CustomCallScreenService extends Service {
	/**
	 * The action and extras are shared with CustomPhoneStateListener. When either button flag is
	 * absent, the reading side treats it as true.
	 */
	public final static String PHONE_STATE_CHANGE_ACTION = "CustomCallScreenService.action.PHONE_STATE_CHANGE_ACTION";
	public final static String SHOW_ANSWER_BUTTON_EXTRA = "show_answer_button_extra";
	public final static String SHOW_DISMISS_BUTTON_EXTRA = "show_dismiss_button_extra";
	public final static String PHONE_NUMBER_EXTRA = "phone_number_extra";
	private AudioManager audioManager;
	private SensorManager sensorManager;
	/**
	 * Acts only while the audio mode is MODE_IN_CALL. A reading of 0 (something close to the
	 * sensor) routes audio to the earpiece. Any other reading turns speakerphone on at maximum
	 * voice-call volume, unless the speakerphone preference (default true) is off; in that case
	 * routing is left unchanged.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && audioManager.getMode() == AudioManager.MODE_IN_CALL) {
				if (event.values[0] == 0) {
					audioManager.setSpeakerphoneOn(false);
				} else {
					boolean useSpeakerphone = PreferenceManager.getDefaultSharedPreferences(CustomCallScreenService.this).getBoolean(getString(R.string.preference_key_settings_speakerphone), true);

					if (useSpeakerphone) {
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
	private CallScreenView callScreenView;
	private BroadcastReceiver callStateChangeReceiver;
	/**
	 * Lets onDestroy unregister only a receiver that was actually registered.
	 */
	private boolean callStateChangeReceiverRegistered;
	private LoadContactTask loadContactTask;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Handles the off-hook broadcast. It updates the buttons and number on the existing
		// overlay and restarts the contact lookup, and does nothing when no overlay has been added
		// yet.
		callStateChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (callScreenView != null) {
					callScreenView.setAnswerButtonShown(intent.getBooleanExtra(SHOW_ANSWER_BUTTON_EXTRA, true));
					callScreenView.setDismissButtonShown(intent.getBooleanExtra(SHOW_DISMISS_BUTTON_EXTRA, true));

					String phoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);

					callScreenView.setPhoneNumber(phoneNumber);
					loadContactAsync(phoneNumber);
				}
			}
		};

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// The listener is registered only on devices that report a proximity sensor.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
			sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// From API 23 on, the overlay needs the draw-over-apps permission. Without it the command
		// is ignored, but the service keeps running.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))) {
			boolean usingCustomCallScreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_key_settings_call_screen), getResources().getBoolean(R.bool.preference_default_call_screen));

			// A null intent arrives when the system recreates this sticky service; nothing is
			// shown then.
			if (usingCustomCallScreen && intent != null) {
				addCallScreenView();

				LocalBroadcastManager.getInstance(this).registerReceiver(callStateChangeReceiver, new IntentFilter(PHONE_STATE_CHANGE_ACTION));
				callStateChangeReceiverRegistered = true;

				callScreenView.setAnswerButtonShown(intent.getBooleanExtra(SHOW_ANSWER_BUTTON_EXTRA, true));
				callScreenView.setDismissButtonShown(intent.getBooleanExtra(SHOW_DISMISS_BUTTON_EXTRA, true));

				String phoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);

				boolean onlyCarers = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_key_settings_only_carers_calls), getResources().getBoolean(R.bool.preference_default_only_carers_calls));
				//if we're supposed to accept only carers calls - try to get the contact and if it's not a carer dismiss the ringing call automatically
				if (onlyCarers && intent.getBooleanExtra(SHOW_ANSWER_BUTTON_EXTRA, true) && !SimpleUtil.isCarer(this, phoneNumber)) {
					callScreenView.dismissCall();
				} else {
					callScreenView.setPhoneNumber(phoneNumber);
					loadContactAsync(phoneNumber);
				}

			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, and the
		// recreated service receives the null-intent case above.
		return START_STICKY;
	}

	/**
	 * Any earlier lookup is cancelled so that its result cannot overwrite the newer number's name.
	 * A cancelled AsyncTask calls onCancelled instead of onPostExecute.
	 */
	private void loadContactAsync(String phoneNumber) {
		if (loadContactTask != null) {
			loadContactTask.cancel(true);
		}

		loadContactTask = new LoadContactTask();
		loadContactTask.execute(phoneNumber);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (callStateChangeReceiverRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateChangeReceiver);
			callStateChangeReceiverRegistered = false;
		}
		sensorManager.unregisterListener(sensorListener);

		//clear
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The overlay is removed only if it was added, and the field is cleared so late lookup
		// results skip the view.
		if (callScreenView != null) {
			wm.removeView(callScreenView);
			callScreenView = null;
		}

		if (loadContactTask != null) {
			loadContactTask.cancel(true);
			loadContactTask = null;
		}
	}

	private void addCallScreenView() {
		// Adds the overlay at most once per service instance, and later start commands reuse it.
		if (callScreenView == null) {
			callScreenView = (CallScreenView) LayoutInflater.from(this).inflate(R.layout.caller_activity, null);

			// These flags show the window over the keyguard, turn the screen on and keep it on.
			// FLAG_NOT_FOCUSABLE leaves key input to the windows behind while touches on the view
			// still work.
			int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_FULLSCREEN |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT);
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.addView(callScreenView, params);
			callScreenView.bringToFront();

			if (callScreenView.getParent() != null) {
				callScreenView.getParent().requestLayout();
			}
		}
	}

	private class LoadContactTask extends AsyncTask<String, Void, Contact> {

		@Override
		protected Contact doInBackground(String... params) {
			Contact contact = null;
			try {
				contact = SimpleUtil.getContactFromNumber(CustomCallScreenService.this, params[0], true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return contact;
		}

		@Override
		protected void onPostExecute(Contact contact) {
			super.onPostExecute(contact);
			if (callScreenView != null) {
				if (contact != null) {
					callScreenView.setCallerName(contact.getName());

					if (!TextUtils.isEmpty(contact.getPicPath())) {
						callScreenView.setContactImage(contact.getPicPath());
					} else {
						if (contact.getContactID() != 0) {
							Uri imageUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactID()), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
							callScreenView.setContactImage(imageUri.toString());
						} else {
							callScreenView.setContactImagePlaceHolder();
						}
					}
				}
			}
		}
	}
}
