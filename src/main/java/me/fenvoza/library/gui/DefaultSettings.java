/*
 * Sets up a settings screen on the four-button settings base, with the blue header, a back button
 * that does not go home and footer button 2 disabled, but supplies no actions: getList returns an
 * empty list and setHelp attaches no help handlers. The menu key is swallowed and back simply
 * finishes the screen. The nested Action class lets an entry call its target through a weak
 * reference.
 */
package me.fenvoza.library.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;

import si.torvenia.library.mobilisuperlibrary.R;

public class DefaultSettings extends SimpleFourButtonSettingsActivity
{
	private boolean				showHelp;
	private SharedPreferences	defaultSharedPreferences;
	private SimpleFooter		footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		super.onCreate(savedInstanceState);

		showHelp = defaultSharedPreferences.getBoolean("show_help", true);

		SimpleHeader header = getHeader();
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.settings);

		footer = getFooter();
		footer.setBackButtonToHome(false);
		footer.disableButton(2, true);

		setHelp();
	}

	@Override
	protected ArrayList<SettingsAction> getList() {
		ArrayList<SettingsAction> list = new ArrayList<SettingsAction>();
		return list;
	}

	@Override
	protected void setHelp() {
		// Only fetches the buttons; no long-click help listeners are attached here.
		getButtons();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Returning true consumes the menu key so the base class never sees it; every other
			// key goes to the superclass.
			case KeyEvent.KEYCODE_MENU:
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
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
