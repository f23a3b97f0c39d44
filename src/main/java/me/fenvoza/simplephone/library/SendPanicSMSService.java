package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Sends the panic text message to the first carer with a stored phone number.
 */
public class SendPanicSMSService extends Service {

	private StopServiceReceiver stopServiceReceiver;
	private String number;


	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SmsManager smsManager = SmsManager.getDefault();
		// With no usable carer entry nothing is sent, but the receiver is still registered and
		// waits for the stop broadcast.
		if (getIfNum()) {
			smsManager.sendTextMessage(number, null,
					getString(R.string.panic_text_message), null, null);
		}
		stopServiceReceiver = new StopServiceReceiver();
		registerReceiver(stopServiceReceiver, new IntentFilter(
				".ServiceFilter"));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Walks Carer_0, Carer_1, ... in order and stops at the first missing key, so a gap ends the
	 * search. Only an entry splitting on "::" into exactly three fields is used, and its middle
	 * field becomes the number, e.g. "a::5551234::b" gives "5551234".
	 */
	private boolean getIfNum() {
		SharedPreferences sp = getSharedPreferences("me.fenvoza.simplephone.preferences.Carers",
				MODE_PRIVATE);
		int i = 0;
		String nullStr = "null";
		while (!(sp.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, nullStr))
				.equals(nullStr)) {
			String unParsed = sp.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + i,
					nullStr);
			String[] parsed = unParsed.split("::");
			if (parsed.length == 3) {
				Log.d("Launcher", "phoneNum unParsed: " + unParsed);
				number = parsed[1];
				return true;
			}
			i++;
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
