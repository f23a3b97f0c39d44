package me.fenvoza.simplephone.customcallscreen.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telecom.TelecomManager;

/**
 * Answers the ringing call and finishes immediately.
 */

public class AcceptCallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the permission to answer calls the call keeps ringing; the failure is only logged.
		try {
			TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
			telecomManager.acceptRingingCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
