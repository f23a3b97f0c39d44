package si.torvenia.senseview.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects the phone's own sensors. Every "...@Android" id of ServiceConstants.Sensors that the
 * start intent switches on (boolean extra "si.torvenia.senseview.Data" + id) becomes a
 * SenseViewSensor, sampled at the interval of its SenseViewSensorProperties. The values come from
 * the SensorManager; ids that no SensorManager sensor serves (GPS, battery, signal strength,
 * microphone, calls, SMS) are set up but get no samples here. A ConnectServiceCommand of type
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
			registerReceiver(connectReceiver, new IntentFilter("si.torvenia.senseview.ConnectServiceCommand"));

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

				SenseViewSensor sensor = new SenseViewSensor();
				sensor.Setup(id, appDir, useDB, SenseViewSensor.dataTypePeriodic, interval, useBroadcast, false, this);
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
				}
			}
		}

		// Each type is sampled as fast as the quickest of its ids needs. A type the phone lacks
		// has no default sensor, and registerListener then just returns false.
		for (Integer type : listeners.keySet()) {
			TypeListener listener = listeners.get(type);
			sensorManager.registerListener(listener, sensorManager.getDefaultSensor(type), listener.minInterval * 1000);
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
