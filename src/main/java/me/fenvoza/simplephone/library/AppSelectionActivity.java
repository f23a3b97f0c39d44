/*
 * Lets the user pick what a launcher slot should open and returns the choice to the caller as a
 * result. It offers built-in launcher entries plus the installed apps. getList builds the entries
 * as AppButton actions, and the superclass pages through them four at a time. onPageUpdated then
 * paints each visible slot's icon. Tapping an entry runs AppButton.execute, which either returns a
 * result at once or opens a contact or approved-app picker. For a picker, onActivityResult turns
 * its answer into a LauncherAppData and finishes with RESULT_SELECTED_APP. The launcher index and
 * replacement flag read in onCreate are copied into every result.
 */
package me.fenvoza.simplephone.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class AppSelectionActivity extends SimpleFourButtonSettingsActivity {

	public static final String EXTRA_LAUNCHER_INDEX = "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX";
	public static final String EXTRA_SELECTED_APP = "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP";
	public static final String EXTRA_APP_REPLACEMENT = "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT";
	public static final String EXTRA_SELECTED_OUTER_APP = "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_CALL_APP";
	public static final String EXTRA_APP_DELETION = "me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_DELETION";
	public static final int REQUEST_SELECT_APP = 100;
	/**
	 * Result code used for every successful selection, whether it is made directly or through one
	 * of the two pickers.
	 */
	public static final int RESULT_SELECTED_APP = 101;

	private ArrayList<SettingsAction> appList;
	private SharedPreferences defaultPreferences;

	/**
	 * -1 means the caller gave no slot; results then carry no EXTRA_LAUNCHER_INDEX, and getAllApps
	 * still adds the apps entry because -1 % 4 is -1.
	 */
	private int launcherIndex = -1;
	private boolean showHelp;
	/**
	 * Forwarded in the result only when true, so a receiver reading the extra with a false default
	 * sees the same value either way.
	 */
	private boolean replacesApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Help popups on long click are on unless the user has turned the "show_help" preference
		// off.
		showHelp = defaultPreferences.getBoolean("show_help", true);

		// header and footer
		SimpleHeader header = getHeader();
		header.setText(R.string.select_app);
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		SimpleFooter footer = getFooter();
		footer.setBackButtonToHome(false);
		// Back finishes without calling setResult, so the caller receives the platform's cancelled
		// result and no selection extras.
		footer.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// get extra data
		launcherIndex = getIntent().getIntExtra(EXTRA_LAUNCHER_INDEX, -1);
		// Read before the footer and list are used, because getAllApps depends on launcherIndex to
		// decide whether to offer the apps entry.
		replacesApp = getIntent().getBooleanExtra(EXTRA_APP_REPLACEMENT, false);

		// setup for the footer
		footer.disableButton(2, false);
		footer.getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_next_app, showHelp));
		footer.getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_back_app, showHelp));
		// Attaches the select-app help text to all four slot buttons; setHelp below does the work.
		setHelp();
	}

	@Override
	protected void onPageUpdated() {
		super.onPageUpdated();
		// Reaches only as far as the current page; each slot i shows list item getListIndex() + i.
		SettingsCombinedButton[] btns = getButtons();
		for (int i = 0; i < btns.length; i++) {
			ImageButton btn = btns[i].getCheckBox();
			// Clicking the icon must not toggle a checked state here; it only carries the app's
			// picture.
			btns[i].setDisableToogleCheckBox(true);

			// Example: with 10 entries on the page starting at 8, slots 0 and 1 get icons, and
			// slot 2 hits the break.
			if (getListIndex() + i < appList.size()) {
				AppButton appBtn = (AppButton) appList.get(getListIndex() + i);
				btn.setImageResource(appBtn.data.drawableResId);
				btn.setBackgroundResource(getDrawableFromIndex(i));
				// The padding keeps the icon inset from the edge of the coloured slot background.
				btn.setPadding(15, 10, 15, 10);
			} else {
				break;
			}
		}
	}

	/**
	 * Maps slot position to a theme colour: 0 green, 1 yellow, 2 blue, 3 red, and any other index
	 * the placeholder.
	 */
	public int getDrawableFromIndex(int index) {
		return index == 0 ? SetTheme.getAttributeID(getTheme(), R.attr.btngreen)
				: index == 1 ? SetTheme.getAttributeID(getTheme(), R.attr.btnyellow)
						: index == 2 ? SetTheme.getAttributeID(getTheme(), R.attr.btnblue) : index == 3 ? SetTheme.getAttributeID(getTheme(), R.attr.btnred) : SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}

	@Override
	protected ArrayList<SettingsAction> getList() {
		// Rebuilds appList on every call, so a page refresh reflects apps installed or removed
		// since the last one.
		getAllApps();
		return appList;
	}

	private void getAllApps() {
		ArrayList<LauncherAppData> apps = SimpleUtil.getApps(this);
		appList = new ArrayList<SettingsAction>(apps.size());
		for (LauncherAppData lad : apps) {
			Log.d("APPS", lad.packageName);
			// Every entry becomes an AppButton, which is why onPageUpdated can cast list items
			// without checking.
			appList.add(new AppButton(this, lad));
		}

		// add the built-in launcher entries
		String packageName = getPackageName();
		// The eight built-in entries are inserted at fixed positions 0 to 7 in this order, pushing
		// the installed apps down behind them. They carry this package's name and a "Launcher2."
		// action that execute uses to route them.
		appList.add(0, new AppButton(this, new LauncherAppData(R.string.call, "", R.drawable.call_launcher, R.string.btn_help_call_contact, "Launcher2.selectedCall", packageName)));
		appList.add(1, new AppButton(this, new LauncherAppData(R.string.text, "", R.drawable.sms_launcher, R.string.btn_help_sms, "Launcher2.text", packageName)));
		appList.add(2, new AppButton(this, new LauncherAppData(R.string.locate, "", R.drawable.locate_launcher, R.string.btn_help_locate, "Launcher2.locate", packageName)));
		appList.add(3, new AppButton(this, new LauncherAppData(R.string.sos, "", R.drawable.sos_launcher, R.string.btn_help_sos, "Launcher2.sos", packageName)));
		appList.add(4, new AppButton(this, new LauncherAppData(R.string.profile, "", R.drawable.launcher_app_icon_profile, R.string.help_no_help_available, "Launcher2.profile", packageName)));
		appList.add(5, new AppButton(this, new LauncherAppData(R.string.bluetooth, "", R.drawable.launcher_app_icon_bluetooth, R.string.help_no_help_available, "Launcher2.bluetooth", packageName)));
		appList.add(6, new AppButton(this, new LauncherAppData(R.string.wifi, "", R.drawable.launcher_app_icon_wifi, R.string.help_no_help_available, "Launcher2.wifi", packageName)));
		// The empty entry lets a slot be cleared. Like the other plain built-ins, it is returned
		// directly by execute if isInstalled accepts this package.
		appList.add(7, new AppButton(this, new LauncherAppData(R.string.empty, "", R.drawable.empty_app, R.string.help_no_help_available, "Launcher2.none", packageName)));

		// the apps entry is left out for every fourth launcher slot
		if ((launcherIndex % 4) != 0) {
			// Example: launcher indices 0, 4 and 8 get no apps entry, while 1, 2, 3, 5 and -1 do.
			appList.add(new AppButton(this, new LauncherAppData(R.string.apps, "", R.drawable.launcher_app_icon_apps, R.string.btn_help_apps, "Launcher2.applications", packageName)));
		}
		// The more-apps entry is always last and leads to ApprovedApplicationsActivity rather than
		// returning directly.
		appList.add(new AppButton(this, new LauncherAppData(R.string.more_apps, "", R.drawable.launcher_app_icon_apps, R.string.btn_help_approved_app, "Launcher2.outer_approved_app", packageName)));
	}

	@Override
	protected void setHelp() {
		// Only the four visible slots get a listener; the text is the same for all of them,
		// whatever app they show.
		SettingsCombinedButton[] btns = getButtons();
		for (int i = 0; i < btns.length; i++) {
			btns[i].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_select_app, showHelp));
		}
	}

	/**
	 * One selectable list entry. Its execute method decides, from data.intentAction, whether to
	 * return the choice, open a picker or send the user to the store.
	 */
	private static class AppButton extends SettingsAction {

		private LauncherAppData data;
		private WeakReference<AppSelectionActivity> activityRef;

		public AppButton(AppSelectionActivity activity, LauncherAppData data) {
			// Type 1 marks a checkbox-style entry, and the title is the entry's string resource in
			// upper case.
			super(1, activity.getString(data.btnTitle).toUpperCase(Locale.getDefault()), true);
			this.data = data;
			// The weak reference lets the activity be collected independently of this action; if
			// it has been, execute does nothing.
			activityRef = new WeakReference<AppSelectionActivity>(activity);
		}

		@Override
		public void execute(boolean buttonState) {
			AppSelectionActivity activity = activityRef.get();
			if (activity != null) {
				// Entries without one of the three special actions are plain apps or the simple
				// built-ins; they are returned when their package is installed.
				if (!data.intentAction.equals("Launcher2.selectedCall") && !data.intentAction.equals("Launcher2.applications") && !data.intentAction.equals("Launcher2.outer_approved_app")) {
					if (SimpleUtil.isInstalled(activity, data.packageName)) {
						Intent i = new Intent();
						i.putExtra(EXTRA_SELECTED_APP, data);
						// Only a real slot index is forwarded, and the replacement flag only when
						// set; the other two return branches follow the same rule.
						if (activity.launcherIndex != -1) {
							i.putExtra(EXTRA_LAUNCHER_INDEX, activity.launcherIndex);
						}
						if (activity.replacesApp) {
							i.putExtra(EXTRA_APP_REPLACEMENT, activity.replacesApp);
						}
						activity.setResult(RESULT_SELECTED_APP, i);
						activity.finish();
					} else {
						// The weather action is returned as a selection even when its package is
						// not installed.
						if (data.intentAction.equals("me.fenvoza.weather.START")) {
							Intent i = new Intent();
							i.putExtra(EXTRA_SELECTED_APP, data);
							if (activity.launcherIndex != -1) {
								i.putExtra(EXTRA_LAUNCHER_INDEX, activity.launcherIndex);
							}
							if (activity.replacesApp) {
								i.putExtra(EXTRA_APP_REPLACEMENT, activity.replacesApp);
							}
							activity.setResult(RESULT_SELECTED_APP, i);
							activity.finish();
						} else {
							try {
								// Any other missing app opens its store page instead of being
								// selected; the activity stays open so the user can pick again.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + data.packageName)));
							} catch (ActivityNotFoundException e) {
								// no app available for the store link
							}
						}
					}
				} else if (data.intentAction.equals("Launcher2.selectedCall")) {
					// The call entry needs a contact first, so it opens the contact view; the
					// answer arrives in onActivityResult under request code 123456.
					Intent i = new Intent(activity, AdvancedCarerViewActivity.class);
					i.putExtra("me.fenvoza.simplephone.library.IsFromCallApp", true);
					i.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
					activity.startActivityForResult(i, 123456);
				} else if (data.intentAction.equals("Launcher2.outer_approved_app")) {
					// Shares request code 123456 with the contact picker; onActivityResult tells
					// the two apart by their result codes.
					Intent i = new Intent(activity, ApprovedApplicationsActivity.class);
					activity.startActivityForResult(i, 123456);
				} else if (data.intentAction.equals("Launcher2.applications")) {
					// The apps entry needs no further input and is returned as it is.
					Intent i = new Intent();
					i.putExtra(EXTRA_SELECTED_APP, data);
					if (activity.launcherIndex != -1) {
						i.putExtra(EXTRA_LAUNCHER_INDEX, activity.launcherIndex);
					}
					if (activity.replacesApp) {
						i.putExtra(EXTRA_APP_REPLACEMENT, activity.replacesApp);
					}
					activity.setResult(RESULT_SELECTED_APP, i);
					activity.finish();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// return from the call contact or approved app selection
		if (requestCode == 123456) {
			// Result code 123456 is the contact picker's answer, and 654321 is what
			// ApprovedApplicationsActivity's AppButton returns; any other code leaves this
			// activity open.
			if (resultCode == 123456) {
				String result = data.getStringExtra("contactData");
				// Expects at least one ':' in "contactData". Part 0 fills the LauncherAppData's
				// second argument, and part 1 is appended to the "Launcher2.selectedCall:" action.
				String[] contactData = result.split(":");
				LauncherAppData callApp = new LauncherAppData(0, contactData[0], R.drawable.call_launcher, R.string.btn_help_call_this_num, "Launcher2.selectedCall" + ":" + contactData[1],
						getPackageName());
				Intent i = new Intent();
				i.putExtra(EXTRA_SELECTED_APP, callApp);
				if (launcherIndex != -1) {
					i.putExtra(EXTRA_LAUNCHER_INDEX, launcherIndex);
				}
				if (replacesApp) {
					i.putExtra(AppSelectionActivity.EXTRA_APP_REPLACEMENT, replacesApp);
				}
				setResult(RESULT_SELECTED_APP, i);
				finish();
			} else if (resultCode == 654321) {
				// "appData" is the text form of the chosen app's InfoObject and must split into at
				// least two ':'-separated parts.
				String result = data.getStringExtra("appData");
				String[] appData = result.split(":");
				Log.v("app data", appData[0] + " " + appData[1]);

				// Icon resource 0 is passed because an outside app has no drawable here; its icon
				// is looked up from the package manager instead.
				LauncherAppData callApp = new LauncherAppData(0, appData[0], 0, R.string.btn_help_approved_app, "Launcher2.outer_approved_app" + ":" + appData[1], getPackageName());
				Intent i = new Intent();
				i.putExtra(EXTRA_SELECTED_APP, callApp);
				if (launcherIndex != -1) {
					i.putExtra(EXTRA_LAUNCHER_INDEX, launcherIndex);
				}
				if (replacesApp) {
					i.putExtra(AppSelectionActivity.EXTRA_APP_REPLACEMENT, replacesApp);
				}
				// Flags the result as an outside approved app so the caller can tell it from the
				// built-in entries.
				i.putExtra(EXTRA_SELECTED_OUTER_APP, true);
				setResult(RESULT_SELECTED_APP, i);
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key stops any options menu from opening on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
