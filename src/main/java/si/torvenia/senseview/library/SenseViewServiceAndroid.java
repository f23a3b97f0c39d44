package si.torvenia.senseview.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Collects the phone's own sensors. Every "...@Android" id of ServiceConstants.Sensors that the
 * start intent switches on (boolean extra "si.torvenia.senseview.Data" + id) becomes a
 * SenseViewSensor, sampled at the interval of its SenseViewSensorProperties. The motion and
 * environment values come from the SensorManager. The others are the latest value of their source,
 * written by a Sampler at the id's interval: the GPS fixes of the LocationManager, the battery
 * broadcast, the cell signal, the Wi-Fi scan results for the network of extra
 * "si.torvenia.senseview.WifiMac", the Bluetooth discovery of the device of
 * "si.torvenia.senseview.BTMac", the microphone (MediaRecorder), and the calls and SMS that the
 * call log and the SMS store gain while collecting: each sample of a call id is the type of the
 * call since the sample before (0 none, 1 incoming, 2 outgoing, 3 missed, as its
 * SenseViewSensorProperties alerts name them), of an SMS id the number of messages since the
 * sample before. A ConnectServiceCommand of type
 * CommandStopServices or ConnectServiceCommandStopServiceAndroid stops the service.
 */
public class SenseViewServiceAndroid extends Service {

	private String TAG = "SenseViewServiceAndroid";
	private boolean serviceRunning = false;
	private ConnectServiceCommandReceiver connectReceiver;
	private SensorManager sensorManager;
	private File appDir;
	private boolean useDB = false;
	private boolean useBroadcast = true;

	/**
	 * Every enabled sensor, so onDestroy can close them all.
	 */
	private ArrayList<SenseViewSensor> sensors = new ArrayList<SenseViewSensor>();
	/**
	 * One listener per Android sensor type, each feeding the ids read from that type.
	 */
	private HashMap<Integer, TypeListener> listeners = new HashMap<Integer, TypeListener>();

	private static final double FEET_PER_METRE = 3.2808399, KM_PER_MILE = 1.609344;
	/** How often the microphone level is read, the interval of MicrophoneLevel. */
	private static final int MIC_INTERVAL = 100;
	/** The largest amplitude that MediaRecorder.getMaxAmplitude returns. */
	private static final double MAX_AMPLITUDE = 32767;

