package me.fenvoza.simplephone.library;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Tab host for text messages: tab 0 writes a message (the advanced or the simple screen, as the
 * settings say) and tab 1 reads received ones. ReadMessagesTab switches back to tab 0 to reply.
 */
public class TextMessagesTabs extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();

		// Advanced mode is the default when the setting is absent.
		boolean isAdvanced = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_key_settings_advanced_mode), true);
		Intent writeIntent = new Intent(this, isAdvanced ? TextMessagesAdvancedActivity.class : TextMessagesSimpleActivity.class);
		tabHost.addTab(tabHost.newTabSpec("write").setIndicator(getString(R.string.send)).setContent(writeIntent));
		tabHost.addTab(tabHost.newTabSpec("read").setIndicator(getString(R.string.received)).setContent(new Intent(this, ReadMessagesTab.class)));
		tabHost.setCurrentTab(0);
	}

	public TabHost getTabHotst() {
		return getTabHost();
	}
}
