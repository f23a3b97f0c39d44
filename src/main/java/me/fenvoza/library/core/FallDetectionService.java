/*
 * A bound and started service that samples the accelerometer and stores the magnitude of each
 * reading in a buffer. Every DEFAULT*DEFAULT_TIME samples (300*5 = 1500), it counts the samples
 * that deviate from their mean by more than 1.5 and passes the count to
 * reactOnCalculationInActivity. onCreate prepares the preferences and the buffer, onStartCommand
 * registers the sensor listener, and onDestroy unregisters it. Clients reach the instance through
 * LocalBinder or the static getInstance.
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
import android.util.Log;

public class FallDetectionService extends Service implements
        SensorEventListener {

    /**
     * Static and reassigned on each onCreate, so it always refers to the latest instance's
     * "LoginPrefs" store.
     */
    static SharedPreferences settings;
    /**
     * InactivityDetectionService appends this to the package name to form the action of the
     * service it starts.
     */
    public static final String REPLY_SERVICE_INTENT_ACTION = ".ReplyService";
    public static int SAVE_TIME = 3;
    /**
     * Multiplied by DEFAULT to give the samples per batch: 300*5 = 1500.
     */
    public static int DEFAULT_TIME = 5;
    /**
     * Set in onCreate and returned by getInstance; it is null until the first onCreate runs.
     */
    private static FallDetectionService sInstance;
    private double[] data;
    private int lastIndex;// index of the next free slot in data
    private SensorManager sensorManager;
    private int minAboveAvg = 5; // how many move events should be detected
    // above the average
    private int aboveBeloveAvg;
    private int DEFAULT = 300;
    private SharedPreferences prefs;

    // binder
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        FallDetectionService getService() {
            return FallDetectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.i("fallDetection", "onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings = getSharedPreferences("LoginPrefs", MODE_PRIVATE);

        sInstance = this;

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The array has room for six batches (9000 slots), but a batch ends when lastIndex reaches
        // 1500, so only the first 1500 slots are written.
        data = new double[DEFAULT * DEFAULT_TIME * 6];
        lastIndex = 0;
    }

    public static FallDetectionService getInstance() {
        return sInstance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("fallDetection", "onStartCommand");
        setAndroidAcc();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering is ignored, so onDestroy always reaches the log
            // call.
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        Log.i("fallDetection", "onDestroy");

    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            double ax = event.values[0];
            double ay = event.values[1];
            double az = event.values[2];
            // Magnitude of the acceleration vector in m/s²; a phone at rest reads about 9.81
            // because of gravity.
            double a = Math.sqrt(ax * ax + ay * ay + az * az);

            data[lastIndex] = a;
            lastIndex++;

            // A full batch is analysed, and then a fresh zeroed array replaces the buffer, so each
            // batch starts empty at index 0.
            if (lastIndex == (DEFAULT) * DEFAULT_TIME) {

                calculateMoves();
                lastIndex = 0;
                data = new double[DEFAULT * DEFAULT_TIME * 6];

            }
        }
    }

    /**
     * Counts the samples whose distance from the batch mean exceeds 1.5 m/s². With 1500 samples
     * all at 9.81, the mean is 9.81 and the count stays 0.
     */
    public void calculateMoves() {
        aboveBeloveAvg = 0;
        double avg = getAvg();
        for (int j = 0; j < DEFAULT * DEFAULT_TIME; j++) {

            if (Math.abs(data[j] - avg) > 1.5) {
                Log.i("moveService", j + " " + Math.abs((data[j] - avg)));
                aboveBeloveAvg++;

            }
            reactOnCalculationInActivity();
        }
    }

    public void reactOnCalculationInActivity() {
        // More than minAboveAvg (5) deviating samples counts as movement: the count is logged and
        // reset to 0.
        if (aboveBeloveAvg > minAboveAvg) {

            Log.i("fallDetection", aboveBeloveAvg + " average");
            aboveBeloveAvg = 0;


        } else {

            if (getApplicationContext().getPackageName().equals("me.fenvoza.simplephone")) {
                if(!prefs.getBoolean("changeto_incarmode_on_off", false)){


                }
            } else {

                Log.i("fallDetection", "umru.xD");

            }

        }
    }

    public double getAvg() {
        // Sums the first 1500 slots. Because divider is set to j + 1 on each pass, it ends at
        // 1500, so the result is their plain mean.
        double valueSum = 0;
        int divider = DEFAULT * DEFAULT_TIME;
        for (int j = 0; j < DEFAULT * DEFAULT_TIME; j++) {
            if (j < DEFAULT * DEFAULT_TIME + 1) {
                valueSum += data[j];
                divider = j + 1;
            } else {
                valueSum += data[j];
                valueSum -= data[j - DEFAULT * DEFAULT_TIME];
            }

        }
        double avg = valueSum / divider;

        return avg;
    }

    public void setAndroidAcc() {
        Log.i("fallDetection", "start listening phone acc");
        // The delivery rate set by SENSOR_DELAY_NORMAL decides how much wall-clock time a
        // 1500-sample batch covers.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

}
