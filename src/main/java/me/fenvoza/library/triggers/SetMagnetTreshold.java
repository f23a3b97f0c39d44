/*
 * Screen for setting the magnetic-field threshold that the magnet trigger uses. The SeekBar runs
 * from 0 to 900, and each change stores the raw progress under
 * "incar_mode_configure_triggers_magnetic"; the label shows progress plus 100. onCreate starts
 * InCarTriggerService with the in-app extra. Readings arrive through ReadMagneticValuesReceiver,
 * which shows their magnitude and puts it on the bar as secondary progress with the same 100
 * offset. The receiver is registered in setViews and onResume and unregistered in onPause. The OK
 * button closes the screen and, when "incar_mode_use_magnets" is false, broadcasts a stop request
 * for the magnetic-field service.
 */
package me.fenvoza.library.triggers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class SetMagnetTreshold extends SimplePhoneActivity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Upper bound of the SeekBar; setViews applies it, so it must be set before setViews runs.
	 */
	private int mMax;
	/**
	 * Holds the stored progress loaded in setViews; bar movements do not update it.
	 */
	private int mValue = 0;

	private SeekBar mSeekBar;
	private TextView mValueText;
	private TextView mReadValueText;

	private String mSuffix;
	/**
	 * Stored raw progress; the default 0 is shown as 100.
	 */
	private int mDefault;

	private SimpleFooter footer;
	private SimpleHeader header;

	private ReadMagneticValuesReceiver magneticReceiver;

	private SharedPreferences defaultSharedPreferences;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incar_trig_magnet_treshold);

		defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		editor = defaultSharedPreferences.edit();

		mSuffix = getString(R.string.str_config_pref_micro_teslas);
		mDefault = defaultSharedPreferences.getInt("incar_mode_configure_triggers_magnetic", 0);
		// Set before setViews, because setViews calls setMax(mMax); with the field still at 0 the
		// bar would have no range.
		mMax = 900;

		setViews();

		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);

		Intent serviceIntent = new Intent(getApplicationContext(),
				InCarTriggerService.class);
		serviceIntent.putExtra(
				"me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP",
				true);
		startService(serviceIntent);
	}

	private void setViews() {
		mReadValueText = (TextView) findViewById(R.id.readValue);
		mValueText = (TextView) findViewById(R.id.mValue);
		mSeekBar = (SeekBar) findViewById(R.id.mseek);

		ClickListener cl = new ClickListener(this);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setIcon(R.drawable.header_icon_settings);
		header.setBackgroundColor(getResources().getColor(R.color.sc_dark_blue));
		header.setText(R.string.settings);

		// footer
		footer = new SimpleFooter(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			footer.removeRow(0);
		else
			footer.hideRow(0);
		footer.setBackButtonToHome(false);

		footer.getButton(2).setText(R.string.ok);
		footer.getButton(2).setOnClickListener(cl);

		// The stored value is offset by 100 for display, e.g. a stored 250 shows as "350" followed
		// by the suffix.
		mValueText.setText((mDefault + 100) + " " + getString(R.string.str_config_pref_micro_teslas));
		mSeekBar.setOnSeekBarChangeListener(this);
		mReadValueText.setText(getResources().getString(R.string.str_config_pref_curr_read_val)
				+ " " + "0" + " " + getResources().getString(R.string.str_config_pref_micro_teslas));

		// setProgress calls onProgressChanged when the value differs from the current progress,
		// which stores the same value again and redraws the label. A stored 0 matches the initial
		// progress and causes no callback.
		mValue = mDefault;
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);

		// Registering here and again in onResume is harmless, because the null check in
		// registerMagneticReceiver makes the second call do nothing.
		registerMagneticReceiver();

		adjustTextSizes(findViewById(R.id.incar_trig_magnet_treshold_root));

	}

	/**
	 * Registers at most one receiver for the package-scoped trigger-receiver action. onPause
	 * clears the field so that the next onResume registers again.
	 */
	private void registerMagneticReceiver() {
		if (magneticReceiver == null) {
			magneticReceiver = new ReadMagneticValuesReceiver(this);
			IntentFilter magneticFilter = new IntentFilter(
					getApplicationContext().getPackageName() + ".ACTION_COMMAND_TRIGGER_RECEIVER");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(magneticReceiver, magneticFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(magneticReceiver, magneticFilter);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Progress is shown with the 100 offset, e.g. 250 becomes "350" followed directly by the
		// suffix.
		String t = String.valueOf(value + 100);
		mValueText.setText(mSuffix == null ? t : t.concat(mSuffix));
		changeValue(value);
	}

	private void changeValue(int value) {
		// Every progress change is committed synchronously, so the stored threshold follows the
		// bar as the user drags it.
		editor.putInt("incar_mode_configure_triggers_magnetic", value).commit();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

	/**
	 * Only updates the field; the SeekBar keeps its current max until setMax is called on it.
	 */
	public void setMax(int max) {
		mMax = max;
	}

	public int getMax() {
		return mMax;
	}

	public int getProgress() {
		return mValue;
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerMagneticReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here means readings are shown only while the screen is in the foreground.
		if (magneticReceiver != null) {
			unregisterReceiver(magneticReceiver);
			magneticReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.incar_trig_magnet_treshold_root));
	}

	private static class ClickListener implements View.OnClickListener {
		private WeakReference<SetMagnetTreshold> activityRef;

		public ClickListener(SetMagnetTreshold activity) {
			this.activityRef = new WeakReference<SetMagnetTreshold>(activity);
		}

		@Override
		public void onClick(View v) {
			if (activityRef.get() != null) {
				SetMagnetTreshold activity = activityRef.get();
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_2) {
					SharedPreferences defaultSharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(activity.getApplicationContext());
					// The magnet option defaults to enabled. Only when it is off does the service
					// get the stop request and the receiver get removed here; onPause then sees
					// null and skips its unregister.
					boolean incar_enabled = defaultSharedPreferences.getBoolean(
							"incar_mode_use_magnets", true);
					if (!incar_enabled) {
						Intent i = new Intent(
								"me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
						i.putExtra(activityRef.get().getPackageName()
								+ ".EXTRA_STOP_MAGNETIC_FIELD_SERVICE", true);
						activity.sendBroadcast(i);

						if (activity.magneticReceiver != null) {
							activity.unregisterReceiver(activity.magneticReceiver);
							activity.magneticReceiver = null;
						}
					}

					activity.finish();
				}
			}
		}
	}

	private static class ReadMagneticValuesReceiver extends BroadcastReceiver {

		private WeakReference<SetMagnetTreshold> activityRef;

		public ReadMagneticValuesReceiver(SetMagnetTreshold activity) {
			this.activityRef = new WeakReference<SetMagnetTreshold>(activity);
		}

		@SuppressLint("FloatMath")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only intents carrying the receive-updates extra are handled; that extra's value is
			// not read.
			if (intent.hasExtra(context.getPackageName() + ".EXTRA_RECEIVE_UPDATES")) {

				float[] vals = intent.getFloatArrayExtra(context.getPackageName()
						+ ".EXTRA_MAGNETIC_SENSOR_VALUES");
				// Field strength is the vector length sqrt(x²+y²+z²), e.g. (30, 40, 0) gives 50.
				float result = (float) Math.sqrt((vals[0] * vals[0]) + (vals[1] * vals[1])
						+ (vals[2] * vals[2]));

				activityRef
						.get()
						.mReadValueText
						.setText(activityRef
								.get()
								.getResources()
								.getString(R.string.str_config_pref_curr_read_val)
								+ " "
								+ result
								+ " "
								+ activityRef.get().getResources()
										.getString(R.string.str_config_pref_micro_teslas));
				// Uses the same 100 offset as the bar: a reading of 350.7 is cast to 350 and gives
				// 250. Readings at or below 100 show 0, and values above the 900 max are clamped
				// by the ProgressBar.
				if (result > 100) {
					activityRef.get().mSeekBar.setSecondaryProgress((int) result - 100);
				} else {
					activityRef.get().mSeekBar.setSecondaryProgress(0);
				}
			}

		}

	}

}
