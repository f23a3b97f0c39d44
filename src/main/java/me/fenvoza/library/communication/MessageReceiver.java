package me.fenvoza.library.communication;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.generic.SimpleUtil;
import me.fenvoza.simplephone.library.CarerActiveStatus;
import me.fenvoza.simplephone.library.Launcher2;
import me.fenvoza.simplephone.library.RemoteSettingsUpdate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import si.torvenia.library.mobilisuperlibrary.R;
import si.torvenia.senseview.library.SenseViewServiceAndroid;

public class MessageReceiver extends BroadcastReceiver {
	private static final int CANCEL_MONITORING_TIME = 120000;// 120 seconds
	private static final int SEND_ONLINE_STATUS = 20000;// 20 seconds
	private static SharedPreferences default_preferences;
	private String[] keywords;
	private Runnable cancelMonitoringRunnable;
	private String TAG = "SPMsgReceiver";
	private Runnable sendOnlineStatusRunnable;
	private PowerManager.WakeLock wakelock;
	public String sensordataServer = "https://sensors.example/";
	private Handler cancelMonitoringHandler = new Handler(),
			sendOnlineStatusHandler = new Handler();
	private WeakReference<Launcher2> launcherRef;
	private int onLineRequestCount = 0;

	private MessageAPI msgAPI;
	MessageRunnable mrSenseViewSendData = new MessageRunnable(null, null) {
		@Override
		public void run() {
			final String keyword = getKeyword();
			Log.i(TAG, "DATA Received message:" + getMessage()
					+ ". With keyword:" + keyword + ".");
			if (keyword.equalsIgnoreCase("monitor")) {
				// we have to check if the sender is a registered contact
				// and if it is a carer otherwise ignore! We have to know when
				// to stop sending data so this is limited to starting or
				// restarting the sending.

				String sender = getSender();
				Contact carer = SimpleUtil.getContactFromRabbitId(launcherRef
						.get().getApplicationContext(), sender);
				if (carer == null) {
					Log.w(TAG, "received message sender:"
							+ sender
							+ " not found in database");
				} else if (!carer.isCarer()) {
					Log.w(TAG, "sender:"
							+ sender
							+ " is not a carer");
				} else {
					// all checks ok - if the received message includes
					// keep-alive we just reset the timer, else we restart
					// the services and start sending data back to the
					// cloud.

					final String messageBody = getMessage();
					if (messageBody.contains("keep-alive")) {
						Log.w(TAG, "keep-alive");
						if (cancelMonitoringHandler != null
								&& cancelMonitoringRunnable != null) {
							Log.w(TAG, "reset timer");
							cancelMonitoringHandler
									.removeCallbacks(cancelMonitoringRunnable);
							cancelMonitoringHandler.postDelayed(
									cancelMonitoringRunnable,
									CANCEL_MONITORING_TIME);
						} else {
							// recreate timer and reset handler
							setupCancelMonitoringRunnable();
							cancelMonitoringHandler = new Handler();
							cancelMonitoringHandler.postDelayed(
									cancelMonitoringRunnable,
									CANCEL_MONITORING_TIME);
						}

					} else if (messageBody.contains("stop")) {
						Log.w(TAG, "stop senseview services");
						stopServices();
					} else {
						// send data to cloud
						Log.w(TAG, "START senseview services");
						stopServices();
						final String msg = messageBody.replace("@monitor ", "").trim();
						// list to send
						final String[] sensorArray = msg.split(";");

						startMeasurementsForItaly(sensorArray);

						final int session = default_preferences.getInt(
								launcherRef.get().getString(
										R.string.preference_key_sensordata_session_id),
								-1);

						Log.i(TAG, "session:" + session
								+ ". Sending message:@monitor " + session
								+ ". To:" + getSender());
						msgAPI.send("@monitor " + session + "|"
								+ getReceiver() + "|" + getSender() + "|"
								+ 0, getSender(), MessageAPI.Transport.MSG);
						cancelMonitoringHandler.postDelayed(
								cancelMonitoringRunnable, CANCEL_MONITORING_TIME);
					}
				}
			}
		}
	};

