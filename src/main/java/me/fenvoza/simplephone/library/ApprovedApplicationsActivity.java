/*
 * Lists the phone's launchable apps, four per page, and returns the one the user taps to the
 * activity that started it. onCreate finds the four slot views and builds the list once through
 * getInstalledApps. onResume and the footer's next and back buttons call fillPage, which assigns
 * actions and icons for the page starting at listIndex. Tapping a slot runs AppButton.execute,
 * which sets result code 654321 with the app's text form under "appData" and finishes. listIndex
 * is the only page state; it is saved and restored across recreation and always moves in steps of
 * four.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class ApprovedApplicationsActivity extends SimplePhoneActivity {

	private SimpleHeader header;
	private SimpleFooter footer;
	/**
	 * Always four entries, one per visible slot; slot i shows list item listIndex + i.
	 */
	private SettingsCombinedButton[] mainButtons;
	private ArrayList<SettingsAction> appList;

	/**
	 * Index of the first item on the current page, always a multiple of four because the footer
	 * moves it by mainButtons.length.
	 */
	private int listIndex = 0;
	private boolean showHelp = true;
	private SharedPreferences defaultPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_layout_four_button_settings);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setText(R.string.more_apps);
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);

		footer = new SimpleFooter(this);
		footer.setBackButtonToHome(false);
		footer.disableButton(2, false);

		FooterClickListener fcl = new FooterClickListener(this);
		for (int i = 0; i < footer.getButtons().length; i++) {
			footer.getButton(i).setOnClickListener(fcl);
		}

		// setup cached references to the buttons
		mainButtons = new SettingsCombinedButton[4];
		for (int i = 0; i < mainButtons.length; i++) {
			// button
			Button btn = (Button) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i, "id", getPackageName()));
			btn.setSelected(true);

			// checkbox
			ImageButton checkbox = (ImageButton) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i + "_ib", "id", getPackageName()));

			mainButtons[i] = new SettingsCombinedButton(true, btn, checkbox, this);
		}
		// restore state if necessary
		if (savedInstanceState != null) {
			// Restores the page that was showing before the activity was recreated; onResume then
			// draws it.
			listIndex = savedInstanceState.getInt("listIndex");
		}

		appList = getAllApps();
		// The next/back row only appears when there are more than four apps, since one page is
		// enough otherwise.
		if (appList.size() > mainButtons.length) {
			footer.showRow(0);
			footer.getButton(0).setText(R.string.next);
			footer.getButton(1).setText(R.string.back);
		} else {
			footer.hideRow(0);
		}

		footer.getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_next_setts, showHelp));
		footer.getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_back_setts, showHelp));
		footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_help_setts, showHelp));
	}

	@Override
	public void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
		// The page is refilled on every resume, not only after onCreate.
		fillPage(listIndex);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved before calling super so the page survives recreation.
		outState.putInt("listIndex", listIndex);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills this layout with the entries we have from the specified index on.
	 */
	public void fillPage(int startingOffset) {
		int offset = startingOffset;
		// Both paging buttons are re-enabled first, then the one that cannot move is disabled
		// again at the end.
		footer.enableButton(0, false);
		footer.enableButton(1, false);
		// set the various entries
		for (; offset < mainButtons.length + startingOffset && offset < appList.size(); offset++) {
			// add the settings action
			int i = offset % mainButtons.length;
			// offset % 4 equals offset - startingOffset because pages start at multiples of four.
			// Example: start 4, offset 5 gives slot 1 and item 5.
			SettingsAction action = appList.get(i + startingOffset);
			mainButtons[i].setAction(action);
			// buttons hidden on the last page are shown again
			mainButtons[i].setVisibility(View.VISIBLE);
			// add the checkbox state
			ImageButton btn = mainButtons[i].getCheckBox();

			// Uses listIndex rather than startingOffset; the two match because every caller passes
			// listIndex.
			if (listIndex + i < appList.size()) {
				AppButton appBtn = (AppButton) appList.get(listIndex + i);
				// getAppDrawable queries the installed apps again for each slot, matching on label
				// and package.
				btn.setImageDrawable(getAppDrawable(appBtn.data.appname, appBtn.data.pname, getPackageManager(), getApplicationContext()));
				btn.setBackgroundResource(getDrawableFromIndex(i));
				btn.setPadding(15, 10, 15, 10);
			}

		}

		// hide the unused buttons if this happens to be the end of the list
		if (offset == appList.size()) {
			// Example: 10 apps on the page starting at 8 end with offset 10 and remainder 2, so
			// slots 2 and 3 are hidden. A list length that is a multiple of four hides nothing.
			int remainder = offset % mainButtons.length;
			if (remainder != 0) {
				for (int i = 0; i < mainButtons.length - remainder; i++) {
					mainButtons[i + remainder].setVisibility(View.INVISIBLE);
				}
			}
		}
		// On the first page back is disabled, and on the last page next is disabled. Example: with
		// 10 apps, listIndex 8 is at least 6, so next goes grey.
		if (listIndex < mainButtons.length) {
			footer.disableButton(1, false);
		} else if (listIndex >= appList.size() - mainButtons.length) {
			footer.disableButton(0, false);
		}
	}

	/**
	 * Slot colour by position: green, yellow, blue, red, and the placeholder for anything beyond
	 * three.
	 */
	public int getDrawableFromIndex(int index) {
		return index == 0 ? SetTheme.getAttributeID(getTheme(), R.attr.btngreen)
				: index == 1 ? SetTheme.getAttributeID(getTheme(), R.attr.btnyellow)
						: index == 2 ? SetTheme.getAttributeID(getTheme(), R.attr.btnblue) : index == 3 ? SetTheme.getAttributeID(getTheme(), R.attr.btnred) : SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}

	private ArrayList<SettingsAction> getAllApps() {
		ArrayList<InfoObject> apps = getInstalledApps(getPackageManager(), getApplicationContext());
		ArrayList<SettingsAction> appList = new ArrayList<SettingsAction>(apps.size());
		for (InfoObject info : apps) {
			appList.add(new AppButton(this, info));
		}
		return appList;
	}

	/**
	 * Asks the package manager for every activity with MAIN and LAUNCHER. Labels are upper-cased
	 * in the default locale, and this app's own package is dropped. A package with several
	 * launcher activities appears once per activity.
	 */
	public static ArrayList<InfoObject> getInstalledApps(PackageManager pm, Context context) {
		ArrayList<InfoObject> res = new ArrayList<InfoObject>();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);

		for (ResolveInfo resolveInfo : apps) {
			InfoObject newInfo = new InfoObject();

			newInfo.appname = resolveInfo.loadLabel(pm).toString().toUpperCase(Locale.getDefault());
			newInfo.pname = resolveInfo.activityInfo.packageName;
			newInfo.icon = resolveInfo.loadIcon(pm);

			if (!newInfo.pname.equals(context.getPackageName())) {
				res.add(newInfo);
			}

		}
		return res;
	}

	/**
	 * Case-insensitive label match plus an exact package match. If several entries match, the last
	 * one's icon wins, and it returns null when none match.
	 */
	public static Drawable getAppDrawable(String name, String packageName, PackageManager pm, Context context) {

		Drawable drawable = null;

		ArrayList<InfoObject> appItems = getInstalledApps(pm, context);

		for (InfoObject info : appItems) {

			if (info.appname.toLowerCase(Locale.getDefault()).equals(name.toLowerCase(Locale.getDefault())) && info.pname.equals(packageName)) {

				drawable = info.icon;
			}
		}

		return drawable;

	}

	/**
	 * Handles the footer's next (button 0) and back (button 1) taps; other footer buttons only
	 * give haptic feedback.
	 */
	private static class FooterClickListener implements View.OnClickListener {

		/**
		 * Weak, so the listener does not keep the activity reachable; after collection taps are
		 * ignored.
		 */
		private WeakReference<ApprovedApplicationsActivity> activityRef;

		public FooterClickListener(ApprovedApplicationsActivity activity) {
			activityRef = new WeakReference<ApprovedApplicationsActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			ApprovedApplicationsActivity activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_0) {
					// Moves forward only if at least one item exists past the current page.
					// Example: with 8 apps, listIndex 4 plus 4 is not less than 8, so the page
					// stays.
					if (activity.listIndex + activity.mainButtons.length < activity.appList.size()) {
						activity.listIndex = activity.listIndex + activity.mainButtons.length;
						activity.fillPage(activity.listIndex);
					}
				} else if (v.getId() == R.id.footer_btn_1) {
					// Moves back only if the previous page start is not negative.
					if (activity.listIndex - activity.mainButtons.length >= 0) {
						activity.listIndex = activity.listIndex - activity.mainButtons.length;
						activity.fillPage(activity.listIndex);
					}
				}
			}
		}
	}

	/**
	 * Pairs a slot's text button with its icon button, so a click on either runs the same
	 * SettingsAction.
	 */
	public static class SettingsCombinedButton implements View.OnClickListener {

		private SettingsAction currentAction;
		private boolean currentState = false;
		private boolean buttonOnly = false;

		private Button btn;
		private ImageButton checkbox;

		/**
		 * Constructs this class and registers it as click listener with the two views
		 * 
		 * @param currentState
		 *            the initial combined state
		 * @param btn
		 *            the button
		 * @param checkbox
		 *            the checkbox
		 */
		public SettingsCombinedButton(boolean currentState, Button btn, ImageButton checkbox, ApprovedApplicationsActivity activity) {
			this.btn = btn;
			this.checkbox = checkbox;
			this.currentState = currentState;
			// Registers itself on both views, so onClick below handles taps on the text and the
			// icon alike.
			setOnClickListener(this);
		}

		/**
		 * Sets the currently associated action and updates its states
		 * 
		 * @param action
		 *            the action
		 */
		public void setAction(SettingsAction action) {
			currentAction = action;
			// button state
			btn.setText(currentAction.getTitle().toUpperCase(Locale.getDefault()));
			// Type 1 shows the icon button next to the text; any other type hides it and makes the
			// slot text only.
			if (currentAction.getType() == 1) {
				setButtonOnly(false);
			} else {
				setButtonOnly(true);
			}
		}

		/** Sets the visibility of the button and, unless button only, the checkbox */
		public void setVisibility(int visibility) {
			btn.setVisibility(visibility);
			// A text-only slot leaves its icon hidden even when the slot is shown again.
			if (buttonOnly == false) {
				checkbox.setVisibility(visibility);
			}
		}

		/**
		 * Sets whether this is a button only.
		 * 
		 * @param buttonOnly
		 *            true if it should be button only (and not a checkbox
		 *            button), false otherwise
		 */
		public void setButtonOnly(boolean buttonOnly) {
			this.buttonOnly = buttonOnly;
			if (this.buttonOnly && checkbox.getVisibility() == View.VISIBLE) {
				// GONE rather than INVISIBLE, so the icon takes no space in the layout.
				checkbox.setVisibility(View.GONE);
			} else if (this.buttonOnly == false
					&& (checkbox.getVisibility() == View.INVISIBLE || checkbox.getVisibility() == View.GONE)) {
				checkbox.setVisibility(View.VISIBLE);
			}
			if (currentAction != null) {
				if (buttonOnly) {
					// Writes the chosen mode back into the action, keeping its type consistent
					// with what is shown.
					currentAction.setType(0);
				} else {
					currentAction.setType(1);
				}
			}
		}

		public void setOnClickListener(android.view.View.OnClickListener listener) {
			btn.setOnClickListener(listener);
			checkbox.setOnClickListener(listener);
		}

		public void setOnLongClickListener(android.view.View.OnLongClickListener listener) {
			btn.setOnLongClickListener(listener);
			checkbox.setOnLongClickListener(listener);
		}

		/** Returns the checkbox */
		public ImageButton getCheckBox() {
			return checkbox;
		}

		/** Called when either the checkbox or the button is clicked */
		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (currentAction != null) {
				// Passes the state given at construction; nothing in this class changes it
				// afterwards.
				currentAction.execute(currentState);
			}
		}

	}

	private static class AppButton extends SettingsAction {

		private InfoObject data;
		private WeakReference<ApprovedApplicationsActivity> activityRef;

		public AppButton(ApprovedApplicationsActivity activity, InfoObject data) {
			// Type 1, so setAction keeps the icon button visible for the app's picture.
			super(1, data.appname.toUpperCase(Locale.getDefault()),
					true);
			this.data = data;
			activityRef = new WeakReference<ApprovedApplicationsActivity>(activity);
		}

		@Override
		public void execute(boolean buttonState) {
			ApprovedApplicationsActivity activity = activityRef.get();
			if (activity != null) {
				Intent i = new Intent();
				// AppSelectionActivity splits this text on ':' and needs two parts, so the text
				// form must contain the separator.
				i.putExtra("appData", data.toString());
				// 654321 is the result code AppSelectionActivity checks to tell an approved app
				// apart from a contact choice.
				activity.setResult(654321, i);
				activity.finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is swallowed so no options menu opens over the list.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
