/*
 * Settings screen for choosing how in-car mode is triggered: none (-1), Bluetooth (1), NFC (2) or
 * magnet (3). Each of the four rows has a text button and a check image button, and both map to
 * the same value. A choice is sent to InCarTriggerService, stored as a string under
 * "incar_mode_choose_trigger", and shown through the check marks. Footer button 2 becomes a
 * configure button for Bluetooth and magnet. Bluetooth configuration goes through the
 * adapter-enable prompt and the BluetoothTrigger picker, and onActivityResult saves the picked
 * device and tells the service to reset its Bluetooth loops.
 */
package me.fenvoza.library.triggers;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class SelectInCarTrigger extends SimplePhoneActivity {

	/**
	 * Check-mark buttons, one per row; setCheckedUnchecked paints the selected one green with a
	 * check and the rest red with a cross.
	 */
	private ImageButton btnprefsGreen, btnprefsYellow, btnprefsBlue,
			btnprefsRed;
	/**
	 * btnHelp holds footer button 2, which is reused as the configure button for the selected
	 * trigger.
	 */
	private Button btnGreen, btnYellow, btnBlue, btnRed, btnHelp;

	private SimpleHeader header;
	private SimpleFooter footer;

	private SharedPreferences defaultSharedPreferences;
	/**
	 * A single editor is created in onCreate and reused by startTrigger for every commit.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Refreshed in onResume and read by FooterClickListener to decide whether to open the
	 * Bluetooth picker directly.
	 */
	private boolean bluetoothEnabled = false;

	/**
	 * Read from "show_help" (default true) and passed to the footer button's long-click help.
	 */
	private boolean showHelp=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_settings);
		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = defaultSharedPreferences.edit();
		
		showHelp = defaultSharedPreferences.getBoolean("show_help", true);

		setViews();
		// setViews must run first, because setIncarPreferencesDisplayed uses btnHelp, which
		// setViews assigns. The default "-1" parses to -1, which hides the configure button.
		setIncarPreferencesDisplayed(Integer.parseInt(defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1")));
            
        adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.activity_layout_four_button_settings_root));
	}

	private void setViews() {
		btnGreen = (Button) findViewById(R.id.layout_four_button_settings_0);
		btnYellow = (Button) findViewById(R.id.layout_four_button_settings_1);
		btnBlue = (Button) findViewById(R.id.layout_four_button_settings_2);
		btnRed = (Button) findViewById(R.id.layout_four_button_settings_3);

		btnGreen.setText(getString(R.string.prefs_choose_incar_trigger_none));
		btnYellow.setText(getString(R.string.prefs_choose_incar_trigger_bluetooth));
		btnBlue.setText(getString(R.string.prefs_choose_incar_trigger_nfc));
		btnRed.setText(getString(R.string.prefs_choose_incar_trigger_magnet));

		btnprefsGreen = (ImageButton) findViewById(R.id.layout_four_button_settings_0_ib);
		btnprefsYellow = (ImageButton) findViewById(R.id.layout_four_button_settings_1_ib);
		btnprefsBlue = (ImageButton) findViewById(R.id.layout_four_button_settings_2_ib);
		btnprefsRed = (ImageButton) findViewById(R.id.layout_four_button_settings_3_ib);
		
		// One listener serves all eight row buttons and picks the trigger value by view id.
		ClickListener cl = new ClickListener(this);
		btnGreen.setOnClickListener(cl);
		btnYellow.setOnClickListener(cl);
		btnBlue.setOnClickListener(cl);
		btnRed.setOnClickListener(cl);

		btnprefsGreen.setOnClickListener(cl);
		btnprefsYellow.setOnClickListener(cl);
		btnprefsBlue.setOnClickListener(cl);
		btnprefsRed.setOnClickListener(cl);

		// header
		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setIcon(R.drawable.header_icon_settings);
		header.setBackgroundColor(getResources().getColor(R.color.sc_dark_blue));
		header.setText(R.string.settings);

		// footer
		footer = new SimpleFooter(this);
		footer.hideRow(0);
		footer.setBackButtonToHome(false);
		btnHelp=footer.getButton(2);
		// The configure button starts hidden; setIncarPreferencesDisplayed shows it only for
		// Bluetooth or magnet.
		btnHelp.setVisibility(View.INVISIBLE);
		// ClickListener matches no footer id, so a tap here does nothing until
		// setIncarPreferencesDisplayed installs a FooterClickListener.
		footer.getButton(2).setOnClickListener(cl);
		footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_showhelp, showHelp));

		setCheckedUnchecked();
	}

	/**
	 * Reads the stored string again for each branch and marks exactly one row, e.g. "2" turns the
	 * third (NFC) row green. A value other than "-1", "1", "2" or "3" leaves the buttons as they
	 * are.
	 */
	private void setCheckedUnchecked() {
		if (defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("-1")) {
			btnprefsGreen.setBackgroundResource(R.drawable.btn_green);
			btnprefsGreen.setImageResource(R.drawable.check_yes);

			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);

			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);
			
			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);
			
		} else if (defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("1")) {
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);

			btnprefsYellow.setBackgroundResource(R.drawable.btn_green);
			btnprefsYellow.setImageResource(R.drawable.check_yes);

			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);

			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);

		} else if (defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("2")) {
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);

			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);

			btnprefsBlue.setBackgroundResource(R.drawable.btn_green);
			btnprefsBlue.setImageResource(R.drawable.check_yes);

			btnprefsRed.setBackgroundResource(R.drawable.btn_red);
			btnprefsRed.setImageResource(R.drawable.check_no);
			
		} else if (defaultSharedPreferences.getString("incar_mode_choose_trigger", "-1").equals("3")) {
			btnprefsGreen.setBackgroundResource(R.drawable.btn_red);
			btnprefsGreen.setImageResource(R.drawable.check_no);

			btnprefsYellow.setBackgroundResource(R.drawable.btn_red);
			btnprefsYellow.setImageResource(R.drawable.check_no);

			btnprefsBlue.setBackgroundResource(R.drawable.btn_red);
			btnprefsBlue.setImageResource(R.drawable.check_no);

			btnprefsRed.setBackgroundResource(R.drawable.btn_green);
			btnprefsRed.setImageResource(R.drawable.check_yes);
			
		}
	}

	/**
	 * Sends the new trigger as an int to InCarTriggerService together with the Bluetooth-loop
	 * reset flag, stores the string, then refreshes the check marks and footer. For example, "1"
	 * parses to 1, and the footer then shows "BT".
	 */
	private void startTrigger(String newValue) {
		Intent serviceIntent = new Intent(SelectInCarTrigger.this,	InCarTriggerService.class);
		int currentTrigger = Integer.parseInt(newValue.toString());
		serviceIntent.putExtra(getApplicationContext().getPackageName()+ ".EXTRA_CURRENTLY_SELECTED_TRIGGER", currentTrigger);
		serviceIntent.putExtra(getApplicationContext().getPackageName()	+ ".EXTRA_RESET_BLUETOOTH_LOOPS",true);
		startService(serviceIntent);

		// The commit must come before setCheckedUnchecked, because that method reads the
		// preference back to choose which row to mark.
		editor.putString("incar_mode_choose_trigger", newValue).commit();

		setCheckedUnchecked();

		setIncarPreferencesDisplayed(currentTrigger);
	}

	/**
	 * Only Bluetooth (1) and magnet (3) have a configuration screen; NFC, none and any other value
	 * hide the button. Each call replaces the footer listener with a new FooterClickListener for
	 * the current type.
	 */
	private void setIncarPreferencesDisplayed(int currentTrigger) {
		switch (currentTrigger) {
		case 1:// bt
			btnHelp.setVisibility(View.VISIBLE);
			btnHelp.setText("BT");
			FooterClickListener fcl=new FooterClickListener(this,"BT");
			btnHelp.setOnClickListener(fcl);
			break;
		case 3:// magnet
			btnHelp.setVisibility(View.VISIBLE);
			btnHelp.setText(getString(R.string.prefs_choose_incar_trigger_magnet));
			fcl=new FooterClickListener(this,"magnet");
			btnHelp.setOnClickListener(fcl);
			break;
		default:
			btnHelp.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// 1077952576 is the request code FooterClickListener uses for the BluetoothTrigger picker.
		// Request code 2, the enable-Bluetooth prompt, has no case here, so its result is ignored.
		switch (requestCode) {
		case 1077952576: // bluetooth device picked
			// A cancelled or failed pick leaves the stored device unchanged. The extras are read
			// under the package name plus the TriggerConstants suffixes.
			if (resultCode == RESULT_OK) {
				// Get the device MAC address and name
				String name = data.getStringExtra(getApplicationContext().getPackageName()+ TriggerConstants.EXTRA_DEVICE_NAME);
				String address = data.getStringExtra(getApplicationContext().getPackageName()+ TriggerConstants.EXTRA_DEVICE_ADDRESS);

				defaultSharedPreferences.edit().putString("incar_mode_bluetooth_chooser_name", name).commit();
				defaultSharedPreferences.edit().putString("incar_mode_bluetooth_chooser", address).commit();

				// start bt check now
				Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
				// The reset flag goes out on the service's command action, the same one onResume
				// uses, so the service can pick up the newly stored address.
				i.putExtra(getApplicationContext().getPackageName()	+ ".EXTRA_RESET_BLUETOOTH_LOOPS",true);
				sendBroadcast(i);

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent i = new Intent("me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
		// The in-app extra carries the same name that NfcSilentDetector reads from the service's
		// status reply.
		i.putExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP", true);
		sendBroadcast(i);

		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		// On a device without a Bluetooth adapter, bluetoothEnabled keeps its earlier value, which
		// is false unless it was set before.
		if (ba != null)
			bluetoothEnabled = ba.isEnabled();
	}

	/**
	 * Handles the configure button; sourceType is "BT" or "magnet", fixed when
	 * setIncarPreferencesDisplayed creates the listener.
	 */
	private static class FooterClickListener implements View.OnClickListener {
		private String sourceType = "";
		private WeakReference<SelectInCarTrigger> activityRef;

		public FooterClickListener(SelectInCarTrigger activity, String type) {
			this.activityRef = new WeakReference<SelectInCarTrigger>(activity);
			this.sourceType = type;
		}

		@Override
		public void onClick(View v) {
			if (activityRef.get() != null) {
				SelectInCarTrigger activity = activityRef.get();
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_2) { //start configuration
					if (sourceType.equals("BT")) {
						// check if BT is enabled
						if (activity.bluetoothEnabled) {
							Intent i = new Intent(activity.getApplicationContext(),	BluetoothTrigger.class);
							activity.startActivityForResult(i,	1077952576);
						} else {
							final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
									.getDefaultAdapter();
							if (mBluetoothAdapter != null) {
								if (!mBluetoothAdapter.isEnabled()) {
									final Intent enableBtIntent = new Intent(
											BluetoothAdapter.ACTION_REQUEST_ENABLE);
									activity.startActivityForResult(	enableBtIntent, 2);
								} else {
									activity.bluetoothEnabled = true;
									Intent i = new Intent(activity.getApplicationContext(),	BluetoothTrigger.class);
									activity.startActivityForResult(i,	1077952576);
								}
							}
						}
					} else if (sourceType.equals("magnet")) {
						// The magnet threshold screen is started without a request code, so it
						// returns no result here.
						activity.startActivity(new Intent(activity.getApplicationContext(),	SetMagnetTreshold.class));
					}
				}
			}
		}

	}

	/**
	 * Maps both buttons of each row to one trigger value: row 0 to -1, row 1 to 1, row 2 to 2 and
	 * row 3 to 3.
	 */
	private static class ClickListener implements View.OnClickListener {
		private WeakReference<SelectInCarTrigger> activityRef;

		public ClickListener(SelectInCarTrigger activity) {
			this.activityRef = new WeakReference<SelectInCarTrigger>(activity);
		}

		@Override
		public void onClick(View v) {
			if (activityRef.get() != null) {
				SelectInCarTrigger activity = activityRef.get();
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				if (v.getId() == R.id.layout_four_button_settings_0) {
					activity.startTrigger("-1");
					activity.setIncarPreferencesDisplayed(-1);
				} else if (v.getId() == R.id.layout_four_button_settings_0_ib) {
					activity.startTrigger("-1");
					activity.setIncarPreferencesDisplayed(-1);
				} else if (v.getId() == R.id.layout_four_button_settings_1) {
					activity.startTrigger("1");
					activity.setIncarPreferencesDisplayed(1);
				} else if (v.getId() == R.id.layout_four_button_settings_1_ib) {
					activity.startTrigger("1");
					activity.setIncarPreferencesDisplayed(1);
				} else if (v.getId() == R.id.layout_four_button_settings_2) {
					activity.startTrigger("2");
					activity.setIncarPreferencesDisplayed(2);
				} else if (v.getId() == R.id.layout_four_button_settings_2_ib) {
					activity.startTrigger("2");
					activity.setIncarPreferencesDisplayed(2);
				} else if (v.getId() == R.id.layout_four_button_settings_3) {
					activity.startTrigger("3");
					activity.setIncarPreferencesDisplayed(3);
				} else if (v.getId() == R.id.layout_four_button_settings_3_ib) {
					activity.startTrigger("3");
					activity.setIncarPreferencesDisplayed(3);
				}
			}
		}
	}

}
