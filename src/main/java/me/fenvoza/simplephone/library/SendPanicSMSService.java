/*
 * On each start command, finds the first contact with a non-empty number and, if there is one,
 * sends it the panic text from resources through the default SmsManager. It also registers one
 * receiver for the ".ServiceFilter" action, and that broadcast unregisters the receiver and stops
 * the service. START_NOT_STICKY means the service is not recreated after being killed.
 */
package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Sends the panic text message to the first carer with a stored phone number.
 */
public class SendPanicSMSService extends Service {

	/**
	 * Non-null only while registered. The null check in onStartCommand keeps repeated starts from
	 * registering a second receiver, and stop() clears it.
	 */
	private StopServiceReceiver stopServiceReceiver;
	/**
	 * Set only by getIfNum and read only after it has returned true.
	 */
	private String number;


	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SmsManager smsManager = SmsManager.getDefault();
		// The text is sent on every start command, so two starts send two messages.
		if (getIfNum()) {
			smsManager.sendTextMessage(number, null,
					getString(R.string.panic_text_message), null, null);
		}
		if (stopServiceReceiver == null) {
			stopServiceReceiver = new StopServiceReceiver();
			registerReceiver(stopServiceReceiver, new IntentFilter(
					".ServiceFilter"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Takes the first carer of the contacts list that has a phone number.
	 */
	private boolean getIfNum() {
		// Returns on the first match. An empty list, or numbers that are all null or empty, gives
		// false and leaves number unchanged.
		for (Contact carer : SimpleUtil.getContactList(this, true, false)) {
			if (carer.getNumber() != null && carer.getNumber().length() > 0) {
				Log.d("Launcher", "phoneNum: " + carer.getNumber());
				number = carer.getNumber();
				return true;
			}
		}
		return false;
	}

	private void stop() {
		Log.v("sm", "stop");
		unregisterReceiver(stopServiceReceiver);
		stopServiceReceiver = null;
		stopSelf();
	}

	private class StopServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stop();

		}
	}

}
