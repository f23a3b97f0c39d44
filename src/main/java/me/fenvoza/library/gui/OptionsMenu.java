/*
 * Menu screen whose buttons open the links, feedback, info, credits, quick-start and documents
 * screens, plus a settings button and an exit button that are shown only in certain apps. Every
 * button shares one click listener that dispatches on the view id. Settings is started through an
 * implicit action named after the package, and only if some activity resolves that action. Exit
 * sets RESULT_APP_EXIT and finishes, while the menu and back keys just finish the screen.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Options Menu activity.
 * 
 */
@SuppressLint("InlinedApi")
public class OptionsMenu extends SimplePhoneActivity {

	/**
	 * Result of the exit button; the opener (SimplePhoneActivity) ends on it.
	 */
	public static final int RESULT_APP_EXIT = 0x1000001;
	/**
	 * Same value as Activity.RESULT_CANCELED.
	 */
	public static final int RESULT_CANCELED = 0;

	private Button btnLinks;
	private Button btnFeedback;
	private Button btnInfo;
	private Button btnCredits;
	private Button btnSettings;
	private Button btnExit;
	private Button btnQStart;
	private Button btnGetDocs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu);
		setViews();
	}

	private void setViews() {
		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(),R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.menu);
		
		SimpleFooter footer = new SimpleFooter(this);
		footer.setBackButtonToHome(true);
		// Footer buttons 0 to 2 are disabled; this screen acts only through its own menu buttons.
		footer.disableButton(0, false);
		footer.disableButton(1, false);
		footer.disableButton(2, false);

		btnLinks = (Button) findViewById(R.id.btn_links);
		btnFeedback = (Button) findViewById(R.id.btn_feedback);
		btnInfo = (Button) findViewById(R.id.btn_info);
		btnCredits = (Button) findViewById(R.id.btn_credits);
		btnSettings = (Button) findViewById(R.id.btn_settings);
		btnExit = (Button) findViewById(R.id.btn_exit);
		btnQStart = (Button) findViewById(R.id.btn_qstart);
		btnGetDocs = (Button) findViewById(R.id.btn_get_docs);

		/* Settings button is disabled for specific apps */
		if (getApplicationContext().getPackageName().equals("me.fenvoza.calculator") || getApplicationContext().getPackageName().equals("me.fenvoza.torch")) {
			btnSettings.setEnabled(false);
			btnSettings.setText("");
			btnSettings.setBackgroundResource(R.drawable.btn_placeholder);
		}
		
		/* Exit button is enabled only for specific apps */
		if (!(getApplicationContext().getPackageName().equals("me.fenvoza.panicandnotifier")
			|| getApplicationContext().getPackageName().equals("me.fenvoza.magnifier")))
		{
			// Exit is kept only in the two packages named above; everywhere else it is blanked and
			// disabled.
			btnExit.setEnabled(false);
			btnExit.setText("");
			btnExit.setBackgroundResource(R.drawable.btn_placeholder);
		}
		
		btnLinks.setOnClickListener(menuClick);
		btnFeedback.setOnClickListener(menuClick);
		btnInfo.setOnClickListener(menuClick);
		btnCredits.setOnClickListener(menuClick);
		btnSettings.setOnClickListener(menuClick);
		btnQStart.setOnClickListener(menuClick);
		btnGetDocs.setOnClickListener(menuClick);
		btnExit.setOnClickListener(menuClick);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_optionsmenu_root));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key closes this screen; every other key goes to the base class handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) // menu key closes the menu
		{
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes without setting a result, so the opener receives the default RESULT_CANCELED.
		finish();
	}

	private View.OnClickListener menuClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (v.getId() == R.id.btn_links) {
				startActivity(new Intent(getApplicationContext(), Links.class));
			} else if (v.getId() == R.id.btn_feedback) {
				startActivity(new Intent(getApplicationContext(), Feedback.class));
			} else if (v.getId() == R.id.btn_info) {
				startActivity(new Intent(getApplicationContext(), Info.class));
			} else if (v.getId() == R.id.btn_credits) {
				startActivity(new Intent(getApplicationContext(), Credits.class));
			} else if (v.getId() == R.id.btn_qstart) {
				startActivity(new Intent(getApplicationContext(), QuickStartActivity.class));
			} else if (v.getId() == R.id.btn_get_docs) {
				startActivity(new Intent(getApplicationContext(), GetDocsActivity.class));
			} else if (v.getId() == R.id.btn_settings) {
				// The action is the package name plus ".Settings", so each app needs its own
				// activity with an intent filter for that action.
				String action = getApplicationContext().getPackageName()+".Settings";
				Log.d("SimplePhone", "Starting settings with action " + action);
				Intent i = new Intent(action);
				PackageManager manager = getPackageManager();
				List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
				// Checking queryIntentActivities first avoids the ActivityNotFoundException that
				// startActivity throws when nothing matches; a toast is shown instead.
				if (infos.size() > 0) 
				{
					startActivity(i);
				} else 
				{
					createCustomToast("No settings activity!", Toast.LENGTH_SHORT);
				}
			} else if (v.getId() == R.id.btn_exit) {
				// The opener watches for this result code and ends when it arrives.
				setResult(RESULT_APP_EXIT);
				finish();
			}
		}
	};
}
