/*
 * An empty activity whose window flag wakes the display. It sets no content view and calls finish
 * inside onCreate, so it never stays open.
 */
package me.fenvoza.simplephone.customcallscreen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Turns the screen on and finishes immediately.
 */

public class BlankCallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		finish();
	}
}
