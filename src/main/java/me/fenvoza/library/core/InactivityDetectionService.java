/*
 * Samples the accelerometer like FallDetectionService, but stores readings only while the current
 * time of day lies outside the span from the "timeFrom" preference to the "timeTo" preference.
 * Each time DEFAULT*DEFAULT_TIME_INTERVAL samples are stored, it counts those deviating from the
 * mean by more than 1.5. At 5 or fewer it starts the service whose action is the package name plus
 * ".ReplyService". Times are parsed as "k:mm", so comparisons work only on hour and minute.
 * serviceIsRunning is true between onStartCommand and onDestroy.
 */
package me.fenvoza.library.core;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InactivityDetectionService extends Service implements
		SensorEventListener {

	static SharedPreferences settings;
	private static InactivityDetectionService sInstance;
	private double[] data;
	private int lastIndex;// index of the next free slot in data
	private SensorManager sensorManager;
	private int minAboveAvg = 5; // how many move events should be detected
									// above the average
	private int aboveBelowAvg;
	/**
	 * Samples per interval unit; a batch holds 300 × DEFAULT_TIME_INTERVAL, which is 900 with the
	 * default of 3.
	 */
	private int DEFAULT = 300;

	/**
	 * Static, and overwritten from the "interval" preference on each onCreate, so the batch size
	 * follows the latest value.
	 */
	public static int DEFAULT_TIME_INTERVAL = 3;

	/**
	 * Start and end of the quiet span, parsed from "k:mm". Each holds only an hour and minute, on
	 * the epoch day.
	 */
	public static Date date1;
	public static Date date2;

	private SharedPreferences prefs;

	private static String pattern = "k:mm";
	/**
	 * Shared by parsing in onCreate and in onSensorChanged, so every compared Date falls on that
	 * same day.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(pattern,
			Locale.getDefault());
	public static boolean serviceIsRunning = false;

	// binder
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		InactivityDetectionService getService() {
			return InactivityDetectionService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i("moveService", "onCreate");
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		settings = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
		DEFAULT_TIME_INTERVAL = prefs.getInt("me.fenvoza.simplephone.interval", 3);
		sInstance = this;

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];
		lastIndex = 0;

		try {
			// If either preference fails to parse, both fall back to 20:00 and 8:00.
			date1 = sdf.parse(prefs.getString("me.fenvoza.simplephone.timeFrom", "20:00"));
			date2 = sdf.parse(prefs.getString("me.fenvoza.simplephone.timeTo", "8:00"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				date1 = sdf.parse("20:00");
				date2 = sdf.parse("8:00");
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

	}

	public static InactivityDetectionService getInstance() {
		return sInstance;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("moveService", "onStartCommand");
		serviceIsRunning = true;
		setAndroidAcc();

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			sensorManager.unregisterListener(this);
		} catch (Exception e) {
		}
		serviceIsRunning = false;
		Log.i("moveService", "onDestroy");

	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			Date dt = new Date(System.currentTimeMillis());

			// Formatting the current time to "k:mm" and parsing it back drops the date and
			// seconds, so now can be compared with date1 and date2.
			String currTime = DateFormat.format(pattern, dt).toString();

			try {
				dt = sdf.parse(currTime);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// collect data only when the current time lies outside the
			// configured time span

			if (checkTime(date1, date2) == 1) {
				if (checkTime(dt, date1) == -1 && checkTime(dt, date2) == 1) {
					getData(event);
				}
			} else if (checkTime(date1, date2) == -1) {
				if (checkTime(dt, date1) == 1 && checkTime(dt, date2) == 1) {

					getData(event);
				} else if (checkTime(dt, date1) == -1
						&& checkTime(dt, date2) == -1) {
					getData(event);
				}
			}

			// During the whole minute equal to date1 the buffer is cleared on every sample, and
			// lastIndex is reset.
			if (checkTime(dt, date1) == 0) {

				Log.i("moveService", "clear data");
				data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];
				lastIndex = 0;
			}

		}
	}

	/**
	 * Stores the acceleration magnitude and, once a batch is full, analyses it and replaces the
	 * buffer with a zeroed array.
	 */
	private void getData(SensorEvent event) {

		double ax = event.values[0];
		double ay = event.values[1];
		double az = event.values[2];
		double a = Math.sqrt(ax * ax + ay * ay + az * az);

		data[lastIndex] = a;
		lastIndex++;

		if (lastIndex == (DEFAULT) * DEFAULT_TIME_INTERVAL) {

			calculateMoves();
			lastIndex = 0;
			data = new double[DEFAULT * DEFAULT_TIME_INTERVAL * 6];

		}
	}

	private int checkTime(Date date1, Date date2) {
		int returnValue = 0;
		returnValue = date1.compareTo(date2);
		// returnValue = 0 -> is same time
		// returnValue = 1 -> date1 is after date2
		// returnValue = -1 -> date1 is before data2
		return returnValue;
	}

	/**
	 * Counts the samples that deviate more than 1.5 from the batch mean and reacts once per batch.
	 * For example, 900 samples with 3 deviating lead to starting the reply service.
	 */
	public void calculateMoves() {
		aboveBelowAvg = 0;
		double avg = getAvg();
		for (int j = 0; j < DEFAULT * DEFAULT_TIME_INTERVAL; j++) {

			if (Math.abs(data[j] - avg) > 1.5) {
				Log.i("moveService", j + " " + Math.abs((data[j] - avg)));
				aboveBelowAvg++;

			}
		}
		reactOnCalculationInActivity();
	}

	public void reactOnCalculationInActivity() {
		// More than 5 deviating samples means the phone moved, so the count is only logged and
		// reset. Otherwise the phone stayed still for the whole batch.
		if (aboveBelowAvg > minAboveAvg) {

			Log.i("moveservice", aboveBelowAvg + " average");
			aboveBelowAvg = 0;
		} else {

			Intent replyIntent = new Intent(getApplicationContext()
					.getPackageName() + FallDetectionService.REPLY_SERVICE_INTENT_ACTION);
			// setPackage limits the started service to this app's own package.
			replyIntent.setPackage(getPackageName());
			startService(replyIntent);

		}
	}

	public double getAvg() {
		// Sums the first batch-size slots. divider ends equal to the batch size, so the result is
		// their mean.
		double valueSum = 0;
		int divider = DEFAULT * DEFAULT_TIME_INTERVAL;
		for (int j = 0; j < DEFAULT * DEFAULT_TIME_INTERVAL; j++) {
			if (j < DEFAULT * DEFAULT_TIME_INTERVAL + 1) {
				valueSum += data[j];
				divider = j + 1;
			} else {
				valueSum += data[j];
				valueSum -= data[j - DEFAULT * DEFAULT_TIME_INTERVAL];
			}

		}
		double avg = valueSum / divider;

		return avg;
	}

	public void setAndroidAcc() {
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

}