	private Handler handler = new Handler();
	/**
	 * The ids that no SensorManager sensor serves, and the latest value of each measurement, set
	 * by its source.
	 */
	private ArrayList<Sampler> samplers = new ArrayList<Sampler>();
	private HashMap<String, Double> values = new HashMap<String, Double>();
	private LocationManager locationManager;
	private Location lastLocation;
	private double distance; // in metres, since the service started
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	private String wifiMac, btMac;
	private int wifiInterval;
	private BluetoothAdapter bluetoothAdapter;
	private ArrayList<LogObserver> observers = new ArrayList<LogObserver>();
	private HashSet<String> events = new HashSet<String>(); // the call and SMS measurements
	private MediaRecorder recorder;
	private File recording; // the file being recorded, null while the recorder only meters the level
	private boolean micRecord;
	private int micThreshold, micInactivity, micCodec;
	private long loudTime;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands skip setup, so the receiver is registered and the sensors are
		// created only once.
		if (!serviceRunning) {
			Log.i(TAG, "service run");
			serviceRunning = true;
			MobiliDatabase.loadLibs(this);

			startForeground(R.string.foreground_service_id_and, buildNotification());

			connectReceiver = new ConnectServiceCommandReceiver(this);
			ServiceUtility.registerAppReceiver(this, connectReceiver, "si.torvenia.senseview.ConnectServiceCommand");

			useDB = intent.getBooleanExtra("si.torvenia.senseview.ConnectServiceSetupDB", false);
			useBroadcast = intent.getBooleanExtra("si.torvenia.senseview.ConnectServiceSetupBroadcast", true);
			appDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + intent.getStringExtra("si.torvenia.senseview.FileDirExtra"));
			if (!appDir.exists())
				appDir.mkdirs();

			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			setup(intent);
		}

		// The intent is delivered again on a restart, because setup reads it.
		return Service.START_REDELIVER_INTENT;
	}

	private Notification buildNotification() {
		CharSequence contentText = "Android sensors running...";
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(TAG, "SenseViewServiceAndroid", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, TAG);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(R.drawable.stat_android_sensors)
				.setContentTitle("SenseViewServiceAndroid")
				.setContentText(contentText)
				.setWhen(System.currentTimeMillis())
				.build();
	}

	private void setup(Intent intent) {
		String category = "@" + ServiceConstants.SENSOR_CATEGORY_ANDROID;
		for (int i = 0; i < ServiceConstants.Sensors.length; i++) {
			String id = ServiceConstants.Sensors[i][0];
			if (id.endsWith(category) && intent.getBooleanExtra("si.torvenia.senseview.Data" + id, false)) {
				int interval = new SenseViewSensorProperties(id, 0).interval;

				// Samples no closer than the broadcast interval are broadcast one by one, so each
				// shows as soon as it is taken.
				SenseViewSensor sensor = new SenseViewSensor();
				sensor.Setup(id, appDir, useDB, SenseViewSensor.dataTypePeriodic, interval, useBroadcast,
						interval >= SenseViewSensor.dataBroadcastInterval, this);
				sensor.enable();
				sensors.add(sensor);

				String measurement = id.substring(0, id.length() - category.length());
				int type = getSensorType(measurement);
				if (type != -1) {
					TypeListener listener = listeners.get(type);
					if (listener == null) {
						listener = new TypeListener();
						listeners.put(type, listener);
					}
					listener.add(measurement, sensor, interval);
				} else {
					samplers.add(new Sampler(measurement, sensor, interval));
				}
			}
		}

		// Each type is sampled as fast as the quickest of its ids needs. A type the phone lacks
		// has no default sensor, and registerListener then just returns false.
		for (Integer type : listeners.keySet()) {
			TypeListener listener = listeners.get(type);
			sensorManager.registerListener(listener, sensorManager.getDefaultSensor(type), listener.minInterval * 1000);
		}
		startSources(intent);
		for (Sampler sampler : samplers) {
			handler.postDelayed(sampler, sampler.interval);
		}
	}

	/**
	 * @return whether a Sampler's measurement starts with prefix
	 */
	private boolean samples(String prefix) {
		for (Sampler sampler : samplers) {
			if (sampler.measurement.startsWith(prefix))
				return true;
		}
		return false;
	}

	/**
	 * Starts the sources of the sampled measurements. A phone without Bluetooth gives the
	 * Bluetooth signal no value.
	 */
	@SuppressWarnings("deprecation")
	private void startSources(Intent intent) {
		IntentFilter filter = new IntentFilter();
		if (samples("GPS")) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		if (samples("Battery")) {
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		}
		if (samples("SignalStrengthGSM")) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		if (samples("SignalStrengthWIFI")) {
			wifiMac = intent.getStringExtra("si.torvenia.senseview.WifiMac");
			wifiInterval = new SenseViewSensorProperties("SignalStrengthWIFI@Android", 0).interval;
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			wifiManager.startScan();
		}
		bluetoothAdapter = samples("SignalStrengthBluetooth") ? BluetoothAdapter.getDefaultAdapter() : null;
		if (bluetoothAdapter != null) {
			btMac = intent.getStringExtra("si.torvenia.senseview.BTMac");
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			bluetoothAdapter.startDiscovery();
		}
		registerReceiver(sourceReceiver, filter);
		if (samples("Microphone")) {
			micRecord = samples("MicrophoneRecording");
			if (micRecord) {
				micThreshold = Integer.parseInt(intent.getStringExtra("si.torvenia.senseview.MicThreshold"));
				micInactivity = Integer.parseInt(intent.getStringExtra("si.torvenia.senseview.MicInactivity"));
				micCodec = Integer.parseInt(intent.getStringExtra("si.torvenia.senseview.MicAudioCodec"));
			}
			startRecorder(null);
			handler.post(micPoll);
		}
		// The types of the call log (incoming 1, outgoing 2, missed 3) and of the SMS store
		// (inbox 1, sent 2) in order.
		if (samples("PhoneCalls")) {
			observers.add(new LogObserver(CallLog.Calls.CONTENT_URI, "PhoneCalls", true, "PhoneCallsIncoming", "PhoneCallsOutgoing", "PhoneCallsMissed"));
		}
		if (samples("SMS")) {
			observers.add(new LogObserver(Telephony.Sms.CONTENT_URI, null, false, "SMSIncoming", "SMSOutgoing"));
		}
	}

	/**
	 * Writes the latest value of one measurement at its id's interval, once it has one.
	 */
	private class Sampler implements Runnable {
		private String measurement;
		private SenseViewSensor sensor;
		private int interval;

		Sampler(String measurement, SenseViewSensor sensor, int interval) {
			this.measurement = measurement;
			this.sensor = sensor;
			this.interval = interval;
		}

		@Override
		public void run() {
			Double value = values.get(measurement);
			if (value != null)
				sensor.writeData(System.currentTimeMillis(), value);
			if (events.contains(measurement))
				values.put(measurement, 0.0); // an event is told once
			handler.postDelayed(this, interval);
		}
	}

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (lastLocation != null)
				distance += lastLocation.distanceTo(location);
			lastLocation = location;
			values.put("GPSLatitude", location.getLatitude());
			values.put("GPSLongitude", location.getLongitude());
			values.put("GPSAltitude", location.getAltitude());
			values.put("GPSAltitudeImperial", location.getAltitude() * FEET_PER_METRE);
			values.put("GPSAccuracy", (double) location.getAccuracy());
			values.put("GPSAccuracyImperial", location.getAccuracy() * FEET_PER_METRE);
			values.put("GPSSpeed", location.getSpeed() * 3.6); // m/s in km/h
			values.put("GPSSpeedImperial", location.getSpeed() * 3.6 / KM_PER_MILE);
			values.put("GPSDistance", distance / 1000);
			values.put("GPSDistanceImperial", distance / 1000 / KM_PER_MILE);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private PhoneStateListener signalListener = new PhoneStateListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				List<CellSignalStrength> cells = signalStrength.getCellSignalStrengths();
				if (!cells.isEmpty())
					values.put("SignalStrengthGSM", (double) cells.get(0).getDbm());
			} else if (signalStrength.getGsmSignalStrength() != 99) { // 99: unknown
				values.put("SignalStrengthGSM", -113.0 + 2 * signalStrength.getGsmSignalStrength()); // asu in dBm
			}
		}
	};

	/**
	 * The battery broadcast, the Wi-Fi scan results and the Bluetooth discovery.
	 */
	private BroadcastReceiver sourceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				values.put("BatteryLevel", 100.0 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
				values.put("BatteryTemperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0); // tenths of a °C
				values.put("BatteryVoltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0); // mV
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				for (ScanResult result : wifiManager.getScanResults()) {
					if (wifiMac.equalsIgnoreCase(result.BSSID))
						values.put("SignalStrengthWIFI", (double) result.level);
				}
				handler.postDelayed(wifiScan, wifiInterval);
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (btMac.equalsIgnoreCase(device.getAddress()))
					values.put("SignalStrengthBluetooth", (double) intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0));
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// A device's signal is only seen while discovering.
				bluetoothAdapter.startDiscovery();
			}
		}
	};

	private Runnable wifiScan = new Runnable() {
		@Override
		public void run() {
			wifiManager.startScan();
		}
	};

	/**
	 * Meters the microphone level, and records while it is loud: a recording starts at the level
	 * MicThreshold (an amplitude) and stops after MicInactivity seconds below it.
	 */
	private Runnable micPoll = new Runnable() {
		@Override
		public void run() {
			int amplitude = recorder == null ? 0 : recorder.getMaxAmplitude();
			long now = System.currentTimeMillis();
			if (micRecord && amplitude >= micThreshold) {
				loudTime = now;
				if (recording == null)
					startRecorder(new File(appDir, "MicrophoneRecording@Android_" + now + ".3gp"));
			} else if (recording != null && now - loudTime >= micInactivity * 1000L) {
				startRecorder(null);
			}
			double level = amplitude * 100 / MAX_AMPLITUDE;
			values.put("MicrophoneLevel", level);
			values.put("MicrophoneRecording", recording == null ? 0 : level);
			handler.postDelayed(this, MIC_INTERVAL);
		}
	};

	/**
	 * Starts the microphone recording into file with the codec MicAudioCodec, or, for a null
	 * file, metering the level only.
	 */
	@SuppressWarnings("deprecation")
	private void startRecorder(File file) {
		stopRecorder();
		recording = file;
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(file == null ? MediaRecorder.AudioEncoder.AMR_NB : micCodec);
			recorder.setOutputFile(file == null ? "/dev/null" : file.getPath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) { // the microphone is in use or not allowed
			Log.e(TAG, "microphone not available", e);
			stopRecorder();
		}
	}

	private void stopRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stopped before it recorded anything
			}
			recorder.release();
			recorder = null;
			recording = null;
		}
	}

	/**
	 * Follows the rows that a phone log (call log, SMS store) gains by their type: kinds[t - 1]
	 * takes type t, total (if not null) all of them. The value of a new row is its type t when
	 * typed is set (calls), else one more (SMS).
	 */
	private class LogObserver extends ContentObserver {
		private Uri uri;
		private String total;
		private boolean typed;
		private String[] kinds;
		private long[] lastIds;

		LogObserver(Uri uri, String total, boolean typed, String... kinds) {
			super(handler);
			this.uri = uri;
			this.total = total;
			this.typed = typed;
			this.kinds = kinds;
			lastIds = new long[kinds.length];
			for (String kind : kinds)
				values.put(kind, 0.0);
			events.addAll(Arrays.asList(kinds));
			if (total != null) {
				values.put(total, 0.0);
				events.add(total);
			}
			count(false); // what the log already holds
			getContentResolver().registerContentObserver(uri, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			count(true);
		}

		/**
		 * Finds the rows after the last seen one of each type, and takes them if count is set.
		 * A message is sent (type 2) only after it waited in the outbox, so each type is followed
		 * on its own.
		 */
		private void count(boolean count) {
			for (int i = 0; i < kinds.length; i++) {
				Cursor c = getContentResolver().query(uri, new String[] { BaseColumns._ID }, "type=? AND " + BaseColumns._ID + ">?",
						new String[] { String.valueOf(i + 1), String.valueOf(lastIds[i]) }, BaseColumns._ID);
				if (c == null)
					continue;
				while (c.moveToNext()) {
					lastIds[i] = c.getLong(0);
					if (count) {
						values.put(kinds[i], typed ? i + 1 : values.get(kinds[i]) + 1);
						if (total != null)
							values.put(total, typed ? i + 1 : values.get(total) + 1);
					}
				}
				c.close();
			}
		}
	}

	/**
	 * @return the SensorManager type that serves the measurement (the id without "@Android"), or
	 *         -1 when no SensorManager sensor does
	 */
	@SuppressWarnings("deprecation")
	private static int getSensorType(String measurement) {
		if (measurement.startsWith("Accelerometer")) return Sensor.TYPE_ACCELEROMETER;
		if (measurement.startsWith("Orientation")) return Sensor.TYPE_ORIENTATION;
		if (measurement.startsWith("MagneticField")) return Sensor.TYPE_MAGNETIC_FIELD;
		if (measurement.equals("Light")) return Sensor.TYPE_LIGHT;
		if (measurement.equals("Proximity")) return Sensor.TYPE_PROXIMITY;
		if (measurement.startsWith("TemperatureAmbient")) return Sensor.TYPE_AMBIENT_TEMPERATURE;
		if (measurement.startsWith("TemperatureDevice")) return Sensor.TYPE_TEMPERATURE;
		if (measurement.equals("Pressure")) return Sensor.TYPE_PRESSURE;
		if (measurement.equals("Humidity")) return Sensor.TYPE_RELATIVE_HUMIDITY;
		if (measurement.equals("StepDetector")) return Sensor.TYPE_STEP_DETECTOR;
		if (measurement.equals("StepCount")) return Sensor.TYPE_STEP_COUNTER;
		if (measurement.startsWith("Gravity")) return Sensor.TYPE_GRAVITY;
		if (measurement.startsWith("Gyroscope")) return Sensor.TYPE_GYROSCOPE;
		if (measurement.startsWith("LinearAcceleration")) return Sensor.TYPE_LINEAR_ACCELERATION;
		if (measurement.startsWith("RotationVector")) return Sensor.TYPE_ROTATION_VECTOR;
		return -1;
	}

	/**
	 * Picks the measurement out of the event values: X/Azimuth is values[0], Y/Pitch values[1],
	 * Z/Roll values[2], "Absolute" the length of the vector, "Imperial" °C turned into °F; single
	 * value sensors use values[0].
	 */
	private static double getValue(String measurement, float[] values) {
		if (measurement.endsWith("Absolute")) {
			return Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
		} else if (measurement.endsWith("Imperial")) {
			return values[0] * 9.0 / 5.0 + 32.0;
		} else if (measurement.endsWith("Y") || measurement.endsWith("Pitch")) {
			return values[1];
		} else if (measurement.endsWith("Z") || measurement.endsWith("Roll")) {
			return values[2];
		}
		return values[0];
	}

	/**
	 * Feeds every id read from one Android sensor type. Each id takes at most one sample per its
	 * own interval.
	 */
	private static class TypeListener implements SensorEventListener {
		private ArrayList<String> measurements = new ArrayList<String>();
		private ArrayList<SenseViewSensor> sensors = new ArrayList<SenseViewSensor>();
		private ArrayList<Integer> intervals = new ArrayList<Integer>();
		private ArrayList<Long> lastTimes = new ArrayList<Long>();
		private int minInterval = Integer.MAX_VALUE;

		void add(String measurement, SenseViewSensor sensor, int interval) {
			measurements.add(measurement);
			sensors.add(sensor);
			intervals.add(interval);
			lastTimes.add(0L);
			if (interval < minInterval)
				minInterval = interval;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			long now = System.currentTimeMillis();
			for (int i = 0; i < sensors.size(); i++) {
				if (now - lastTimes.get(i) >= intervals.get(i)) {
					lastTimes.set(i, now);
					sensors.get(i).writeData(now, getValue(measurements.get(i), event.values));
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	public void stop() {
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connectReceiver != null) {
			unregisterReceiver(connectReceiver);
		}
		if (sensorManager != null) {
			for (TypeListener listener : listeners.values()) {
				sensorManager.unregisterListener(listener);
			}
		}
		if (serviceRunning) {
			handler.removeCallbacksAndMessages(null);
			unregisterReceiver(sourceReceiver);
			if (locationManager != null)
				locationManager.removeUpdates(locationListener);
			if (telephonyManager != null)
				telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
			if (bluetoothAdapter != null)
				bluetoothAdapter.cancelDiscovery();
			for (LogObserver observer : observers)
				getContentResolver().unregisterContentObserver(observer);
			stopRecorder();
		}
		// close writes what is still buffered before the database is closed.
		for (SenseViewSensor sensor : sensors) {
			sensor.close();
		}
		sensors.clear();
		listeners.clear();
		serviceRunning = false;
	}

	private static class ConnectServiceCommandReceiver extends BroadcastReceiver {

		private WeakReference<SenseViewServiceAndroid> serviceRef;

		/**
		 * Holds the service only weakly, and onReceive ignores commands once it is gone.
		 */
		public ConnectServiceCommandReceiver(SenseViewServiceAndroid service) {
			serviceRef = new WeakReference<SenseViewServiceAndroid>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			SenseViewServiceAndroid service = serviceRef.get();
			String type = intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType");
			if (service != null && type != null
					&& (type.equals(ServiceConstants.ConnectServiceCommandStopServices)
					|| type.equals(ServiceConstants.ConnectServiceCommandStopServiceAndroid))) {
				service.stop();
			}
		}
	}
}
