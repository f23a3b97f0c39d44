/*
 * Base activity for a phone front end that enforces a kiosk-like session. Lifecycle callbacks
 * broadcast whether the app is in the foreground, track device rotation and restart a two-minute
 * inactivity timer that returns to the start screen. The menu and back keys route through an
 * optional password screen. Losing window focus starts a repeating reflective status-bar collapse.
 * Static helpers read files, resize or release view trees and toggle audio, Bluetooth and Wi-Fi.
 * Private helpers register a sensor session with a server and start the external measurement
 * services.
 */
package me.fenvoza.simplephone.generic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import me.fenvoza.library.communication.AsyncSslCall;
import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.MyApplication;
import me.fenvoza.library.gui.SetTheme;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import si.torvenia.library.mobilisuperlibrary.R;
import si.torvenia.senseview.library.SenseViewServiceAndroid;

/**
 * Subclasses inherit the timer, orientation tracking, key handling and toast receiver. Most shared
 * state lives in instance fields that onResume and onPause flip, or in static fields that outlive
 * a single activity.
 */
@TargetApi(11)
public class SimplePhoneActivity extends Activity{
	/**
	 * Fallback base URL when the "sensordataserver" preference is absent; "android/register.php"
	 * is appended when registering a session.
	 */
	public String sensordataServer = "https://s1.sensordata.example/";
	public String rabbitServer;
	// these two used for allowing orientation changed event only once
	private int previousOrientation = 0;
	private int currentOrientation = 0;
	/**
	 * True while the device stays in the orientation it last rotated into; onPause and
	 * onConfigurationChanged clear it.
	 */
	protected boolean orientationChanged = false;
	public long lastInteractionTime = 0;
	/**
	 * Set by finish, startActivity and startActivityForResult and cleared in onResume, so after a
	 * pause it shows whether the app itself caused the navigation.
	 */
	protected boolean navigatingThroughApp = false;
	/**
	 * Last value passed to onWindowFocusChanged; the status-bar collapse loop runs only while this
	 * is false.
	 */
	boolean currentFocus;
	boolean isPaused;
	Handler collapseNotificationHandler;

	private boolean analytics = true;

	/**
	 * Relative until onCreate prefixes it with the external storage path.
	 */
	public String xmlLocation = "/testExport/";
	public String unlockedXML = "";
	public long unlockXMLTime = -1;

	/**
	 * These static managers are never assigned in this class; enableAdvancedSetup and
	 * setSettingsBackToPrevious skip their work while they are null.
	 */
	public static WifiManager wifiManager;
	public static AudioManager audioManager;
	public static BluetoothAdapter mBluetoothAdapter;

	private static final String TAG = "SimplePhoneActivity";
	private CustomToastReceiver toastReceiver;
	private static final int CANCEL_MONITORING_TIME = 30000;
	private static final int THRESHOLD = 30;
	private Handler cancelMonitoringHandler = new Handler();
	private Runnable cancelMonitoringRunnable;
	private MessageAPI editSettingsAPI;

	/**
	 * Shows the text extra of each received broadcast as a custom toast. The weak reference keeps
	 * a registered receiver from holding the activity alive.
	 */
	public class CustomToastReceiver extends BroadcastReceiver {
		private WeakReference<SimplePhoneActivity> ref;

		public CustomToastReceiver(SimplePhoneActivity act) {
			ref = new WeakReference<SimplePhoneActivity>(act);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields null, which is passed straight to setText.
			String txt = intent.getStringExtra("me.fenvoza.simplephone.library.toastTextExtra");
			ref.get().createCustomToast(txt, Toast.LENGTH_SHORT);

		}
	}

	/* SharedPreferences */
	private static SharedPreferences default_preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		default_preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		File extStore = Environment.getExternalStorageDirectory();
		xmlLocation = extStore.getAbsolutePath() + xmlLocation;

		// Analytics stay on unless the user turned the preference off; the flag gates the tracker
		// and the start report.
		analytics = default_preferences
				.getBoolean(
						"me.fenvoza.simplephonelibrary.allow_google_analytics",
						true);

