/*
 * Shows the main settings menu as a grid of eight buttons plus a footer, each opening another
 * screen or leaving the app's launcher role. onCreate reads the intent extras and preferences,
 * then setButtonNames attaches click and help listeners. setButtonNames runs again in onResume so
 * a changed help preference takes effect. Each click goes through one ClickListener, which picks
 * the action from the index it was built with. The result code defaults to RESULT_CANCELED and is
 * replaced only on exit, or on the back button when the screen was opened from the password
 * screen.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import me.fenvoza.library.gui.DetectInactivity;
import me.fenvoza.library.gui.Feedback;
import me.fenvoza.library.gui.GetDocsActivity;
import me.fenvoza.library.gui.Info;
import me.fenvoza.library.gui.Links;
import me.fenvoza.library.gui.QuickStartActivity;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleEightButtonActivity;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class Menu extends SimpleEightButtonActivity {
	private SharedPreferences default_preferences;
	private boolean exit_btn;
	private boolean showHelp = true;
	private boolean fromPwdScreen = false;
	private SimpleHeader header;
	private SimpleFooter footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that any way of closing the screen that does not set a result reports a
		// cancel to the caller.
		setResult(RESULT_CANCELED);
		fromPwdScreen = getIntent().getBooleanExtra("from_pwd_screen", false);
		default_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		exit_btn = getIntent().getBooleanExtra("exit_btn", false);
		showHelp = default_preferences.getBoolean("show_help", true);

		header = this.getHeader();
		footer = this.getFooter();
		
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.menu);

		setButtonNames();
		footer.disableButton(1, false);
	}


	/**
	 * Runs on every onResume as well as in onCreate, replacing the earlier listeners so long-click
	 * help follows the current showHelp value.
	 */
	private void setButtonNames() {
		for (int i = 0; i < this.getButtons().length; i++) {
			this.getButton(i).setOnClickListener(new ClickListener(this, i));
		}
		// Footer buttons get indices offset by 10 so they cannot collide with grid indices; footer
		// button 2, for example, maps to case 12 in ClickListener.
		for (int i = 0; i < this.footer.getButtons().length; i++) {
			this.footer.getButton(i).setOnClickListener(new ClickListener(this, 10 + i));
		}

		getButton(0).setText(getResources().getString(si.torvenia.library.mobilisuperlibrary.R.string.contacts).toUpperCase());
		getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_contact, showHelp));
		getButton(1).setText(si.torvenia.library.mobilisuperlibrary.R.string.settings);
		getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_settings, showHelp));
		getButton(2).setText(si.torvenia.library.mobilisuperlibrary.R.string.tools);
		getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_tools, showHelp));
		getButton(3).setText(si.torvenia.library.mobilisuperlibrary.R.string.get_docs);
		getButton(3).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_settings_get_docs, showHelp));
		getButton(4).setText(si.torvenia.library.mobilisuperlibrary.R.string.info);
		getButton(4).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_info, showHelp));
		getButton(5).setText(si.torvenia.library.mobilisuperlibrary.R.string.feedback);
		getButton(5).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_feedback, showHelp));
		getButton(6).setText(si.torvenia.library.mobilisuperlibrary.R.string.links);
		getButton(6).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_links, showHelp));
		getButton(7).setText(si.torvenia.library.mobilisuperlibrary.R.string.exit);
		getButton(7).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_exit, showHelp));
		
		// The exit button is usable only when the caller passed exit_btn as true.
		if (!exit_btn)
			disableButton(7);
		
		footer.getButton(0).setText(si.torvenia.library.mobilisuperlibrary.R.string.quick_start);
		footer.getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_settings_quick_start, showHelp));
		
		/* Back button clicked */
		footer.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
		
				// A mismatch between the temperature setting and its check value sends the user
				// home instead of just closing the menu.
				boolean realValue = default_preferences.getBoolean(getString(R.string.preference_key_settings_temperature), false);
				boolean checkValue = default_preferences.getBoolean("temperature_on_off_check", true);

				if (realValue != checkValue) {
					goHomeMethod();
				} else {
					// The special result code is set only when the menu was opened from the
					// password screen; otherwise RESULT_CANCELED from onCreate stays.
					if (fromPwdScreen) {
						setResult(85145);
					}
					finish();
				}
				
		    }
		});	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read so that a help setting changed in a child screen applies after returning here.
		showHelp = default_preferences.getBoolean("show_help", true);
		setButtonNames();
		footer.disableButton(2, false);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The hardware menu key closes the menu and is consumed; other keys go to the parent
		// class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	@Override
	public void onBackPressed() {
		// Closes without the temperature check that the footer back button performs.
		finish();
	}

	
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which maps to false.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Holds the activity through a WeakReference so a pending listener does not keep a destroyed
	 * Menu alive; clicks arriving after collection are ignored.
	 */
	private static class ClickListener implements View.OnClickListener {
		private WeakReference<Menu> activityRef;
		private int buttonIndex = -1;
		
		public ClickListener(Menu activity, int buttonIndex) {
			activityRef = new WeakReference<Menu>(activity);
			this.buttonIndex = buttonIndex;
		}
		
		public void onClick(View v) {
			Menu activity  = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				Intent intent = null;
		
				switch (buttonIndex) {
				case 0:
					intent = new Intent(activity, ContactSelectionActivity.class);
					intent.putExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", false);
					intent.putExtra("carerListactivity_menu", true);
					break;
				case 1:
					// Chooses between the advanced and the plain settings screen; the default when
					// the preference is unset comes from a boolean resource.
					boolean advancedSettings = activity.default_preferences.getBoolean(activity.getString(R.string.preference_key_screen_settings_advanced_setts), activity.getResources().getBoolean(R.bool.preference_default_advanced_setts));
					if (advancedSettings) {
						intent = new Intent(activity, AdvancedSettings.class);
					} else {
						intent = new Intent(activity, Settings.class);
					}
					break;
				case 2:
					intent = new Intent(activity,ToolsActivity.class);
					break;
				case 3:
					intent = new Intent(activity, GetDocsActivity.class);
					break;
				case 4:
					intent = new Intent(activity, Info.class);
					break;
				case 5:
					intent = new Intent(activity, Feedback.class);
					break;
				case 6:
					intent = new Intent(activity, Links.class);
					break;
				case 7:
					// If this app is the default home launcher, its preferred-activity entries are
					// cleared so the home key no longer opens it after exit.
					if (SimpleUtil.isOurLauncherDefault(activity.getApplicationContext())) {
						activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
					}
					
					if(activity.default_preferences.getInt("toggle_application_mode",-1) == 1) {
						activity.setSettingsBackToPrevious();
					}
					// No intent is built for exit, so nothing is started; the caller sees this
					// result code instead.
					activity.setResult(16777217);
					activity.finish();
					break;
				case 10: //Footer button
					intent = new Intent(activity, QuickStartActivity.class);
					break;
				case 11:
					intent = new Intent(activity, DetectInactivity.class);
					break;
				case 12:
					// Only when this app is the default launcher are its defaults cleared and a
					// home intent started; otherwise intent stays null and the click does nothing.
					if (SimpleUtil.isOurLauncherDefault(activity.getApplicationContext())) {
						activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
						intent = new Intent();
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
					}
					break;
				}
		
				// Indices without a case, and exit, leave intent null, so no activity starts.
				if (intent != null)
					activity.startActivity(intent);
			}
		}
	}
}
