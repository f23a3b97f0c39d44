package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

import java.lang.ref.WeakReference;

import me.fenvoza.library.gui.DetectInactivity;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleEightButtonActivity;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Tools screen opened from the menu: button 0 opens the inactivity alarm, button 1 the home
 * screen lock; the other main buttons show as placeholders.
 */
public class ToolsActivity extends SimpleEightButtonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean showHelp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_help", true);

		SimpleHeader header = this.getHeader();
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.tools);

		getButton(0).setText(R.string.inactivity_onoff);
		getButton(0).setOnClickListener(new ClickListener(this, DetectInactivity.class));
		getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_inactivity_onoff, showHelp));
		getButton(1).setText(R.string.lock_unlock);
		getButton(1).setOnClickListener(new ClickListener(this, LockscreenActivity.class));
		getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.lockscreen_help_text, showHelp));
		for (int i = 2; i < this.getButtons().length; i++) {
			disableButton(i);
		}

		SimpleFooter footer = this.getFooter();
		footer.hideRow(0);
		footer.getButton(2).setVisibility(View.INVISIBLE);
	}

	/**
	 * Opens one screen; holds the activity weakly, so clicks after it is collected do nothing.
	 */
	private static class ClickListener implements View.OnClickListener {
		private WeakReference<ToolsActivity> activityRef;
		private Class<?> screen;

		public ClickListener(ToolsActivity activity, Class<?> screen) {
			activityRef = new WeakReference<ToolsActivity>(activity);
			this.screen = screen;
		}

		@Override
		public void onClick(View v) {
			ToolsActivity activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				activity.startActivity(new Intent(activity, screen));
			}
		}
	}
}
