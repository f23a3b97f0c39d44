/*
 * A started service that texts the device's location. onStartCommand reads the phone number and
 * message from intent extras. On the first start it requests GPS updates and schedules a
 * two-minute timeout. On the first fix with both extras present, the listener builds the location
 * text through LocationMessage, sends it via MessageAPI, broadcasts "sent" and stops. If the timer
 * fires first, it broadcasts "not sent" and stops. onDestroy cancels the timer and removes
 * location updates.
 */
package me.fenvoza.library.core;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.LocationMessage;

public class GPSMessageService extends Service {

    private Timer timer;
    /**
     * True from the first onStartCommand until onDestroy. Later starts while it is true only
     * refresh num and msg, so the newest extras are the ones used when a fix arrives.
     */
    private boolean serviceRunning = false;
    /**
     * Minimum time in milliseconds between GPS updates, passed with a minimum distance of 0.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private LocationManager mLocationManager = null;
    private LocationListener locListener = null;
    /**
     * num and msg stay null until an intent with extras arrives; the listener sends nothing until
     * both are set.
     */
    private String num = null;
    private String msg = null;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        Log.e("GPSService", "onCreate");

        // Obtain the phone number and the message to send
        Bundle extra = intent != null ? intent.getExtras() : null;
        // A null intent, as when the system restarts a START_STICKY service, leaves num and msg
        // unchanged.
        if (extra != null) {
            num = extra.getString("PhoneNum");
            msg = extra.getString("Message");
        }

        if (!serviceRunning) {
            serviceRunning = true;

            Log.e("GPSService", "Starting the GPS Service");

            if (mLocationManager == null)
                mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            locListener = new MyLocationListener();
            // If the GPS provider is disabled, no updates are requested, and only the timer ends
            // the service, after 120000 ms.
            if (mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 0,
                        locListener);
            }

            // Give up after two minutes without a location fix
            timer = new Timer();
            // The task runs on the Timer's own thread. It uses the same broadcast action as the
            // success path, so receivers tell the outcomes apart by the "SMSStatus" extra.
            timer.schedule(new TimerTask() {
                public void run() {
                    Log.e("GPSService", "done");
                    Intent i = new Intent();
                    i.putExtra("SMSStatus", "not sent");
                    i.setAction("com.selralio.android.symplymobile.core.GPSMessageService.SMS_SERVICE");
                    sendBroadcast(i);

                    stopSelf();
                }
            }, 120000);
        }

        return START_STICKY;
    }

    public void onDestroy() {
        Log.e("GPSService", "Stoping the GPS Service");
        super.onDestroy();
        serviceRunning = false;
        // Cancelling here keeps the timeout from broadcasting "not sent" after a successful send
        // has already called stopSelf.
        if (timer != null)
            timer.cancel();
        if (mLocationManager != null)
            mLocationManager.removeUpdates(locListener);
    }

    private void sendSms(final String toSend, final String smsNumberToSend) {
        // Sends only when both the number and the text are non-empty; otherwise nothing is sent.
        if (smsNumberToSend != null && smsNumberToSend.length() > 0
                && toSend != null && toSend.length() > 0) {

            // Both PendingIntents use request code 0. The radio fires the SENT and DELIVERED
            // broadcasts when the message leaves the device and when it arrives.
            PendingIntent piSent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, new Intent(
                            "me.fenvoza.simplephone.library.SmsMessage.SENT"), 0);
            PendingIntent piDelivered = PendingIntent
                    .getBroadcast(
                            getApplicationContext(),
                            0,
                            new Intent(
                                    "me.fenvoza.simplephone.library.SmsMessage.DELIVERED"),
                            0);

            SmsManager manager = SmsManager.getDefault();
            Log.v("FenvoZa", "msg: " + toSend);

            MessageAPI.sendTextMessage(manager, smsNumberToSend, toSend, piSent,
                    piDelivered);

            Log.e("GPSService", "SMS sent");
        }
    }

    private class MyLocationListener implements LocationListener {
        public void onLocationChanged(Location loc) {
            // Fixes that arrive after onDestroy has cleared the flag are ignored.
            if (serviceRunning) {
                if (loc != null) {
                    if (num != null && msg != null) {

                        // send sms; getMessage reads the context that the constructor sets
                        new LocationMessage(this, msg, mLocationManager, getApplicationContext());
                        // msg is replaced by the composed location text, and that text is what
                        // sendSms sends.
                        msg = LocationMessage.getMessage(loc, msg);
                        sendSms(msg, num);
                        Intent i = new Intent();
                        i.putExtra("SMSStatus", "sent");
                        i.setAction("com.selralio.android.symplymobile.core.GPSMessageService.SMS_SERVICE");
                        sendBroadcast(i);

                        // stopSelf leads to onDestroy, which removes updates and cancels the
                        // pending timeout.
                        stopSelf();
                    }

                }

            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

}