		if (analytics) {
			// Get tracker. - enabling Google Analytics
			((MyApplication) getApplication())
					.getTracker(MyApplication.TrackerName.APP_TRACKER);
		}
		SetTheme.getAllAttrs(getResources(), getPackageName());


		// Created here but enabled only between onResume and onPause. The listener maps raw angles
		// to portrait or landscape and sets orientationChanged once per rotation.
		orientationListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_UI)
		{
			@Override
			public void onOrientationChanged(int orientation) {
				// Angles outside both bands keep the last orientation, for example 45 degrees or
				// the listener's unknown value of -1 when the phone lies flat.
				int oldOrientation = currentOrientation;
				if (isLandscape(orientation)) {
					currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
				} else if (isPortrait(orientation)) {
					currentOrientation = Configuration.ORIENTATION_PORTRAIT;
				}
				// Example: from portrait, 90 degrees gives landscape, so the flag becomes true and
				// previousOrientation becomes landscape. The zero check skips the undefined
				// starting value.
				if (oldOrientation != currentOrientation && oldOrientation != 0) {
					if (!orientationChanged) {
						orientationChanged = true;
						previousOrientation = currentOrientation;
					}
				}

				// Rotating back to portrait clears the flag. The next rotation into landscape sets
				// it again, so each rotation fires at most once.
				if (previousOrientation != currentOrientation) {
					if (orientationChanged) {
						orientationChanged = false;
					}
				}

			}
		};

		// Seeds the tracker from the current configuration, so the first sensor reading is
		// compared against a real orientation and not 0.
		currentOrientation = getResources().getConfiguration().orientation;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}


	@Override
	protected void onStart() {
		super.onStart();
		if (analytics) {
			com.google.android.gms.analytics.GoogleAnalytics.getInstance(this)
					.reportActivityStart(this);
		}
	}

	@Override
	protected void onResume() {
		// Cleared before anything else so this resume starts a fresh navigation cycle.
		navigatingThroughApp = false;
		super.onResume();

		SimpleUtil.prefsSoundEffect(this, default_preferences.getBoolean(
				"me.fenvoza.simplephonesoundontouch_on_off", true));
		SimpleUtil.prefsVibrateEffect(this, default_preferences.getBoolean(
				"me.fenvoza.simplephonevibrateontouch_on_off", true));
		
		// Tells listeners that the app is in the foreground; onPause sends the matching false
		// broadcast.
		broadcastStillInApp(getApplicationContext());


		orientationListener.enable();


		// The inactivity timer runs only in packages with this prefix and never in a subclass
		// whose simple name is Launcher2. The same test appears in onUserInteraction and onStop.
		if (getPackageName().startsWith("me.fenvoza.simplephone")
				&& !this.getClass().getSimpleName().equals("Launcher2")) {
			resetDisconnectTimer();
		}

		// Mode value 1 applies the advanced setup; the default -1 and any other value skip it.
		if (default_preferences.getInt("toggle_application_mode", -1) == 1) {
			enableAdvancedSetup();
		}

		isPaused = false;
		
		// A new receiver is registered on every resume and unregistered in onPause, so the toast
		// broadcast is handled only while the activity is in the foreground.
		toastReceiver = new CustomToastReceiver(this);
		registerReceiver(toastReceiver, new IntentFilter("me.fenvoza.simplephone.library.createCustomToastBroadcast"));

	}

	/**
	 * Builds the stop-services runnable at most once and reuses it on later calls. The runnable
	 * broadcasts the command that stops all measurement services.
	 */
	private void setupCancelMonitoringRunnable() {
		if (cancelMonitoringRunnable == null) {
			cancelMonitoringRunnable = new Runnable() {
				public void run() {
					Intent intent = new Intent(
							"si.torvenia.senseview.ConnectServiceCommand");
					intent.putExtra(
							"si.torvenia.senseview.ConnectServiceCommandType",
							"si.torvenia.senseview.CommandStopServices");
					Log.i(TAG, "stopping all SenseView services!!!!!!!!");
					getApplicationContext().sendBroadcast(intent);
				}
			};
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister failures are only logged, so the rest of onPause still runs.
		if (toastReceiver != null) {
			try {
				unregisterReceiver(toastReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (editSettingsAPI != null) {
			try {
				editSettingsAPI.unregister();
				editSettingsAPI = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		broadcastOutOfApp(getApplicationContext());

		// Clearing the flag and disabling the listener stops rotation tracking while the activity
		// is not visible.
		orientationChanged = false;
		orientationListener.disable();
		// Stops any running status-bar collapse chain at its next check.
		isPaused = true;
	}

	public void finish() {
		navigatingThroughApp = true;
		super.finish();
	}

	/**
	 * Reads line by line in the platform default charset and ends every line with \n, so "a\r\nb"
	 * becomes "a\nb\n". Closing the reader also closes the stream.
	 */
	public static String convertStreamToString(java.io.InputStream is)
			throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Reads a whole file as text through convertStreamToString; any I/O error propagates to the
	 * caller.
	 */
	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}

	/**
	 * Two minutes, 120000 ms. The value is public and mutable; the disconnect callback resets it
	 * after each timeout.
	 */
	public static long DISCONNECT_TIMEOUT = 1000 * 60 * 2;
	
	/**
	 * Returns the stored session id, or -1 when none is stored. With no session, Rabbit enabled
	 * and both credentials present, it registers synchronously with the server before starting the
	 * services.
	 */
	private long startMeasurementsForItaly(String[] sensors) {
		long session = default_preferences.getInt(getString(R.string.preference_key_sensordata_session_id), -1);
		boolean useRabbit=false;
		useRabbit = default_preferences.getBoolean(getString(R.string.preference_key_use_rabbit), false);
		Log.i(TAG, "sarting measuring");
		if(session==-1){
			String uname = default_preferences.getString("me.fenvoza.simplephone.library.rabbit.username", null) ;
				String pass = default_preferences.getString("me.fenvoza.simplephone.library.rabbit.password", null);
			if(useRabbit && !(pass==null || uname==null))
				{
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("username", uname));
					nameValuePairs.add(new BasicNameValuePair("password", pass));
					nameValuePairs.add(new BasicNameValuePair("database", "sensordata"));
					AsyncSslCall checkCredentials = new AsyncSslCall("<TRUSTSTORE_PASSWORD>","iotool_io.crt","iotool_ioTrustStorePKCS12" , default_preferences.getString("sensordataserver", sensordataServer)+"android/register.php", nameValuePairs, getApplicationContext());
					try {
						// get() blocks until the call finishes. Only interruption and execution
						// failures are caught and logged; the services are still started
						// afterwards.
						String serverAnswer = (String) checkCredentials.execute().get();
						if(serverAnswer!= null && serverAnswer.startsWith("success")){
							// Takes the id after the first colon; "success:42" stores 42.
							int session_id = Integer.parseInt(serverAnswer.split(":")[1]);
							SharedPreferences.Editor edit = default_preferences.edit();
							edit.putInt(getString(R.string.preference_key_sensordata_session_id), session_id);
							edit.commit();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					
				}
		}
		// The local session was read before registration and is not reloaded, so a newly stored id
		// reaches the services only on a later call.
		startSensViewServicesForSensors(sensors, session);
		
		return session;
	}
	
	/**
	 * Groups sensor names by one of five suffixes and prefixes each with the data namespace. For
	 * every non-empty group it starts that device's explicit service, passing the stored MAC
	 * address and one true extra per sensor. Unmatched names are only logged.
	 */
	private void startSensViewServicesForSensors(String[] sensors, long session){
			LinkedList<String> mghSensors = new LinkedList<String>();
			LinkedList<String> mytSensors = new LinkedList<String>();
			LinkedList<String> bh3Sensors = new LinkedList<String>();
			LinkedList<String> persSensors = new LinkedList<String>();
			LinkedList<String> andSensors = new LinkedList<String>();

			for (String sensor : sensors) {
				Log.i(TAG, "adding sensor:" + sensor);
				if (sensor.endsWith("@MyGlucoHealth")) {
					Log.i(TAG, "adding MGH sensor:" + sensor);
					mghSensors.add("si.torvenia.senseview.Data" + sensor);
				} else if (sensor.endsWith("@MytechBloodPressure")) {
					Log.i(TAG, "adding MYT sensor:" + sensor);
					mytSensors.add("si.torvenia.senseview.Data" + sensor);
				} else if (sensor.endsWith("@ZephyrBioHarness")) {
					Log.i(TAG, "adding ZEP sensor:" + sensor);
					bh3Sensors.add("si.torvenia.senseview.Data" + sensor);
				} else if (sensor.endsWith("@ActivePERS")) {
					Log.i(TAG, "adding BCN sensor:" + sensor);
					persSensors.add("si.torvenia.senseview.Data" + sensor);
				} else if (sensor.endsWith("@Android")) {
					Log.i(TAG, "adding AND sensor:" + sensor);
					andSensors.add("si.torvenia.senseview.Data" + sensor);
				}else{
					Log.i(TAG, "misfit sensor:" + sensor);
				}
			}
			String mghMac = default_preferences.getString("me.fenvoza.simplephone.library.sensors.glucose_mac", "00:00:00:00:00:00");
			String mytMac = default_preferences.getString("me.fenvoza.simplephone.library.sensors.mytech_mac", "00:00:00:00:00:00");
			String bh3Mac = default_preferences.getString("me.fenvoza.simplephone.library.sensors.bh3_mac", "00:00:00:00:00:00");
			String persMac = default_preferences.getString("me.fenvoza.simplephone.library.sensors.peers_mac", "00:00:00:00:00:00");

			// Each service gets database output on, text output off and the same file directory.
			if(mghSensors != null && !mghSensors.isEmpty()){
				Intent i = new Intent();
				i.setClassName("si.torvenia.senseview.servicemyglucohealth",
				"si.torvenia.senseview.servicemyglucohealth.SenseViewServiceMyGlucoHealth");
				i.putExtra("si.torvenia.senseview.MACAddressExtra",
				mghMac);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB",
				true);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT",
				false);
				i.putExtra("si.torvenia.senseview.FileDirExtra",
						"BrineTra");

				for(String sensor: mghSensors){
				i.putExtra(sensor, true);
				}

				startService(i);

			}

			if(mytSensors != null && !mytSensors.isEmpty()){
				Intent i= new Intent();
				i.setClassName("si.torvenia.senseview.servicemytech",
				"si.torvenia.senseview.servicemytech.SenseViewServiceMytech");
				i.putExtra("si.torvenia.senseview.MACAddressExtra",
				mytMac);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB",
				true);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT",
				false);
				i.putExtra("si.torvenia.senseview.FileDirExtra",
						"BrineTra");

				for(String sensor: mytSensors){
				i.putExtra(sensor, true);
				}

				startService(i);

			}

			if(bh3Sensors != null && !bh3Sensors.isEmpty()){
				Intent i= new Intent();
				i.setClassName("si.torvenia.senseview.servicezephyr",
				"si.torvenia.senseview.servicezephyr.SenseViewServiceZephyrBioHarness");

				Log.w("SimplePhoneActivity", "bh3 mac:"+bh3Mac);
				i.putExtra("si.torvenia.senseview.MACAddressExtra",
				bh3Mac);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB",
				true);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT",
				false);
				i.putExtra("si.torvenia.senseview.FileDirExtra",
						"BrineTra");

				for(String sensor: bh3Sensors){
				i.putExtra(sensor, true);
				}

				Log.v(TAG, "starting bh3 service");
				startService(i);

			}

			if(persSensors != null && !persSensors.isEmpty()){
				Intent i = new Intent();
				i.setClassName("si.torvenia.senseview.serviceblebeacons",
				"si.torvenia.senseview.serviceblebeacons.SenseViewServiceBLEBeacons");

				// The beacon service reads its address from a different extra key than the other
				// device services.
				i.putExtra("si.torvenia.senseview.MACAddressExtraAPR",
				persMac);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB",
				true);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT",
				false);
				i.putExtra("si.torvenia.senseview.FileDirExtra",
						"BrineTra");

				for(String sensor: persSensors){
				i.putExtra(sensor, true);
				}

				startService(i);

			}

			// The Android service gets fixed microphone settings as strings and placeholder Wi-Fi
			// and Bluetooth addresses.
			if(andSensors != null && !andSensors.isEmpty()){
				Log.v(TAG, "starting android service");
				Intent i = new Intent(this,
				SenseViewServiceAndroid.class);
				i.putExtra("si.torvenia.senseview.WifiMac",
				"00:00:00:00:00:00");
				i.putExtra("si.torvenia.senseview.BTMac",
				"00:00:00:00:00:00");
				i.putExtra("si.torvenia.senseview.MicThreshold",
				"5");
				i.putExtra("si.torvenia.senseview.MicInactivity",
				"30");
				i.putExtra("si.torvenia.senseview.MicAudioCodec",
				"0");
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB",
				true);
				i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT",
				false);
				i.putExtra("si.torvenia.senseview.FileDirExtra",
						"BrineTra");
				for(String sensor: andSensors){
				i.putExtra(sensor, true);
				}
				startService(i);
			}

			// The data-transfer service always starts, even with no matching sensors. It receives
			// the full original array, the session id, a send interval of 10 and the device's own
			// Bluetooth address.
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicedatatransfer",
			"si.torvenia.senseview.servicedatatransfer.SenseViewServiceSendData");
			intent.putExtra("si.torvenia.senseview.FileDirExtra",
					"BrineTra");
			intent.putExtra("si.torvenia.senseview.MACAddressExtra",
					BluetoothAdapter.getDefaultAdapter().getAddress());
			intent.putExtra("si.torvenia.senseview.SendListExtra", sensors);
			intent.putExtra("si.torvenia.senseview.DatabaseExtra", "sensordata");
			intent.putExtra("si.torvenia.senseview.SessionExtra", session);
			intent.putExtra("si.torvenia.senseview.SendIntervalExtra",
			10);
			intent.putExtra("si.torvenia.senseview.ZephyrMac", bh3Mac);
			intent.putExtra("si.torvenia.senseview.MytechMac", mytMac);
			intent.putExtra("ServerUrl", "https://s1.sensordata.example/android/");
			intent.putExtra("si.torvenia.senseview.SSLPass", "<SSL_PASSWORD>");
			intent.putExtra("si.torvenia.senseview.UseSSL",
			true);
			startService(intent);
		}


	/**
	 * Marks the launch as in-app navigation before handing off.
	 */
	@Override
	public void startActivity(Intent intent) {
		navigatingThroughApp = true;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		navigatingThroughApp = true;
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Only the menu request code from openMenu is handled. One result code stops all measurement
	 * services, passes the same code back to the caller and finishes; another only finishes; any
	 * other code leaves the activity open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 268435456:
			if (resultCode == 16777217) {
				setResult(16777217);
				Log.w("SimplePhoneActivity", "Stopping senseView services");
				Intent intent = new Intent(
						"si.torvenia.senseview.ConnectServiceCommand");
				intent.putExtra(
						"si.torvenia.senseview.ConnectServiceCommandType",
						"si.torvenia.senseview.CommandStopServices");
				sendBroadcast(intent);
				finish();
			} else if (resultCode == 85145) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	// Does the majority of "the heavy lifting" for device orientation.
	private OrientationEventListener orientationListener;

	/**
	 * Landscape covers 60 to 120 and 240 to 300 degrees; the gaps between bands act as hysteresis.
	 */
	private boolean isLandscape(int orientation) {
		return (orientation >= 60 && orientation <= 120)
				|| (orientation >= 240 && orientation <= 300);
	}

	/**
	 * Portrait covers 330 to 360 and 0 to 30 degrees, with 0 and 360 both counted.
	 */
	private boolean isPortrait(int orientation) {
		return (orientation >= 330 && orientation <= 360)
				|| (orientation >= 0 && orientation <= 30);
	}

	// Notifies other components that the application is still in the foreground
	public static void broadcastStillInApp(Context c) {
		Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		i.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true);
		c.sendBroadcast(i);
	}

	// Notifies other components that the application has stopped
	public static void broadcastOutOfApp(Context c) {
		Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		i.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false);
		c.sendBroadcast(i);
	}

	/**
	 * Inflates the shared toast layout with 30 sp text centred vertically. If the current content
	 * has no view with the root id, findViewById returns null and the layout is inflated
	 * unattached.
	 */
	public void createCustomToast(CharSequence text, int duration) {
		float medium = 30;

		LayoutInflater inflater = getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.simple_phone_toast,
				(ViewGroup) findViewById(R.id.simple_phone_toast_root));

		TextView textView = (TextView) layout1
				.findViewById(R.id.simple_phone_toast_text);
		textView.setTextSize(medium);

		textView.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

		toast.setDuration(duration);
		toast.setView(layout1);

		toast.show();
	}

	/**
	 * Same as the CharSequence overload but takes a string resource id and keeps the toast's
	 * default gravity.
	 */
	public void createCustomToast(int text, int duration) {
		LayoutInflater inflater = getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.simple_phone_toast,
				(ViewGroup) findViewById(R.id.simple_phone_toast_root));

		TextView textView = (TextView) layout1
				.findViewById(R.id.simple_phone_toast_text);
		textView.setTextSize(30);

		textView.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout1);

		toast.show();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Clears the flag so a rotation handled as a configuration change does not leave it set.
		orientationChanged = false;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so the system does not change the volume. The menu key goes
		// through the password check.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_MENU:
			return openMenuSecure();

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With password protection on, it only launches the package's password input screen in
	 * input-only mode; otherwise it opens the menu. It always returns true, so the key counts as
	 * handled.
	 */
	private boolean openMenuSecure() {
		if(default_preferences.getBoolean("password_protection_on_off", false)){
			Intent i = new Intent(getApplicationContext().getPackageName() + ".PasswordInputActivity");
			i.putExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", true);
			startActivity(i);
		}
		else openMenu();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * The request code must match the case in onActivityResult for the menu's result to be acted
	 * on.
	 */
	private void openMenu(){
		startActivityForResult(new Intent(getApplicationContext().getPackageName()
				+ ".Menu"),
				268435456);
	}

	/* auto disconnect */
	private Handler disconnectHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return true;
		}
	});


	private Runnable disconnectCallback = new Runnable() {
		@Override
		public void run() {

			// Restores the default so a changed timeout applies to one countdown only.
			DISCONNECT_TIMEOUT = 1000 * 60 * 2;
			goHomeMethod();
		}
	};

	/**
	 * Removing first keeps a single pending timeout, so each user interaction restarts the full
	 * two minutes.
	 */
	public void resetDisconnectTimer() {
		disconnectHandler.removeCallbacks(disconnectCallback);
		disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
	}

	public void stopDisconnectTimer() {
		disconnectHandler.removeCallbacks(disconnectCallback);
	}

	@Override
	public void onUserInteraction() {

		if (getPackageName().startsWith("me.fenvoza.simplephone")
				&& !this.getClass().getSimpleName().equals("Launcher2")) {
			resetDisconnectTimer();
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		if (getPackageName().startsWith("me.fenvoza.simplephone")
				&& !this.getClass().getSimpleName().equals("Launcher2")) {
			stopDisconnectTimer();
		}
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Finishes this activity, then launches the package's START action with clear-task flags,
	 * leaving that screen as the only one in the task.
	 */
	public void goHomeMethod() {

		finish();
		Intent i = new Intent(getApplicationContext().getPackageName()
				+ ".START");
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);

	}

	/* end auto disconnect */

	/* free memory from bitmaps */
	public static void unbindDrawables(View view) {
		// Walks the tree depth first. It detaches each background's callback before removing the
		// children, so drawables stop referencing their views.
		if (view != null) {

			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				// Some containers, such as adapter views, throw on removeAllViews; the exception
				// is logged and the walk continues.
				try {
					((ViewGroup) view).removeAllViews();
				} catch (java.lang.UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static void adjustTextSizes(View v) {

		adjustTextSizes(v, R.id.textsizes_exclude);
	}

	/**
	 * Recursively sets every TextView, including subclasses like buttons, to 30 dp when the
	 * big-font preference is on and 22 dp otherwise. A view with a non-null tag under exclusionKey
	 * is left unchanged.
	 */
	public static void adjustTextSizes(View v, int exclusionKey) {

		if (v != null) {
			if (v instanceof TextView && v.getTag(exclusionKey) == null) {
				if(default_preferences==null)
					default_preferences = PreferenceManager
						.getDefaultSharedPreferences(v.getContext());
				// When the preference is unset, the default comes from a boolean resource.
				if (default_preferences.getBoolean("use_big_small_font",
						 v.getContext().getResources().getBoolean(R.bool.preference_default_use_big_small_font))) {
					((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							30);
				} else {
					((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							22);
				}

			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					adjustTextSizes(((ViewGroup) v).getChildAt(i), exclusionKey);
				}
			}
		}
	}

	public void enableAdvancedSetup() {

		// The preference defaults to true, so the setup runs unless it was turned off.
		if (default_preferences.getBoolean("incar_advanced_setup_on_off",
				true)) {

			// Audio, Bluetooth and Wi-Fi change only when all three managers are set: music volume
			// goes to maximum, Bluetooth is switched on and Wi-Fi is switched off.
			if ((audioManager != null) && (mBluetoothAdapter != null)
					&& (wifiManager != null)) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						0);

				if ((mBluetoothAdapter != null)
						&& !mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}

				if ((wifiManager != null) && wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(false);
				}

			}

			// Keep-screen-on is applied whenever the preference is on, even if the managers are
			// null.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Restores values stored in preferences: music volume defaults to 0 and Bluetooth follows
	 * "btEnabled". Wi-Fi is only switched back on, never off.
	 */
	public void setSettingsBackToPrevious() {

		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					default_preferences.getInt("volume", 0), 0);
		}
		if (mBluetoothAdapter != null) {
			if (default_preferences.getBoolean("btEnabled", false)) {
				mBluetoothAdapter.enable();
			} else
				mBluetoothAdapter.disable();
		}
		if ((wifiManager != null)
				&& default_preferences.getBoolean("wifiEnabled", false)) {
			wifiManager.setWifiEnabled(default_preferences.getBoolean(
					"wifiEnabled", false));
		}

	}

	@Override
	public void onBackPressed() {
		Log.d("SimplePhone", "onBackPressed SimplePhoneActivity");
		// Back never reaches the default handling, so it does not close the activity; it always
		// goes through the menu path.
		openMenuSecure();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		currentFocus = hasFocus;
		if (!hasFocus) {
			// Losing focus starts the collapse loop; regaining focus lets it stop at its next
			// check.
			collapseNow();
		}
	}


	// Keeps collapsing the status bar (via reflection) while the activity is visible but unfocused
	@SuppressWarnings("rawtypes")
	public void collapseNow() {
		if (collapseNotificationHandler == null) {
			collapseNotificationHandler = new Handler();
		}

		if (!currentFocus  && !isPaused) {

			// First attempt after 300 ms. Each run then reposts itself every 100 ms while the
			// window is unfocused and not paused.
			collapseNotificationHandler.postDelayed(new Runnable() {
				@SuppressWarnings("unchecked")
				public void run() {
					Object statusBarService = getSystemService("statusbar");
					Class<?> statusbarManager = null;
					try {
						statusbarManager = Class.forName("android.app.StatusBarManager");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					Method collapseStatusBar = null;

					try {
						// SDK levels above 16 use collapsePanels; older levels use collapse.
						if (Build.VERSION.SDK_INT > 16) {
							collapseStatusBar = statusbarManager.getMethod("collapsePanels");
						} else {
							collapseStatusBar = statusbarManager.getMethod("collapse");
						}

					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						// If neither method exists, the chain stops without rescheduling.
						return;
					}
					collapseStatusBar.setAccessible(true);
					try {
						collapseStatusBar.invoke(statusBarService);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

					if (!currentFocus  && !isPaused) {
						collapseNotificationHandler.postDelayed(this, 100);
					}
				}
			}, 300);

		}
	}
}
