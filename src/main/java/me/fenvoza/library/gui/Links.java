/*
 * Shows an eight-button screen with two rows hidden, where buttons 4 to 7 each open a fixed web
 * page or a store page through an ACTION_VIEW intent. A static ClickListener maps button ids to
 * addresses and calls openWebURL, which ignores URIs that no installed app can handle. In packages
 * with a given prefix, long-press help is attached to the same buttons.
 */
package me.fenvoza.library.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.generic.SimpleEightButtonActivity;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class Links extends SimpleEightButtonActivity {

	// header
	private SimpleHeader header;

	// footer
	private SimpleFooter footer;

	// data storage
	private Button[] mainButtons;
	private SharedPreferences defaultPreferences;
	/**
	 * Defaults to true until onCreate reads "show_help"; it is passed to SimpleUtil.setHelp for
	 * the long-press help.
	 */
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);

		// Rows 0 and 1 are hidden; only buttons 4 to 7 get labels and listeners below.
		for (int i = 0; i < 2; i++) {
			hideRow(i);
		}

		mainButtons = this.getButtons();

		header = this.getHeader();
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.links);

		mainButtons[4].setText(R.string.sm_apps);
		mainButtons[5].setText(R.string.rate_app);
		mainButtons[6].setText(R.string.seniors_phone);
		mainButtons[7].setText(R.string.mobili);

		ClickListener clickListener = new ClickListener(this);
		// Starting at index 4 leaves buttons 0 to 3 without a listener; ClickListener then tells
		// buttons apart by the ids layout_eight_button_4 to 7.
		for (int i = 4; i < mainButtons.length; i++) {
			mainButtons[i].setOnClickListener(clickListener);
		}

		footer = this.getFooter();
		// Footer row 0 is hidden in every orientation here, unlike the other screens, which remove
		// it in portrait.
		footer.hideRow(0);

		// INVISIBLE hides button 2 but keeps its space, so the footer layout does not shift.
		footer.getButton(2).setVisibility(View.INVISIBLE);

		// Help texts are attached only when the package has this prefix; otherwise the back
		// button's long-click listener is cleared.
		if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
			mainButtons[4].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_links_sm_apps, showHelp));
			mainButtons[5].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_rate_app, showHelp));
			mainButtons[6].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_links_fenvoza, showHelp));
			mainButtons[7].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_links_mobili, showHelp));
		} else {
			footer.getBackButton().setOnLongClickListener(null);
		}
	}

	/**
	 * A {@link View.OnClickListener} which opens the web page belonging to the clicked button of its host activity
	 * 
	 */
	private static class ClickListener implements View.OnClickListener {
		/**
		 * A weak reference lets the activity be collected; clicks then do nothing.
		 */
		private WeakReference<Links> activityRef;

		/**
		 * Default constructor for <code>ClickListener</code>
		 * 
		 * @param activity
		 *            the activity whose buttons are handled by this listener
		 */
		public ClickListener(Links activity) {
			this.activityRef = new WeakReference<Links>(activity);
		}

		@Override
		public void onClick(View v) {
			Links activity = this.activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// Each id maps to a fixed address, except button 5, which builds a store details
				// URI from this app's package name.
				if (v.getId() == R.id.layout_eight_button_4) {
					activity.openWebURL("https://play.google.com/store/apps/developer?id=ExampleVendor");
				} else if (v.getId() == R.id.layout_eight_button_5) {
					activity.openWebURL("market://details?id=" + activity.getPackageName());
				} else if (v.getId() == R.id.layout_eight_button_6) {
					activity.openWebURL("http://product.example");
				} else if (v.getId() == R.id.layout_eight_button_7) {
					activity.openWebURL("http://www.vendor.example");
				} else if (v.getId() == R.id.footer_btn_3) {

				}
			}
		}
	}

	/**
	 * Accepts any URI string and leaves the choice of the handling app, such as a browser or store
	 * app, to the system.
	 */
	public void openWebURL(String url) {
		// If no installed app handles the URI, nothing is opened.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no app available for this URI
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Text sizes are adjusted again on every resume.
		adjustTextSizes(findViewById(R.id.layout_eight_button_root));
	}
}
