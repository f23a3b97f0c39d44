/*
 * Watches for one selected trigger and switches the shared "incar_is_incar_mode" preference on or
 * off from it. Trigger 1 is Bluetooth, trigger 2 is an NFC flag and trigger 3 is the magnetic
 * sensor. Entering car mode launches the package's ".START" activity; leaving it starts a 5 second
 * countdown that clears the flag and opens the home launcher. Commands arrive through start
 * intents and through a registered broadcast receiver, and both paths end in
 * startProperTriggerLoop. onStartCommand must run first, because it sets sharedPrefs and
 * outOfCarHandler, which every sensor and Bluetooth callback reads.
 */
package me.fenvoza.library.triggers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Handles the business of triggering the in car mode on the phone.
 * It can be started and stopped, and receives commands through {@link android.content.BroadcastReceiver} mechanism.
 */

@SuppressLint("FloatMath")
public class InCarTriggerService extends Service {

    /**
     * Receives commands broadcast to this service
     */
    private ServiceCommandReceiver commandReceiver;

    /**
     * btDisabledHandler drives the repeating Bluetooth discovery loop, and outOfCarHandler holds
     * the delayed exit from car mode. Both are created inside service callbacks, so they post to
     * the main thread's looper.
     */
    private Handler btDisabledHandler, outOfCarHandler;
    private Runnable btDisabledRunnable, outOfCarRunnable;

    private BluetoothAdapter btAdapter;
    private BluetoothDeviceFoundReceiver btDeviceFoundReceiver;
    private BluetoothAutomaticConnectReceiver btAutoConnectReceiver;

    private SensorEventListener sensorEventListener;
    private SensorManager sensorManager;
    private Sensor sensorMagneticField;
    private SharedPreferences sharedPrefs;

    private Notification serviceNotification;
    /**
     * inApp blocks the automatic launch of the car activity while the app itself is showing.
     * outOfCarTriggered stops a pending exit countdown from being restarted, which would otherwise
     * push the exit back on every sensor event.
     */
    private boolean sensorListenerRegistered = false, serviceRunning = false, inApp = false, outOfCarTriggered;
    /**
     * -1 means no trigger is selected. startProperTriggerLoop treats any value other than 1, 2 or
     * 3 as a request to stop the service.
     */
    private int currentTrigger = -1;

    /**
     * usingBtScan and usingBtAutoConnect record which Bluetooth mode took over. Each is set only
     * while the other is false, so the first mode to succeed keeps control until
     * bluetoothTriggerStop or resetBluetoothLoops clears both.
     */
    private boolean btDeviceFoundReceiverRegistered = false, btAutoConnectReceiverRegistered = false, btDeviceFound = false,
            usingBtScan = false, usingBtAutoConnect = false;
    /**
     * Public delays in milliseconds: one for retrying discovery while the adapter is off, one for
     * the out-of-car countdown.
     */
    public static final int
            BT_DISABLED_RETRY_DELAY_MILLIS = 10000,
            OUT_OF_CAR_EXIT_DELAY_MILLIS = 5000;