	MessageRunnable positionRunnable = new MessageRunnable(null, null) {
		@Override
		public void run() {
			final String keyword = getKeyword();
			Log.i(TAG, "POSITION Received message:" + getMessage()
					+ ". With keyword:" + keyword + ".");
			if (keyword.equalsIgnoreCase("position")) {
				// the sender has to be a registered contact and a carer,
				// otherwise ignore!
				String sender = getSender();
				Contact carer = SimpleUtil.getContactFromRabbitId(launcherRef
						.get().getApplicationContext(), sender);
				if (carer == null) {
					Log.w(TAG, "received message sender:"
							+ sender
							+ " not found in database");
					return;
				} else if (!carer.isCarer()) {
					Log.w(TAG, "sender:"
							+ sender
							+ " is not a carer");
					return;
				}
				// send data to the sender!
				final String message = getMessage();
				if (message.contains("refresh")) {

					final LocationManager lm = (LocationManager) launcherRef
							.get().getSystemService(Context.LOCATION_SERVICE);

					lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {

						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

						@Override
						public void onLocationChanged(Location location) {
							final double longitude, latitude, accuracy;
							longitude = location.getLongitude();
							latitude = location.getLatitude();
							accuracy = location.getAccuracy();
							final String answer = longitude + ";" + latitude + ";"
									+ accuracy;

							msgAPI.send("@position " + answer + "|"
											+ getReceiver() + "|" + getSender()
											+ "|" + 0, getSender(),
									MessageAPI.Transport.MSG);
						}
					}, null);



					Location location = lm
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					String answer = "none";
					if (location != null) {
						final double longitude, latitude, accuracy;
						longitude = location.getLongitude();
						latitude = location.getLatitude();
						accuracy = location.getAccuracy();
						answer = longitude + ";" + latitude + ";" + accuracy;
					}

					try {
						msgAPI.send("@position " + answer + "|"
										+ getReceiver() + "|" + getSender() + "|"
										+ 0, getSender(),
								MessageAPI.Transport.MSG);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}
		}
	};

	// "@settings <setting> <value> ..." from a carer: applied and answered by RemoteSettingsUpdate
	MessageRunnable remoteSettingsRunnable = new MessageRunnable(null, null) {
		@Override
		public void run() {
			Intent i = new Intent(launcherRef.get(), RemoteSettingsUpdate.class);
			i.putExtra("message", "@" + getKeyword() + getMessage());
			i.putExtra("sender", getSender());
			i.putExtra("transType", getTransport_type().ordinal());
			launcherRef.get().startService(i);
		}
	};

	// "@active" / "@inactive" by SMS from a carer: set and answered by CarerActiveStatus, which
	// knows carers by their phone numbers
	MessageRunnable carerStatusRunnable = new MessageRunnable(null, null) {
		@Override
		public void run() {
			if (getTransport_type() != MessageAPI.Transport.SMS) {
				return;
			}
			Intent i = new Intent(launcherRef.get(), CarerActiveStatus.class);
			i.putExtra("message", "@" + getKeyword() + getMessage());
			i.putExtra("sender", getSender());
			launcherRef.get().startService(i);
		}
	};

	public MessageReceiver(Launcher2 launcher2) {
		this.launcherRef = new WeakReference<Launcher2>(launcher2);
		default_preferences = PreferenceManager
				.getDefaultSharedPreferences(launcherRef.get()
						.getApplicationContext());
		keywords = new String[] { "monitor", "position", "settings",
				launcher2.getString(R.string.change_active), launcher2.getString(R.string.change_inactive) };
		MessageRunnable[] runnables = { mrSenseViewSendData, positionRunnable, remoteSettingsRunnable,
				carerStatusRunnable, carerStatusRunnable };

		msgAPI = new MessageAPI(runnables, launcherRef.get()
				.getApplicationContext(), keywords, null);

		// wakelock to keep CPU alive while measuring
		PowerManager pm = (PowerManager) launcherRef.get().getSystemService(
				Context.POWER_SERVICE);
		wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"BrineTra WakeLock");

		setupCancelMonitoringRunnable();
	}

