/*
 * Builds a settings screen for inactivity detection on the four-button settings base. getList
 * supplies three entries. The first is an on/off toggle stored in the default shared preferences,
 * which also starts or stops InactivityDetectionService. The other two open the detection interval
 * screen and the not-detect interval screen. setHelp gives the same three buttons long-click help
 * texts, passing along the show_help preference, and each entry reaches this activity only through
 * a weak reference held by the nested Action class.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class DetectInactivity extends SimpleFourButtonSettingsActivity
{
	/**
	 * Preference key for the toggle; it is read with default false, so detection is off until
	 * switched on.
	 */
	public static final String	PREFS_KEY_INACTIVITY_DETECTION_ONOFF	= "inactivity_detection_onoff";

	private boolean				showHelp								= true;
	private SharedPreferences	defaultSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fetched before super.onCreate, since getList reads this field and would find it null if
		// the base class called it during its own setup.
		defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		super.onCreate(savedInstanceState);

		showHelp = defaultSharedPreferences.getBoolean("show_help", true);

		SimpleHeader header = getHeader();
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.settings);

		SimpleFooter footer = getFooter();
		footer.disableButton(2, true);
		footer.getButton(2).setText(R.string.help);
		footer.setBackButtonToHome(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		getList();
	}

	@Override
	protected ArrayList<SettingsAction> getList() {
		ArrayList<SettingsAction> list = new ArrayList<SettingsAction>();
		// The type 1 entry carries the stored on/off state; the two type 0 entries below pass true
		// and only open other screens.
		list.add(
				new Action<DetectInactivity>(this, 1, getString(R.string.inactivity_onoff),
						defaultSharedPreferences.getBoolean(PREFS_KEY_INACTIVITY_DETECTION_ONOFF, false)) {
					@Override
					protected void run(DetectInactivity target, boolean buttonState) {
						// The new state is committed before the service is started or stopped, and
						// commit writes synchronously.
						target.defaultSharedPreferences.edit().putBoolean(
								PREFS_KEY_INACTIVITY_DETECTION_ONOFF,
								buttonState).commit();
						Intent service = new Intent(target.getApplicationContext(), InactivityDetectionService.class);
						if (buttonState) {
							target.startService(service);
						} else {
							target.stopService(service);
						}
					}
				});
		list.add(new Action<DetectInactivity>(this, 0, getString(R.string.inactivity_interval), true) {
			@Override
			protected void run(DetectInactivity target, boolean buttonState) {
				target.startActivity(new Intent(target.getApplicationContext(), DetectInactivityInterval2.class));
			}
		});
		list.add(new Action<DetectInactivity>(this, 0, getString(R.string.inactivity_not_detect), true) {
			@Override
			protected void run(DetectInactivity target, boolean buttonState) {
				target.startActivity(new Intent(target.getApplicationContext(), EnterIntervalOfNotDetectingInactivity2.class));
			}
		});

		return list;
	}

	@Override
	protected void setHelp() {
		SimpleFourButtonSettingsActivity.SettingsCombinedButton[] btns = getButtons();
		// btns[0] to btns[2] get help texts for on/off, interval and not-detect, the same order in
		// which getList adds its entries; showHelp is passed along to SimpleUtil.setHelp.
		btns[0].setOnLongClickListener(SimpleUtil.setHelp(this,
				R.string.btn_help_inactivity_onoff, showHelp));
		btns[1].setOnLongClickListener(SimpleUtil.setHelp(this,
				R.string.btn_help_inactivity_interval, showHelp));
		btns[2].setOnLongClickListener(SimpleUtil.setHelp(this,
				R.string.btn_help_inactivity_not_detect, showHelp));
	}

	public static abstract class Action<T> extends SettingsAction<T> {
		private WeakReference<T>	targetRef;

		public Action(T target, int type, String title, boolean state) {
			super(type, title, state);
			targetRef = new WeakReference<T>(target);
		}

		@Override
		public void execute(boolean buttonState) {
			T target = targetRef.get();
			if (target != null) {
				run(target, buttonState);
			}
		}

		protected abstract void run(T target, boolean buttonState);
	}
}