    /**
     * Set once the service has stopped itself, so that a late onStartCommand does not register the
     * command receiver again.
     */
    private boolean serviceStopSelfCalled = false;
    /**
     * This flag is the whole NFC trigger here; it is only reported back in reply to
     * EXTRA_PUBLISH_NFC_TRIGGER_STATUS.
     */
    private boolean nfcTriggerEnabled = true;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Loaded on every start because the anonymous listeners and the receivers read sharedPrefs
        // without a null check.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Because the service returns START_STICKY, the system can restart it with a null intent,
        // and then only the one-time setup below runs.
        if (intent != null) {
            if (intent.hasExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP"))
                inApp = intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false);
            // The trigger extra is handled before the first-start block, so on the first start the
            // selected loop begins before magnetTriggerStart and bluetoothTriggerStart run again
            // below. Both of those guard against double registration.
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_CURRENTLY_SELECTED_TRIGGER")) {
                currentTrigger = intent.getIntExtra(getApplicationContext().getPackageName() + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", -1);
                startProperTriggerLoop();
            }

            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_RESET_BLUETOOTH_LOOPS")) {
                resetBluetoothLoops();
            }
        }

        // One-time setup, guarded by serviceRunning so that repeated start commands only update
        // the trigger and inApp.
        if (!serviceRunning) {
            serviceRunning = true;
            if (commandReceiver == null && !serviceStopSelfCalled) {
                commandReceiver = new ServiceCommandReceiver();
                registerReceiver(commandReceiver, new IntentFilter("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE"));
            }

            outOfCarHandler = new Handler();
            // When it fires, it clears the car-mode preference and brings up the default home
            // screen.
            outOfCarRunnable = new Runnable() {
                public void run() {
                    Log.e("SimplePhone outOfCar", "Going outta car YO!");
                    PreferenceManager.getDefaultSharedPreferences(InCarTriggerService.this).edit().putBoolean("incar_is_incar_mode", false).commit();
                    startDefaultLauncher();
                }
            };
            // Each start method returns at once unless currentTrigger matches its number, so only
            // the selected trigger is armed here.
            magnetTriggerStart();
            bluetoothTriggerStart();

            // set up the foreground notification
            CharSequence text = getResources().getString(R.string.trigger_service_running);
            // The notification's tap target is the same ".START" action used to enter car mode,
            // with NEW_TASK so it can start from a service context.
            serviceNotification = new Notification(R.drawable.smsreply_notif_img, text,
                    System.currentTimeMillis());
            Intent notificationIntent =
                    new Intent(getApplicationContext().getPackageName() + ".START");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            serviceNotification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            // The string resource id is reused as the notification id. Running in the foreground
            // keeps the sensor and Bluetooth loops alive.
            startForeground(R.string.app_name, serviceNotification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The check avoids stopping twice, because stopService itself clears serviceRunning.
        if (serviceRunning)
            stopService();

        super.onDestroy();
    }


    /**
     * Stops all triggers, unregisters the receivers and stops the service
     */
    private void stopService() {
        // Pending exits are dropped first, so a countdown cannot open the launcher after the
        // service has gone.
        if (outOfCarHandler != null)
            outOfCarHandler.removeCallbacksAndMessages(null);

        outOfCarRunnable = null;

        bluetoothTriggerStop();
        magnetTriggerStop();
        nfcTriggerStop();

        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
            sensorManager = null;
        }
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
        // The receiver is unregistered only if the flag says it is registered, because
        // unregistering an unregistered receiver throws IllegalArgumentException.
        if (btDeviceFoundReceiver != null && btDeviceFoundReceiverRegistered) {
            btDeviceFoundReceiverRegistered = false;
            unregisterReceiver(btDeviceFoundReceiver);
            btDeviceFoundReceiver = null;
        }
        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
            btAdapter = null;
        }
        if (btDisabledHandler != null) {
            btDisabledHandler.removeCallbacksAndMessages(null);
            btDisabledHandler = null;
        }
        btDisabledRunnable = null;

        serviceRunning = false;
        // Marked before stopSelf so that a later onStartCommand skips the command receiver
        // registration.
        serviceStopSelfCalled = true;
        stopSelf();
    }

    private void startDefaultLauncher() {
        // A MAIN/HOME intent lets the system resolve the user's default launcher. NEW_TASK is
        // required because a service has no activity task.
        final Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(selector);
    }

    private void startProperTriggerLoop() {
        Log.e("SimplePhone", "STARTING PROPER TRIGGER LOOP! currentTrigger: " + currentTrigger);
        // Each case first stops the triggers it does not need and then starts its own. For
        // example, currentTrigger 3 stops Bluetooth and NFC, then registers the magnetic listener.
        switch (currentTrigger) {
            case 1:
                magnetTriggerStop();
                nfcTriggerStop();
                bluetoothTriggerStart();
                break;
            case 2:
                bluetoothTriggerStop();
                magnetTriggerStop();
                nfcTriggerStart();
                break;
            case 3:
                bluetoothTriggerStop();
                nfcTriggerStop();
                magnetTriggerStart();
                break;
            // Any other number, including the -1 default when the extra is absent, tears down all
            // triggers and stops the service.
            default:
                bluetoothTriggerStop();
                magnetTriggerStop();
                nfcTriggerStop();
                stopService();
                break;
        }
    }

    private void magnetTriggerStart() {
        // Returns unless the magnetic trigger is selected, so a dialog request made under another
        // trigger has no effect.
        if (currentTrigger != 3) return;
        if (sensorManager == null)
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorMagneticField == null)
            sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The flag keeps the listener registered at most once. The listener object itself is
        // created once and reused after magnetTriggerStop.
        if (!sensorListenerRegistered) {
            sensorListenerRegistered = true;
            if (sensorEventListener == null) {
                sensorEventListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        // Field magnitude over the three axes: for example, values 30, 40 and 0
                        // give sqrt(900 + 1600 + 0) = 50.
                        float mT = (float) Math.sqrt(sensorEvent.values[0] * sensorEvent.values[0] +
                                sensorEvent.values[1] * sensorEvent.values[1] +
                                sensorEvent.values[2] * sensorEvent.values[2]);

                        Log.d("SimplePhone", "mT: " + mT + ", carMode: " + sharedPrefs.getBoolean("incar_is_incar_mode", true) +
                                ", useMag? " + sharedPrefs.getBoolean("incar_mode_use_magnets", false) + ", inApp? " + inApp);

                        // send our values to be shown on dialog
                        Intent receiverIntent = new Intent(getApplicationContext().getPackageName() + ".ACTION_COMMAND_TRIGGER_RECEIVER");
                        // The raw values are broadcast on every event, whatever the thresholds
                        // decide, so a configuration dialog can show live readings.
                        receiverIntent.putExtra(getApplicationContext().getPackageName() + ".EXTRA_RECEIVE_UPDATES", true);
                        receiverIntent.putExtra(getApplicationContext().getPackageName() + ".EXTRA_MAGNETIC_SENSOR_VALUES", sensorEvent.values);
                        sendBroadcast(receiverIntent);

                        // A saved setting of 200 gives a window of 300 to 1000. A reading of 350
                        // enters car mode, 250 starts the exit countdown, and exactly 300 or
                        // anything from 1000 up does neither.
                        if (mT > sharedPrefs.getInt("incar_mode_configure_triggers_magnetic", 0) + 100 && mT < 1000) {
                            outOfCarCancel();
                            boolean carMode = sharedPrefs.getBoolean("incar_is_incar_mode", false);
                            // The car activity is launched only when car mode is off, the app is
                            // not in the foreground, and the stored trigger choice is the string
                            // "3".
                            if (!carMode && !inApp && Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == 3) {
                                // Both preferences are committed before the activity starts, so it
                                // reads the new mode. CLEAR_TASK starts it in a fresh task.
                                sharedPrefs.edit().putInt("toggle_application_mode", 1).commit();
                                sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();
                                Intent startIntent = new Intent(getApplicationContext().getPackageName() + ".START");
                                startIntent.putExtra(getApplicationContext().getPackageName() + ".Extra.FromExternalSrc", 3);
                                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(startIntent);
                            }
                        } else if (mT < sharedPrefs.getInt("incar_mode_configure_triggers_magnetic", 0) + 100 &&
                                (Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == 3)) {
                            // outOfCarStart does nothing unless car mode is on, so readings below
                            // the threshold are harmless while already out of the car.
                            outOfCarStart();
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
            }

            // Registered with the sensor chosen at first start and the normal delivery rate.
            sensorManager.registerListener(
                    sensorEventListener,
                    sensorMagneticField,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void magnetTriggerStop() {
        // The listener is unregistered but kept, and the flag is cleared so the next
        // magnetTriggerStart registers it again.
        if (sensorManager != null && sensorEventListener != null)
            sensorManager.unregisterListener(sensorEventListener);
        sensorListenerRegistered = false;
    }

    /**
     * Reacts to link connect and disconnect events of the saved device. Addresses are compared in
     * upper case, and the receiver acts only while discovery scan mode has not taken over.
     */
    private class BluetoothAutomaticConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String savedAddress = sharedPrefs.getString("incar_mode_bluetooth_chooser", "none");
            // check if it is our saved device
            if (device.getAddress().toUpperCase(Locale.getDefault()).equals(savedAddress.toUpperCase()) && !usingBtScan) {
                // Once set, discoverDevices stops starting discovery and relies on these
                // connection events alone.
                usingBtAutoConnect = true;
                Log.d("SimplePhone bt", "--------------------using auto-connect loop mode!");
                if (intent.getAction().equals
                        (BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    Log.d("SimplePhone bt", "===our device CONNECTED!");
                    outOfCarCancel();
                    boolean carMode = sharedPrefs.getBoolean("incar_is_incar_mode", false);
                    // Same launch rule as the magnetic trigger, but keyed to the stored trigger
                    // choice "1", with 1 passed as the external source.
                    if (!carMode && !inApp && Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == 1 &&
                            !sharedPrefs.getBoolean("incar_is_incar_mode", false)) {
                        sharedPrefs.edit().putInt("toggle_application_mode", 1).commit();
                        sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();
                        Intent startIntent = new Intent(getApplicationContext().getPackageName() + ".START");
                        startIntent.putExtra(getApplicationContext().getPackageName() + ".Extra.FromExternalSrc", 1);
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(startIntent);
                    }
                } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    Log.e("SimplePhone bt", "===our device DISCONNECTED!");
                    // A disconnect of the saved device starts the delayed exit, and a reconnect
                    // within the delay cancels it through outOfCarCancel.
                    outOfCarStart();
                }
            }
        }
    }

    /**
     * Handles one discovery round: it watches found devices for the saved address, and when the
     * round finishes it decides whether to keep polling.
     */
    private class BluetoothDeviceFoundReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);//Get the BluetoothDevice object from the Intent
                Log.v("SimplePhone bt", "[DEVICE]: " + device.getName() + ", MAC: " + device.getAddress());

                String savedAddress = sharedPrefs.getString("incar_mode_bluetooth_chooser", "none");
                // The device address is compared as reported against the saved address in upper
                // case.
                if (device.getAddress().equals(savedAddress.toUpperCase(Locale.getDefault()))) {
                    Log.e("SimplePhone bt", "found our saved device!");
                    btDeviceFound = true;
                    // Discovery is cancelled as soon as the saved device is seen, which shortens
                    // the round.
                    btAdapter.cancelDiscovery();
                    boolean carMode = sharedPrefs.getBoolean("incar_is_incar_mode", false);
                    if (!carMode && !inApp && Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == 1 &&
                            !sharedPrefs.getBoolean("incar_is_incar_mode", false)) {
                        sharedPrefs.edit().putInt("toggle_application_mode", 1).commit();
                        sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();
                        Intent startIntent = new Intent(getApplicationContext().getPackageName() + ".START");
                        startIntent.putExtra(getApplicationContext().getPackageName() + ".Extra.FromExternalSrc", 1);
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(startIntent);
                    }
                }

            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // When a round ends without the device, car mode is cleared directly, with no
                // countdown.
                Log.v("SimplePhone bt", "discovery finished! Device found: " + btDeviceFound);

                //if we didn't find the car BT, setInCarMode to false
                if (!btDeviceFound) {
                    sharedPrefs.edit().putBoolean("incar_is_incar_mode", false).commit();
                }

                //check if we persist being in bt loop
                if (!usingBtAutoConnect && btDeviceFound) {
                    // Scan mode is adopted only when discovery found the device and auto-connect
                    // has not already claimed control.
                    usingBtScan = true;
                }

                // The found flag is reset so each round starts fresh.
                btDeviceFound = false;
                if (usingBtScan) {
                    Log.d("SimplePhone bt", "--------------------using device discovery mode!");
                    // In scan mode the next discovery round is scheduled 5000 ms later, which
                    // forms a polling loop. Outside scan mode no further round is scheduled.
                    btDisabledHandler.postDelayed(btDisabledRunnable, 5000);
                }
            }
        }
    }

    private void nfcTriggerStart() {
        // The NFC trigger only toggles this flag; no detector is started here.
        if (!nfcTriggerEnabled) nfcTriggerEnabled = true;
    }

    private void nfcTriggerStop() {
        if (nfcTriggerEnabled) nfcTriggerEnabled = false;
    }

    private void bluetoothTriggerStart() {
        // Returns unless Bluetooth is the selected trigger. The handler and runnable are created
        // once and reused by later restarts.
        if (currentTrigger != 1) return;
        if (btAdapter == null)
            btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btDisabledHandler == null) btDisabledHandler = new Handler();
        if (btDisabledRunnable == null)
            btDisabledRunnable = new Runnable() {
                public void run() {
                    discoverDevices();
                }
            };
        // check if BT adapter is enabled and start discovering
        discoverDevices();

        // The found receiver object survives bluetoothTriggerStop, and the flag alone decides
        // whether it needs registering again.
        if (btDeviceFoundReceiver == null)
            btDeviceFoundReceiver = new BluetoothDeviceFoundReceiver();
        // find devices
        if (!btDeviceFoundReceiverRegistered) {
            btDeviceFoundReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(btDeviceFoundReceiver, intentFilter);
        }
    }

    private void bluetoothTriggerStop() {
        // Stops any discovery and pending retries. The auto-connect receiver is nulled so
        // discoverDevices creates a new one on the next start.
        if (btAdapter != null && btAdapter.isDiscovering())
            btAdapter.cancelDiscovery();
        if (btDisabledHandler != null)
            btDisabledHandler.removeCallbacksAndMessages(null);
        if (btDeviceFoundReceiver != null && btDeviceFoundReceiverRegistered) {
            btDeviceFoundReceiverRegistered = false;
            unregisterReceiver(btDeviceFoundReceiver);
        }
        if (btAutoConnectReceiver != null && btAutoConnectReceiverRegistered) {
            btAutoConnectReceiverRegistered = false;
            unregisterReceiver(btAutoConnectReceiver);
            btAutoConnectReceiver = null;
        }

        // Both mode flags are cleared so the next start can pick scan or auto-connect again.
        usingBtScan = false;
        usingBtAutoConnect = false;
    }

    private void discoverDevices() {
        // btAdapter and btDisabledHandler must already be set, which bluetoothTriggerStart does
        // before its first call.
        if (btAdapter.isEnabled()) {
            Log.v("SimplePhone bt", "starting bt loop! usingBtScan: " + usingBtScan + ", usingBtAutoConnect: " + usingBtAutoConnect);
            //start discovering for bt devices
            if (!usingBtAutoConnect) btAdapter.startDiscovery();

            //start auto connect receiver
            if (btAutoConnectReceiver == null && !btAutoConnectReceiverRegistered) {
                // The auto-connect receiver is registered on the first pass with the adapter
                // enabled and stays registered until bluetoothTriggerStop.
                btAutoConnectReceiverRegistered = true;
                btAutoConnectReceiver = new BluetoothAutomaticConnectReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                registerReceiver(btAutoConnectReceiver, filter);
            }

            // Clears pending retries, so a call from resetBluetoothLoops does not leave a second
            // loop running.
            btDisabledHandler.removeCallbacksAndMessages(null);
        } else {
            Log.v("SimplePhone bt", "Adapter not enabled, going thru handler loop.");

            if (Integer.parseInt(sharedPrefs.getString("incar_mode_choose_trigger", "-1")) == 1) {
            }

            // While the adapter stays off, this call repeats every 10000 ms, because the runnable
            // calls back into discoverDevices.
            btDisabledHandler.postDelayed(btDisabledRunnable, BT_DISABLED_RETRY_DELAY_MILLIS);
        }
    }

    private void outOfCarStart() {
        //run thru handler for x seconds
        if (!outOfCarTriggered && sharedPrefs.getBoolean("incar_is_incar_mode", false)) {
            Log.d("SimplePhone outOfCar", "outOfCarTriggered!");
            outOfCarTriggered = true;
            outOfCarHandler.removeCallbacksAndMessages(null);
            outOfCarHandler.postDelayed(outOfCarRunnable, OUT_OF_CAR_EXIT_DELAY_MILLIS);
        }
    }

    private void outOfCarCancel() {
        // Cancels the pending exit only if one was started. The flag is cleared so a later exit
        // can start a new countdown.
        if (outOfCarTriggered) {
            Log.d("SimplePhone outOfCar", "got back in car, stopping outOfCarTriggered!");
            outOfCarTriggered = false;
            outOfCarHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Receiver class for catching broadcast-ed commands from the application
     */
    private class ServiceCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // check if stopping command has been received
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_STOP_MAGNETIC_FIELD_SERVICE")) {
                stopService();
            }

            if (intent.hasExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP")) {
                inApp = intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", false);
                Log.v("SimpleAppStuff", "got inApp: " + inApp);
            }

            // This forces inApp to true, so live readings flow to the dialog without launching the
            // car activity. magnetTriggerStart still requires currentTrigger 3.
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_START_MAGNETS_FOR_DIALOG")) {
                inApp = true;
                magnetTriggerStart();
            }

            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_CURRENTLY_SELECTED_TRIGGER")) {
                currentTrigger = intent.getIntExtra(getApplicationContext().getPackageName() + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", -1);
                startProperTriggerLoop();
            }

            // Replies with the NFC flag and inApp on a separate broadcast action.
            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_PUBLISH_NFC_TRIGGER_STATUS")) {
                Intent receiverIntent = new Intent(getApplicationContext().getPackageName() + ".ACTION_NFC_DETECTOR_COMMAND");
                receiverIntent.putExtra(getApplicationContext().getPackageName() + ".EXTRA_NFC_DETECTOR_ENABLED", nfcTriggerEnabled);
                receiverIntent.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", inApp);
                sendBroadcast(receiverIntent);
            }

            if (intent.hasExtra(getApplicationContext().getPackageName() + ".EXTRA_RESET_BLUETOOTH_LOOPS")) {
                resetBluetoothLoops();
            }
        }
    }

    private void resetBluetoothLoops() {
        // Clearing both mode flags lets the next round choose scan or auto-connect again.
        // Discovery restarts at once only while Bluetooth is the selected trigger.
        Log.i("SimplePhone bt", "reset Bluetooth loops.");
        usingBtScan = false;
        usingBtAutoConnect = false;
        if (currentTrigger == 1)
            discoverDevices();
    }

}
