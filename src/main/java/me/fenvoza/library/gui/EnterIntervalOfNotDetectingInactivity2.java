/*
 * Lets the user pick the start and end of a daily time window on two 24-hour TimePickers and saves
 * them as "hour:minute" strings. onCreate reads the saved strings, falling back to 20:00 and
 * 08:00, and splits them into the four int fields. setTimePickers then builds the layout and sets
 * the pickers from those fields. A configuration change copies the picker values back into the
 * fields before rebuilding, so the current choice survives rotation. Save commits both strings,
 * parses them with "HH:mm" into InactivityDetectionService.date1 and date2, and finishes. A back
 * button in landscape simply finishes.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class EnterIntervalOfNotDetectingInactivity2 extends SimplePhoneActivity {

	private SimpleFooter footer;
	private SimpleHeader header;
	private SharedPreferences defaultprefs;
	// button
	private Button saveBtn;
	private ImageButton backBtn;

	/**
	 * These initial values are overwritten in onCreate. Afterwards the fields carry the chosen
	 * times from the old pickers to the new ones whenever the layout is rebuilt.
	 */
	private int fromHour = 20, fromMinute = 0, toHour = 8, toMinute = 0;
	private TimePicker timeFrom, timeTo;
	
	private String timeFromText, timeToText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultprefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		// SharedPreferences.getString throws ClassCastException if a key holds a non-string value.
		// The catch then uses the same defaults as the missing-key case.
		try {
			timeFromText = defaultprefs.getString("me.fenvoza.simplephone.timeFrom", "20:00");
			timeToText = defaultprefs.getString("me.fenvoza.simplephone.timeTo", "08:00");
		} catch (Exception e) {
			timeFromText = "20:00";
			timeToText = "08:00";
		}
		Log.e("time", "" + timeFromText);

		// For example, "20:00" splits into "20" and "00", giving 20 and 0. A value saved by this
		// screen, such as "8:5", gives 8 and 5.
		fromHour = Integer.parseInt(timeFromText.split(":")[0]);
		fromMinute = Integer.parseInt(timeFromText.split(":")[1]);
		toHour = Integer.parseInt(timeToText.split(":")[0]);
		toMinute = Integer.parseInt(timeToText.split(":")[1]);

		setTimePickers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.interval_of_inactivity_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.interval_of_inactivity_root));
	}

	@SuppressLint("NewApi")
	private void setTimePickers() {
		// Rebuilds the whole view tree. It is called from onCreate and on every configuration
		// change, and each time the pickers are set to the values held in the fields.
		setContentView(R.layout.activity_layout_interval_of_inactivity);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(getString(R.string.inactivity_interval));

		ClickListener clickListener = new ClickListener(this);

		// In portrait the footer is built by SimpleFooter and only its button 2 is wired, to save.
		// In landscape the layout's own footer_btn_2 (save) and footer_btn_3 (back) are wired to
		// the same listener.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer = new SimpleFooter(this);
			footer.removeRow(0);
			footer.getButton(2).setText(R.string.save);
			footer.getButton(2).setOnClickListener(clickListener);
			footer.setBackButtonToHome(false);

		} else {
			Display display = getWindowManager().getDefaultDisplay();

			saveBtn = (Button) findViewById(R.id.footer_btn_2);
			backBtn = (ImageButton) findViewById(R.id.footer_btn_3);

			saveBtn.setOnClickListener(clickListener);
			backBtn.setOnClickListener(clickListener);

			// Width and height are both taken from the display height. For a 480-pixel-high
			// display, the block is 480 wide and 120 tall.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					display.getHeight(), display.getHeight() / 4);
			((LinearLayout) findViewById(R.id.bckLy)).setLayoutParams(lp);

		}
		timeFrom = (TimePicker) findViewById(R.id.timePickerFrom);
		timeTo = (TimePicker) findViewById(R.id.timePickerTo);

		// The 24-hour view makes the hour 0–23, which matches the "HH" used when saving.
		timeFrom.setIs24HourView(true);
		timeTo.setIs24HourView(true);

		// Blocking descendant focus stops the pickers' inner edit fields from taking focus, so
		// values change only by scrolling the pickers.
		timeFrom
				.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timeTo.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		// The platform's internal "hour" and "minute" view ids are looked up by name through
		// Resources.getSystem. The cast assumes the views found are NumberPickers.
		NumberPicker timeToMinute = (NumberPicker) timeTo.findViewById(Resources
				.getSystem()
				.getIdentifier("minute", "id", "android"));
		setTimePickersTextColor(timeToMinute);

		NumberPicker timeToHour = (NumberPicker) timeTo.findViewById(Resources
				.getSystem()
				.getIdentifier("hour", "id", "android"));
		setTimePickersTextColor(timeToHour);

		NumberPicker timeFromMinute = (NumberPicker) timeFrom
				.findViewById(Resources.getSystem()
				.getIdentifier("minute", "id", "android"));
		setTimePickersTextColor(timeFromMinute);

		NumberPicker timeFromHour = (NumberPicker) timeFrom
				.findViewById(Resources.getSystem()
				.getIdentifier("hour", "id", "android"));
		setTimePickersTextColor(timeFromHour);

		timeFrom.setCurrentHour(fromHour);
		timeFrom.setCurrentMinute(fromMinute);
		timeTo.setCurrentHour(toHour);
		timeTo.setCurrentMinute(toMinute);
	}

    //check each view within ViewGroup and set its text color and bold typeface
    private void setTimePickersTextColor(ViewGroup v) {
    	// The method recurses into nested groups. Only leaf TextViews, including EditTexts, which
    	// extend TextView, are recolored and made bold.
    	int count = v.getChildCount();
    	for (int i = 0; i < count; i++) {
            final View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
            	setTimePickersTextColor((ViewGroup) child);
            } else if(child instanceof TextView) {
            	((TextView) child).setTextColor(getResources().getColor(R.color.sc_dark_blue));
            	((TextView) child).setTypeface(null, Typeface.BOLD);
            }
    	}
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The values are read before setTimePickers, because its setContentView replaces these
		// pickers with new ones.
		fromHour = timeFrom.getCurrentHour();
		fromMinute = timeFrom.getCurrentMinute();
		toHour = timeTo.getCurrentHour();
		toMinute = timeTo.getCurrentMinute();
		setTimePickers();
	}

	private static class ClickListener implements View.OnClickListener {

		/**
		 * The listener holds the screen weakly; a click after the screen is collected does
		 * nothing.
		 */
		private WeakReference<EnterIntervalOfNotDetectingInactivity2> activityRef;
		
		public ClickListener(EnterIntervalOfNotDetectingInactivity2 activity) {
			activityRef = new WeakReference<EnterIntervalOfNotDetectingInactivity2>(
					activity);
		}
		
		@Override
		public void onClick(View v) { 
			EnterIntervalOfNotDetectingInactivity2 activity = activityRef
					.get();
			
			if (activity != null) {
			
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				if (v.getId() == R.id.footer_btn_3) {
					// button 3: back
					activity.finish();
				} else if (v.getId() == R.id.footer_btn_2) {
					// button 2: save	 
					try {
						String pattern = "HH:mm";
						SimpleDateFormat sdf = new SimpleDateFormat(pattern,
								Locale.getDefault());
			 
						// Numbers are joined without zero padding, so 8 and 5 give "8:5".
						// SimpleDateFormat still parses that against "HH:mm", and onCreate splits
						// it back into 8 and 5.
						String timeFromText = activity.timeFrom.getCurrentHour() + ":"
								+ activity.timeFrom.getCurrentMinute();
						String timeToText = activity.timeTo.getCurrentHour() + ":"
								+ activity.timeTo.getCurrentMinute();

						// Each key is written by its own edit, and both are committed before the
						// parse below.
						activity.defaultprefs.edit().putString("me.fenvoza.simplephone.timeFrom", timeFromText).commit();
						activity.defaultprefs.edit().putString("me.fenvoza.simplephone.timeTo", timeToText).commit();
						
						// Only the time-of-day fields come from the text; the rest of each Date is
						// the formatter's default.
						InactivityDetectionService.date1 = sdf.parse(timeFromText);
						InactivityDetectionService.date2 = sdf.parse(timeToText);
						
						activity.finish();
					} catch (ParseException e) {
						e.printStackTrace();
						activity.createCustomToast(R.string.cannot_save_interval, Toast.LENGTH_LONG);
					}
				}
			}
		}

	}

}
