/*
 * Builds a settings screen from R.xml.preferences, finds each screen, category and checkbox by its
 * string key, and attaches listeners that either open other activities or react to checkbox
 * changes. Each listener holds the activity through a WeakReference plus an int or boolean that
 * picks its branch, so one listener class serves several preferences. onResume rebuilds which
 * entries are visible from the default shared preferences every time the screen returns.
 * onActivityResult records developers mode in those same preferences.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.lang.ref.WeakReference;

import me.fenvoza.library.gui.MACInputActivity;
import me.fenvoza.library.gui.PasswordInputActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class AdvancedSettings extends PreferenceActivity {

	/**
	 * Set in onCreate before initPreferences, which uses it for every lookup.
	 */
	private PreferenceManager pm;

	/**
	 * Request code used when MACInputActivity is started from the sensor screen.
	 */
	private static final int SETTINGS_READ_CONTACT_REQ_CODE = 147259;
	/**
	 * onActivityResult compares this against the result code, not the request code.
	 */
	private static final int PASSWORD_ACTIVITY = 321654;

	/**
	 * Read in onResume and by PasswordChangeListener, which reaches it through the outer instance.
	 */
	private SharedPreferences defaultSharedPreferences;

	private PreferenceScreen contactsScreen;
	private PreferenceScreen predefinedMessagesScreen;
	private PreferenceScreen manageAppsScreen;
	private PreferenceScreen androidSettingsScreen;
	private PreferenceScreen changePasswordScreen;
	private PreferenceScreen sensorScreen;

	private PreferenceCategory otherPreferenceScreen;
	private PreferenceCategory phonePreferenceScreen;
	private CheckBoxPreference advancedSettings;
	private CheckBoxPreference advancedMODESettings;
	private CheckBoxPreference passwordSettings;
	private CheckBoxPreference soundOnTouchSettings;
	private CheckBoxPreference vibrateOnTouchSettings;
	private CheckBoxPreference showDialerSettings;
	private CheckBoxPreference showHelpSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the XML must be inflated and pm assigned before initPreferences runs.
		// Otherwise every findPreference returns null and the listener setup throws.
		addPreferencesFromResource(R.xml.preferences);

		defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		pm = getPreferenceManager();
		initPreferences();
	}

	private void initPreferences() {
		// Each cast must match the preference type declared in the XML. A key that is missing
		// gives null, and the setOn...Listener calls below then throw.
		contactsScreen = (PreferenceScreen) pm
				.findPreference(getString(R.string.preference_key_settings_contacts));
		predefinedMessagesScreen = (PreferenceScreen) pm
				.findPreference(getString(R.string.preference_key_settings_predefined_messages));
		manageAppsScreen = (PreferenceScreen) pm
				.findPreference(getString(R.string.preference_key_screen_settings_edit_launcher));
		androidSettingsScreen = (PreferenceScreen) pm
				.findPreference(getString(R.string.preference_key_screen_settings_phone_setts));
		changePasswordScreen = (PreferenceScreen) pm
				.findPreference(getString(R.string.preference_key_settings_change_password));
		sensorScreen = (PreferenceScreen) pm
				.findPreference(getString(R.string.preference_key_settings_peers_mac));

		otherPreferenceScreen = (PreferenceCategory) pm
				.findPreference(getString(R.string.preference_key_screen_settings_other));
		phonePreferenceScreen = (PreferenceCategory) pm
				.findPreference(getString(R.string.preference_key_screen_settings_phone));

		advancedSettings = (CheckBoxPreference) pm
				.findPreference(getString(R.string.preference_key_screen_settings_advanced_setts));
		advancedMODESettings = (CheckBoxPreference) pm
				.findPreference(getString(R.string.preference_key_settings_advanced_mode));
		passwordSettings = (CheckBoxPreference) pm
				.findPreference(getString(R.string.preference_key_settings_password));
		soundOnTouchSettings = (CheckBoxPreference) pm
				.findPreference(getString(R.string.preference_key_settings_sound));
		vibrateOnTouchSettings = (CheckBoxPreference) pm
				.findPreference(getString(R.string.preference_key_settings_vibrate));
		showDialerSettings = (CheckBoxPreference) pm
				.findPreference(getString(R.string.preference_key_settings_show_dialer));
		showHelpSettings = (CheckBoxPreference) pm
				.findPreference(getString(R.string.preference_key_settings_show_help));

		// The false flag makes ContactSelectionActivity start with ACTION_SELECT_CARERS set to
		// false.
		contactsScreen.setOnPreferenceClickListener(new ContactScreenClickListener(this, false));
		// PredefinedMessageClickListener indices: 0 opens predefined messages, 1 opens the
		// launcher app editor, 2 opens system application settings, 3 opens password input.
		predefinedMessagesScreen.setOnPreferenceClickListener(new PredefinedMessageClickListener(
				this, 0));
		manageAppsScreen.setOnPreferenceClickListener(new PredefinedMessageClickListener(this, 1));
		androidSettingsScreen
				.setOnPreferenceClickListener(new PredefinedMessageClickListener(this, 2));
		changePasswordScreen.setOnPreferenceClickListener(new PredefinedMessageClickListener(this,
				3));
		sensorScreen.setOnPreferenceClickListener(new SensorSettingsClickListener(this, 0));

		// AdvancedSettingsChangeListener indices: 0 restarts into Settings, 1 sets sound, 2 sets
		// vibration, 3 shows or hides the show-dialer checkbox.
		advancedSettings.setOnPreferenceChangeListener(new AdvancedSettingsChangeListener(this, 0));
		soundOnTouchSettings.setOnPreferenceChangeListener(new AdvancedSettingsChangeListener(this,
				1));
		vibrateOnTouchSettings.setOnPreferenceChangeListener(new AdvancedSettingsChangeListener(
				this, 2));
		advancedMODESettings.setOnPreferenceChangeListener(new AdvancedSettingsChangeListener(this,
				3));

		passwordSettings.setOnPreferenceChangeListener(new PasswordChangeListener(this));

		// Index 4 matches no branch in AdvancedSettingsChangeListener, so the change is only
		// accepted and saved.
		showHelpSettings.setOnPreferenceChangeListener(new AdvancedSettingsChangeListener(this, 4));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so a password saved or cleared in
		// PasswordInputActivity shows up here.
		String password = defaultSharedPreferences.getString(
				"me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "");

		// With no stored password, the change-password entry is removed and the password checkbox
		// is unticked. This way a returning user never sees it ticked without a saved password.
		if (password.equals("")) {
			otherPreferenceScreen.removePreference(changePasswordScreen);
			passwordSettings.setChecked(false);
		} else {
			otherPreferenceScreen.addPreference(changePasswordScreen);
		}

		// Advanced mode defaults to true when unset, so the show-dialer checkbox is shown by
		// default.
		if (defaultSharedPreferences.getBoolean(
				getString(R.string.preference_key_settings_advanced_mode), true)) {
			phonePreferenceScreen.addPreference(showDialerSettings);
		} else {
			phonePreferenceScreen.removePreference(showDialerSettings);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result carrying this code sets developers mode, whatever activity sent it. commit
		// writes synchronously.
		if (resultCode == PASSWORD_ACTIVITY) {
			defaultSharedPreferences
					.edit()
					.putBoolean(getString(R.string.preference_key_settings_developers_mode), true)
					.commit();
		}
	}

	/**
	 * Only index 0 has an action, opening MACInputActivity for a result. Other indices still
	 * report the click as handled.
	 */
	private class SensorSettingsClickListener implements Preference.OnPreferenceClickListener {

		private WeakReference<AdvancedSettings> activityRef;
		private int preferenceIndex;

		public SensorSettingsClickListener(AdvancedSettings activity,
				int preferenceIndexToSatisfy) {
			this.activityRef = new WeakReference<AdvancedSettings>(activity);
			this.preferenceIndex = preferenceIndexToSatisfy;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			AdvancedSettings activity = activityRef.get();
			// If the weakly held activity was collected, the click is reported as unhandled.
			if (activity == null)
				return false;

			if (preferenceIndex == 0) {
				Intent macInputIntent = new Intent(activity.getApplicationContext(), MACInputActivity.class);
				activity.startActivityForResult(macInputIntent, SETTINGS_READ_CONTACT_REQ_CODE);
			}

			return true;
		}

	}

	/**
	 * Opens PasswordInputActivity only when no password is stored and the box is being ticked.
	 * Unticking, or ticking when a password already exists, starts nothing. Returning true lets
	 * the checkbox save its new value in every case.
	 */
	private class PasswordChangeListener implements Preference.OnPreferenceChangeListener {

		private WeakReference<AdvancedSettings> activityRef;

		public PasswordChangeListener(AdvancedSettings activity) {
			this.activityRef = new WeakReference<AdvancedSettings>(activity);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			AdvancedSettings activity = activityRef.get();
			if (activity == null)
				return false;

			Log.e("value", newValue + " vrednost");
			// Goes through the outer instance's field, not the activity from the weak reference.
			String pass = defaultSharedPreferences.getString(
					"me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "");
			// A missing key yields the default empty string, which is treated the same as no
			// password.
			if (pass.equals(""))
				if (newValue instanceof Boolean) {
					boolean isPassSet = (Boolean) newValue;
					if (isPassSet)
						activity.startActivity(new Intent(activity.getApplicationContext(),
								PasswordInputActivity.class));
				}
			return true;
		}

	}

	/**
	 * Handles checkbox changes, with the index choosing the effect. Every branch returns true, so
	 * the new value is always persisted once the activity is alive.
	 */
	private class AdvancedSettingsChangeListener implements Preference.OnPreferenceChangeListener {

		private WeakReference<AdvancedSettings> activityRef;
		private int preferenceIndex;

		public AdvancedSettingsChangeListener(AdvancedSettings activity,
				int preferenceIndexToSatisfy) {
			this.activityRef = new WeakReference<AdvancedSettings>(activity);
			this.preferenceIndex = preferenceIndexToSatisfy;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			AdvancedSettings activity = activityRef.get();

			// A non-Boolean newValue leaves value false, so sound, vibration or dialer are turned
			// off or hidden.
			boolean value = false;

			if (newValue instanceof Boolean) {
				value = (Boolean) newValue;
			}

			if (activity == null)
				return false;

			// Finishing before starting Settings means this screen is replaced rather than left
			// underneath.
			if (preferenceIndex == 0) {
				activity.finish();
				Intent settings = new Intent(activity.getApplicationContext(), Settings.class);
				activity.startActivity(settings);
			} else if (preferenceIndex == 1) {
				// Logs the stored value, which is read while the listener runs, before the
				// preference persists its new state.
				Log.e("value",
						"sound "
								+ activity.defaultSharedPreferences.getBoolean(
										activity.getString(R.string.preference_key_settings_sound), true));
				SimpleUtil.prefsSoundEffect(activity.getApplicationContext(), value);
			} else if (preferenceIndex == 2) {
				SimpleUtil.prefsVibrateEffect(activity.getApplicationContext(), value);
			} else if (preferenceIndex == 3) {

				// Same add and remove as onResume, but driven by the new value, so the dialer
				// checkbox changes at once without waiting for onResume.
				if (value)
					phonePreferenceScreen.addPreference(showDialerSettings);
				else
					phonePreferenceScreen.removePreference(showDialerSettings);
			}

			return true;
		}

	}

	/**
	 * Despite its name, this listener serves four screens, chosen by index.
	 */
	private class PredefinedMessageClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<AdvancedSettings> activityRef;
		private int preferenceIndex;

		public PredefinedMessageClickListener(AdvancedSettings activity,
				int preferenceIndexToSatisfy) {
			this.activityRef = new WeakReference<AdvancedSettings>(activity);
			this.preferenceIndex = preferenceIndexToSatisfy;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			AdvancedSettings activity = activityRef.get();
			if (activity == null)
				return false;

			if (preferenceIndex == 0) {
				Intent i = new Intent(activity.getApplicationContext(),
						PredefinedMessageSelectionActivity.class);
				activity.startActivity(i);
			} else if (preferenceIndex == 1) {
				activity.startActivity(new Intent(activity.getApplicationContext(),
						LauncherAppEditor.class));
			} else if (preferenceIndex == 2) {
				// Index 2 uses the platform's implicit settings intent instead of a class from
				// this app.
				activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
			} else if (preferenceIndex == 3) {
				activity.startActivity(new Intent(activity.getApplicationContext(),
						PasswordInputActivity.class));
			}

			return true;
		}

	}

	/**
	 * Opens ContactSelectionActivity and tells it, through a boolean extra, whether it is
	 * selecting carers.
	 */
	private class ContactScreenClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<AdvancedSettings> activityRef;
		private boolean carerScreen;

		public ContactScreenClickListener(AdvancedSettings activity, boolean isCarerScreen) {
			this.activityRef = new WeakReference<AdvancedSettings>(activity);
			this.carerScreen = isCarerScreen;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			AdvancedSettings activity = activityRef.get();
			if (activity == null)
				return false;

			Intent mIntent = new Intent(activity.getApplicationContext(),
					ContactSelectionActivity.class);
			// The extra is put explicitly in both cases, so the receiver always finds the key.
			if (carerScreen) {
				mIntent.putExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", true);
			} else {
				mIntent.putExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", false);
			}
			activity.startActivity(mIntent);
			return true;
		}

	}

}
