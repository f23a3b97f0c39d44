/*
 * A full-screen message screen with two modes, chosen by the EXTRA_ACTIVITY_TYPE intent extra. In
 * "exit" mode it shows a warning header and runs a five-second ExitTimer. Each tick rewrites the
 * countdown text. When the timer finishes, it sets a result, finishes the screen, opens the home
 * launcher, clears the in-car flag and broadcasts a stop command. In "displayfull" mode it shows
 * the text passed in EXTRA_COUNTDOWN_TEXT. setLayout builds the views from the intent and runs
 * again on configuration changes. onPause cancels the timer, and nothing restarts it.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class ExitScreen extends SimplePhoneActivity {

	private SimpleHeader header;
	private SimpleFooter footer;
	private TextView exitTxt;
	
	/**
	 * setLayout shows this text. It starts empty, so exit mode is blank until the first tick.
	 * After a rebuild it shows the last countdown message, or the passed text in displayfull mode.
	 */
	private String countDownText = "";
	
	// countdown timer: 5 seconds
	private CountDownTimer exitApp;
	
	public static String EXTRA_ACTIVITY_TYPE = "me.fenvoza.simplephone.CountdownScreen.EXTRA_ACTIVITY_TYPE";
	public static String EXTRA_COUNTDOWN_TEXT = "me.fenvoza.simplephone.CountdownScreen.EXTRA_COUNTDOWN_TEXT";
	
	// countdown is used on exiting the app
	public static String TYPE_APP_EXIT = "exit";
	// screen is used to display full text to the user
	public static String TYPE_DISPLAY_FULL = "displayfull";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
		
		Intent intent = getIntent();
		
		// Without the extra, no header text is set and no timer runs.
		if (intent.hasExtra(EXTRA_ACTIVITY_TYPE)) {
			// depending on what type parameter was passed on, decision is made what to do
			String startType = intent.getStringExtra(EXTRA_ACTIVITY_TYPE);
			if (startType.equals(TYPE_APP_EXIT)) {
				// A run of 5000 ms with a 1000 ms interval gives one onTick about every second,
				// then onFinish.
				exitApp = new ExitTimer(this, 5000, 1000);
				exitApp.start();
			}
		}
	}
	
	private void setLayout() {
		setContentView(R.layout.activity_layout_blue_bg);

		header = new SimpleHeader(findViewById(R.id.header_root));
		footer = new SimpleFooter(this);

		Intent intent = getIntent();
		
		if (intent.hasExtra(EXTRA_ACTIVITY_TYPE)) {
			String startType = intent.getStringExtra(EXTRA_ACTIVITY_TYPE);
			
			if (startType.equals(TYPE_APP_EXIT)) {
				// set layout if app exit was started
				header.setIcon(R.drawable.header_icon_warning);
				header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_red)));
				header.setText(R.string.warning);
			} else if (startType.equals(TYPE_DISPLAY_FULL)) {
				// set layout if display full was started
				header.setIcon(R.drawable.header_icon_text);
				header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
				header.setText(R.string.read);
				
				countDownText = intent.getStringExtra(EXTRA_COUNTDOWN_TEXT);
			}
		}
		
		// In portrait the footer's first row is removed; in landscape it is hidden.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			footer.removeRow(0);
		else
			footer.hideRow(0);
		
		footer.getButton(2).setVisibility(View.INVISIBLE);
		
		exitTxt = (TextView) findViewById(R.id.helpText);
		((ScrollView) findViewById(R.id.scroll)).setBackgroundResource(R.drawable.msg_bg);
		exitTxt.setTextColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		
		exitTxt.setText(countDownText);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_layout_blue_bg_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.activity_layout_blue_bg_root));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The countdown stops as soon as the screen is paused. onResume does not start it again,
		// so the app is not closed.
		if (exitApp != null)
			exitApp.cancel();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// rebuild the layout for the new configuration
		setLayout();
	}
	
	private static class ExitTimer extends CountDownTimer {

		private WeakReference<ExitScreen> activityRef;
		/**
		 * This counter starts at 5 and drops by one on each tick, with a floor of 0.
		 * CountDownTimer delivers the first tick right after start, so the first message shows 4.
		 */
		private int millis = 5; // time to exit application (in seconds)
		
		public ExitTimer(ExitScreen activity, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			activityRef = new WeakReference<ExitScreen>(activity);
		}

		@Override
		public void onFinish() {
			ExitScreen activity = activityRef.get();
			if (activity != null) {

				// show message to the user that application is being stopped 
				activity.countDownText = activity.getString(R.string.exit_app) + " " + "0"
							+ " " + activity.getString(R.string.seconds);
				activity.exitTxt.setText(activity.countDownText);
				
				// The result is set before finish, so the starting activity receives it.
				activity.setResult(OptionsMenu.RESULT_APP_EXIT);
				
				// exit app
				activity.finish();
				
				// start default Android launcher (home screen)
				activity.startDefaultLauncher();

				// turn off in-car mode and stop the magnetic field service
				activity.stopInCarMode();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			ExitScreen activity = activityRef.get();
			if (activity != null) {
				if (millis > 0) {
					millis--;
				}
				activity.countDownText = activity.getString(R.string.exit_app) + " " + millis
						+ " " + activity.getString(R.string.seconds);
				activity.exitTxt.setText(activity.countDownText);
			}
		}
		
	}
	
	private void stopInCarMode() {
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// commit writes the flag synchronously, before the broadcast is sent.
		prefs.edit().putBoolean("incar_is_incar_mode", false).commit();

		// stop magnetic field service
		Intent i = new Intent(
				"me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		// The extra name is built from the package name: a package "p" gives
		// "p.EXTRA_STOP_MAGNETIC_FIELD_SERVICE".
		i.putExtra(getApplicationContext().getPackageName()
				+ ".EXTRA_STOP_MAGNETIC_FIELD_SERVICE", true);
		sendBroadcast(i);

	}
	
	private void startDefaultLauncher() {
		// Exit app to launcher
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		// The launcher is started with an ACTION_MAIN/CATEGORY_HOME intent. CLEAR_TOP with
		// SINGLE_TOP reuses an existing home instance instead of stacking a new one.
		startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(startMain);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// block Menu button
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
