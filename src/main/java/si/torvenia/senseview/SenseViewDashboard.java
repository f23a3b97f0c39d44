package si.torvenia.senseview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.io.File;

import si.torvenia.library.mobilisuperlibrary.R;
import si.torvenia.senseview.library.DeviceList;
import si.torvenia.senseview.library.SenseViewMainActivity;
import si.torvenia.senseview.library.SenseViewServiceManager;
import si.torvenia.senseview.library.SensorChooser;
import si.torvenia.senseview.library.ServiceUpdater;
import si.torvenia.senseview.library.SetTheme;
import si.torvenia.senseview.library.UserRegistration;
import si.torvenia.senseview.library.dashboard.SenseViewStyle;
import si.torvenia.senseview.library.dashboard.SenseViewSynchronizer;
import si.torvenia.senseview.library.ui.CommunicationsMonitorFunctions;
import si.torvenia.senseview.library.ui.UIFunctions;

/**
 * SenseView's start: starts SenseViewServiceManager and shows a button and a chart for the sensor
 * of each dashboard slot (preference_key_buttoncount, preference_key_btn&lt;i&gt;). Its menu starts
 * and stops the collection, switches between live and history view, chooses a slot's sensor
 * (SensorChooser), opens the service updates, the quick start pages, the communications monitor
 * and the settings.
 */
public class SenseViewDashboard extends SenseViewMainActivity {

	private static final String[] INTRO_PAGES = { "intro/senseview_intro_1.html", "intro/senseview_intro_2.html",
			"intro/senseview_intro_3.html" };

	private SenseViewSynchronizer synchronizer;
	private String[] sensors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTheme.getAllAttrs(getResources(), getPackageName());
		// The sessions (System/LocalSessions.sqlite), the sensor data and the sensor settings are kept here.
		new File(Environment.getExternalStorageDirectory(), "SenseView/System").mkdirs();
		startService(new Intent(this, SenseViewServiceManager.class).putExtra("si.torvenia.senseview.FileDirExtra", "SenseView")
				.putExtra("si.torvenia.senseview.DefaultColorExtra", new SenseViewStyle().colorDefaultData));
	}

	/** Shows the slots' sensors as they are now (a slot or the slot count may have changed meanwhile). */
	@Override
	protected void onResume() {
		super.onResume();
		if (synchronizer != null)
			synchronizer.destroyAllReceivers();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sensors = new String[Integer.parseInt(sp.getString(getString(R.string.preference_key_buttoncount),
				getString(R.string.preference_default_buttoncount)))];
		for (int i = 0; i < sensors.length; i++)
			sensors[i] = sp.getString(getString(R.string.preference_key_btn) + i, getString(R.string.preference_default_btn));
		synchronizer = new SenseViewSynchronizer(this, sensors, true, true, new SenseViewStyle());
		synchronizer.setZoomLevel(60000);
		LinearLayout root = new LinearLayout(this), buttons = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < sensors.length; i++) {
			root.addView(synchronizer.getReceiver(i).getChart().getView());
			buttons.addView(synchronizer.getReceiver(i).getButton().getView());
		}
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		synchronizer.setButtonsTextSize();
		synchronizer.enableAllReceivers();
		invalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (synchronizer != null)
			synchronizer.destroyAllReceivers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dashboardpreferences_activity, menu);
		for (int i = 0; i < sensors.length; i++)
			menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, getString(R.string.dashboard_button) + " " + (i + 1));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_start || id == R.id.menu_stop) {
			sendBroadcast(new Intent("si.torvenia.senseview.ConnectServiceCommand").putExtra("si.torvenia.senseview.ConnectServiceCommandType",
					id == R.id.menu_start ? "si.torvenia.senseview.ManagerCommandStartServices" : "si.torvenia.senseview.ManagerCommandStopServices"));
		} else if (id == R.id.menu_live || id == R.id.menu_history) {
			synchronizer.setHistoryMode(id == R.id.menu_history);
			synchronizer.setTimePosition(System.currentTimeMillis());
		} else if (id == R.id.menu_update) {
			startActivity(new Intent(this, ServiceUpdater.class));
		} else if (id == R.id.menu_quickstart) {
			UIFunctions.startIntroViewActivity(this, INTRO_PAGES, true, R.drawable.bullet_blue, R.drawable.bullet_grey, 0xFF000000,
					0xFF000000, 0xFFFFFFFF, getString(R.string.next));
		} else if (id == R.id.menu_monitor) {
			CommunicationsMonitorFunctions.startCommunicationsMonitorDialog(this, 0, 0, 1f);
		} else if (id == R.id.menu_settings) {
			startActivity(new Intent(this, Settings.class));
		} else if (id >= Menu.FIRST && id < Menu.FIRST + sensors.length) {
			// SensorChooser stores the chosen sensor of the slot itself; onResume shows it.
			startActivity(new Intent(this, SensorChooser.class).putExtra("si.torvenia.senseview.SensorChooserPositionExtra", id - Menu.FIRST)
					.putExtra("si.torvenia.senseview.SensorChooserIDExtra", sensors[id - Menu.FIRST]));
		}
		return true;
	}

	/**
	 * The settings (librarypreferences). The screens that pick a device (DeviceList, WifiDeviceList)
	 * or register an account (UserRegistration) return their result here, where it is stored: the
	 * device address as the MAC of the sensor category picked for, the account as the server's user.
	 */
	public static class Settings extends PreferenceActivity {
		private String pickedFor;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.librarypreferences);
			if (savedInstanceState != null)
				pickedFor = savedInstanceState.getString("pickedFor");
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString("pickedFor", pickedFor);
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			if (preference.getIntent() == null)
				return super.onPreferenceTreeClick(preferenceScreen, preference);
			pickedFor = preference.getKey();
			startActivityForResult(preference.getIntent(), 0);
			return true;
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode != RESULT_OK)
				return;
			if (data.hasExtra(DeviceList.EXTRA_DEVICE_ADDRESS)) {
				// screen_choose_<x>_mac_from_list picks the address kept under mac_<x>
				String category = pickedFor.substring("screen_choose_".length(), pickedFor.indexOf("_mac_from_list"));
				((EditTextPreference) findPreference("mac_" + category)).setText(data.getStringExtra(DeviceList.EXTRA_DEVICE_ADDRESS));
			} else if (data.hasExtra(UserRegistration.USER_REGISTRATION_SESSIONID)) {
				((EditTextPreference) findPreference(getString(R.string.preference_key_databaseuser)))
						.setText(data.getStringExtra(UserRegistration.USER_REGISTRATION_USERNAME));
				((EditTextPreference) findPreference(getString(R.string.preference_key_databasepass)))
						.setText(data.getStringExtra(UserRegistration.USER_REGISTRATION_PASSWORD));
				getPreferenceManager().getSharedPreferences().edit().putString(getString(R.string.preference_key_session),
						data.getStringExtra(UserRegistration.USER_REGISTRATION_SESSIONID)).commit();
			}
		}
	}
}
