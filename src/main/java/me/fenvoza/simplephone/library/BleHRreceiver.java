/*
 * Logs each broadcast from BLE sensors and reads a double-array extra from it. A private helper
 * can request a custom toast by broadcasting its text.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BleHRreceiver extends BroadcastReceiver {

	private final String TAG = "BLEHRReceiver";

	public BleHRreceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "received from BLE sensors");

		intent.getDoubleArrayExtra("si.torvenia.senseview.DataLEHHRMHR");
	}
	
	
	/**
	 * Sends a broadcast that carries the toast text as an extra; whatever listens for that action
	 * builds the toast.
	 */
	private void createCustomToast(String toastText, Context context){
		
		//send broadcast to custom Toast with attributes that produces the toast with custom view
		Log.i(TAG, "Sending toast broadcast:" + toastText);
		Intent tIntent = new Intent(
				"me.fenvoza.simplephone.library.createCustomToastBroadcast");

		tIntent.putExtra(
				"me.fenvoza.simplephone.library.toastTextExtra",
				toastText);

		context.sendBroadcast(tIntent);
		
		
	}

}