	public void cancelOnlineStatusRequests() {
		sendOnlineStatusHandler.removeCallbacks(sendOnlineStatusRunnable);
		sendOnlineStatusHandler = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.hasExtra("MQTTCommand")) {

			String command = intent.getStringExtra("MQTTCommand");
			if (command.equals("isOnline")) {
				boolean isonline = intent.getBooleanExtra("message", true);
				if (!isonline) {
					//custom rabbit service is offline - try to reconnect
					Log.i("onlineStatus", "try restarting messaging service");
					Intent iMQTT = new Intent("MQTTReceiver");
					iMQTT.putExtra("MQTTCommand", "reconnect");
					launcherRef.get().sendBroadcast(iMQTT);
				} else {
					Log.i("onlinestatus", "Messaging service is online");
				}
				//reset online request counter
				onLineRequestCount = 0;

			}

		} else {
			String message = intent.getStringExtra("message");
			Log.d(TAG, "MESSAGE RECEIVED : " + message);
			msgAPI.receive(message, "", MessageAPI.Transport.MSG);
		}

	}

	public void stopServices() {
		if (wakelock.isHeld())
			wakelock.release();
		Log.e("WakeLock", "release WKAKELOCK");
		if (cancelMonitoringHandler != null && cancelMonitoringRunnable != null)
			cancelMonitoringHandler.removeCallbacks(cancelMonitoringRunnable);
		Intent myIntent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
		myIntent.putExtra("si.torvenia.senseview.ConnectServiceCommandType",
				"si.torvenia.senseview.CommandStopServices");
		myIntent.putExtra("KeepBeacons", true);
		launcherRef.get().getApplicationContext().sendBroadcast(myIntent);
	}

	private void setupCancelMonitoringRunnable() {
		if (cancelMonitoringRunnable == null) {
			cancelMonitoringRunnable = new Runnable() {

				@Override
				public void run() {
					stopServices();
				}
			};
		}
		if (sendOnlineStatusRunnable == null) {
			sendOnlineStatusRunnable = new Runnable() {

				@Override
				public void run() {
					//send request for online status
					if (onLineRequestCount < 1) {
						Log.i(TAG, "online status request #"
								+ onLineRequestCount);
						Intent iMQTT = new Intent("MQTTReceiver");
						iMQTT.putExtra("MQTTCommand", "isOnline");
						launcherRef.get().sendBroadcast(iMQTT);
						onLineRequestCount++;
						sendOnlineStatusHandler.postDelayed(
								sendOnlineStatusRunnable, SEND_ONLINE_STATUS);
					} else {
						//if didn't respond 1 times restart service
						Log.i(TAG,
								"service didn't respond with online status "
										+ onLineRequestCount
										+ " times. Restarting service");
						Intent iMQTT = new Intent("MQTTReceiver");
						iMQTT.putExtra("MQTTCommand", "Disconnect");
						launcherRef.get().sendBroadcast(iMQTT);
						Intent iMQTTStop = new Intent();
						iMQTTStop.setClassName("si.senlab.mqttservice",
								"si.senlab.mqttservice.MQTTService");
						launcherRef.get().stopService(iMQTTStop);
						Intent iMQTTStart = new Intent();
						iMQTTStart.setClassName("si.senlab.mqttservice",
								"si.senlab.mqttservice.MQTTService");
						String topic = default_preferences.getString(
								"me.fenvoza.simplephone.library.rabbit.username",
								"");
						iMQTTStart.putExtra("topic", topic);

						iMQTTStart.putExtra("server", "tcp://sensors.example:1883");
						iMQTTStart
								.putExtra("broadcastReceiver",
										"me.fenvoza.simplephone.library.messaging.receiver");
						iMQTTStart
								.putExtra("onlineStatusReceiver",
										"me.fenvoza.simplephone.library.messaging.status.receiver");
						launcherRef.get().startService(iMQTTStart);
						onLineRequestCount = 0;
						//start request for online status again
						sendOnlineStatusHandler.postDelayed(
								sendOnlineStatusRunnable, SEND_ONLINE_STATUS);

					}

				}
			};
		}
		if (sendOnlineStatusHandler == null) {
			sendOnlineStatusHandler = new Handler();
		}
		sendOnlineStatusHandler.postDelayed(sendOnlineStatusRunnable,
				SEND_ONLINE_STATUS);

	}

	private long startMeasurementsForItaly(String[] sensors) {

		// first check if we have a session number, if not get new one
		long session = default_preferences
				.getInt(launcherRef.get().getString(
						R.string.preference_key_sensordata_session_id), -1);
		boolean useRabbit = default_preferences.getBoolean(launcherRef.get()
				.getString(R.string.preference_key_use_rabbit), false);
		Log.i(TAG, "starting measuring for session = " + session);

		// get session id
		if (session == -1) {
			String uname = default_preferences.getString(
					"me.fenvoza.simplephone.library.rabbit.username", null);
			String pass = default_preferences.getString(
					"me.fenvoza.simplephone.library.rabbit.password",
					null);
			Log.i(TAG, "useRabbit uname = " + useRabbit + " " + uname);

			if (useRabbit && pass != null && uname != null) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("username", uname));
				nameValuePairs.add(new BasicNameValuePair("password", pass));
				nameValuePairs.add(new BasicNameValuePair("database",
						"sensordata"));
				Log.i(TAG, "prepare credentials check");
				AsyncSslCall checkCredentials = new AsyncSslCall("SSL_PASSWORD_PLACEHOLDER",
						"iotool_io.crt", "iotool_ioTrustStorePKCS12",
						default_preferences.getString("sensordataserver", sensordataServer) + "android/register.php",
						nameValuePairs, launcherRef.get()
								.getApplicationContext());
				String serverAnswer = "";
				try {
					Log.i(TAG, "check credentials");
					serverAnswer = (String) checkCredentials.execute().get();
					Log.i(TAG, "credentials got = " + serverAnswer);

					if (serverAnswer != null
							&& serverAnswer.startsWith("success")) {

						int session_id = Integer.parseInt(serverAnswer
								.split(":")[1]);
						// store session id
						SharedPreferences.Editor edit = default_preferences
								.edit();
						edit.putInt(
								launcherRef.get().getString(
										R.string.preference_key_sensordata_session_id),
								session_id);
						edit.commit();
						session = session_id;

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

			}
		}

		startSensViewServicesForSensors(sensors, session);
		return session;
	}

	private void startSensViewServicesForSensors(String[] sensors, long session) {
		LinkedList<String> mghSensors = new LinkedList<String>();
		LinkedList<String> mytSensors = new LinkedList<String>();
		LinkedList<String> bh3Sensors = new LinkedList<String>();
		LinkedList<String> persSensors = new LinkedList<String>();
		LinkedList<String> andSensors = new LinkedList<String>();

		// first divide sensors according to device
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
			} else {
				Log.i(TAG, "misfit sensor:" + sensor);
			}
		}

		String mghMac = default_preferences.getString(
				"me.fenvoza.simplephone.library.sensors.glucose_mac",
				"00:00:00:00:00:00");
		String mytMac = default_preferences.getString(
				"me.fenvoza.simplephone.library.sensors.mytech_mac",
				"00:00:00:00:00:00");
		String bh3Mac = default_preferences
				.getString(
						"me.fenvoza.simplephone.library.sensors.bh3_mac",
						"00:00:00:00:00:00");
		String persMac = default_preferences.getString(
				"me.fenvoza.simplephone.library.sensors.peers_mac",
				"00:00:00:00:00:00");

		// start MGH service
		if (mghSensors != null && !mghSensors.isEmpty()) {
			Intent i = new Intent();
			i.setClassName("si.torvenia.senseview.servicemyglucohealth",
					"si.torvenia.senseview.servicemyglucohealth.SenseViewServiceMyGlucoHealth");
			i.putExtra("si.torvenia.senseview.MACAddressExtra", mghMac);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
			i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");
			for (String sensor : mghSensors) {
				i.putExtra(sensor, true);
			}

			launcherRef.get().startService(i);
		}

		if (mytSensors != null && !mytSensors.isEmpty()) {
			// start MYT service
			Intent i = new Intent();
			i.setClassName("si.torvenia.senseview.servicemytech",
					"si.torvenia.senseview.servicemytech.SenseViewServiceMytech");
			i.putExtra("si.torvenia.senseview.MACAddressExtra", mytMac);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
			i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");
			for (String sensor : mytSensors) {
				i.putExtra(sensor, true);
			}
			launcherRef.get().startService(i);
		}

		if (bh3Sensors != null && !bh3Sensors.isEmpty()) {
			// start ZEP service
			Intent i = new Intent();
			i.setClassName("si.torvenia.senseview.servicezephyr",
					"si.torvenia.senseview.servicezephyr.SenseViewServiceZephyrBioHarness");
			Log.w(TAG, "bh3 mac:" + bh3Mac);
			i.putExtra("si.torvenia.senseview.MACAddressExtra", bh3Mac);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
			i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");
			for (String sensor : bh3Sensors) {
				i.putExtra(sensor, true);
			}
			Log.v(TAG, "starting bh3 service");
			launcherRef.get().startService(i);
		}

		if (persSensors != null && !persSensors.isEmpty()) {
			// start BCN service
			Intent i = new Intent();
			i.setClassName("si.torvenia.senseview.serviceblebeacons",
					"si.torvenia.senseview.serviceblebeacons.SenseViewServiceBLEBeacons");
			i.putExtra("si.torvenia.senseview.MACAddressExtraAPR", persMac);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
			i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");
			for (String sensor : persSensors) {
				i.putExtra(sensor, true);
			}
			launcherRef.get().startService(i);

		}
		if (andSensors != null && !andSensors.isEmpty()) {
			Log.v(TAG, "starting android service");
			// Start the Android SenseView Service
			final Intent i = new Intent(launcherRef.get(),
					SenseViewServiceAndroid.class);
			if (!wakelock.isHeld()) {
				wakelock.acquire();
			}
			Log.e("WakeLock", "ACQUIRE WAKELOCK");
			i.putExtra("si.torvenia.senseview.WifiMac",
					"00:00:00:00:00:00");
			// TODO check if we need a MAC Address here!
			i.putExtra("si.torvenia.senseview.BTMac", "00:00:00:00:00:00");
			i.putExtra("si.torvenia.senseview.MicThreshold", "5");
			i.putExtra("si.torvenia.senseview.MicInactivity", "30");
			i.putExtra("si.torvenia.senseview.MicAudioCodec", "0");
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
			i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
			i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");

			for (String sensor : andSensors) {
				i.putExtra(sensor, true);
			}
			launcherRef.get().startService(i);

		}
		// starting send service
		Intent intent = new Intent();
		intent.setClassName("si.torvenia.senseview.servicedatatransfer",
				"si.torvenia.senseview.servicedatatransfer.SenseViewServiceSendData");
		// set folder
		intent.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");

		// set bluetooth MAC - TODO check!!!
		intent.putExtra("si.torvenia.senseview.MACAddressExtra",
				BluetoothAdapter.getDefaultAdapter().getAddress());

		intent.putExtra("si.torvenia.senseview.SendListExtra", sensors);
		intent.putExtra("si.torvenia.senseview.DatabaseExtra", "sensordata");
		Log.v(TAG, "session for transfer =" + session);

		intent.putExtra("si.torvenia.senseview.SessionExtra", session);

		intent.putExtra("si.torvenia.senseview.SendIntervalExtra", 10);

		intent.putExtra("si.torvenia.senseview.ZephyrMac", bh3Mac);
		intent.putExtra("si.torvenia.senseview.MytechMac", mytMac);

		intent.putExtra("ServerUrl", "https://sensors.example/android/");
		intent.putExtra("si.torvenia.senseview.SSLPass", "SSL_PASSWORD_PLACEHOLDER");
		intent.putExtra("si.torvenia.senseview.UseSSL", true);
		// start service
		Log.v(TAG, "starting transfer service");
		launcherRef.get().startService(intent);
		Log.v(TAG, "starting transfer service");
	}

}
