/*
 * Lets the user edit a feedback text passed in by the caller and hands the edited text back on OK.
 * onCreate styles the header and footer and puts the incoming text in the edit field with the
 * cursor at its end. A preference decides whether the system keyboard or the in-app
 * SimplePhoneKeyboard is used. ClickListener builds the result intent and finishes the activity,
 * and onSaveInstanceState keeps the in-app keyboard's state across recreation.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WriteFeedback extends SimplePhoneActivity {
	private String feedbackTxt;
	private TextView titleTv;
	private EditText etSmsText;

	
	private SimplePhoneKeyboard keyboard;

	private SharedPreferences defaultPreferences;
	/**
	 * Passed to the long-click help setup; it is read from show_help with a default of true.
	 */
	private boolean showHelp = true;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_get_docs);
		defaultPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);

		// Setup Header
		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.feedback);

		// Setup Footer
		SimpleFooter footer = new SimpleFooter(this);
		// Portrait removes footer row 0 outright; landscape only hides it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			footer.removeRow(0);
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			footer.hideRow(0);

		// OK button returns the feedback text
		footer.getButton(2).setText(R.string.ok);
		footer.getButton(2).setBackgroundResource(
				SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
		ClickListener cl = new ClickListener(this);
		footer.getButton(2).setOnClickListener(cl);
		// Long-press help is offered only to packages under "me.fenvoza.simplephone".
		// Otherwise the back button's long-click listener is cleared.
		if (getApplicationContext().getPackageName().startsWith(
				"me.fenvoza.simplephone"))
			footer.getButton(2).setOnLongClickListener(
					SimpleUtil.setHelp(this, R.string.btn_help_getdocs_sendemail,
							showHelp));
		else
			footer.getBackButton().setOnLongClickListener(null);
		
        // Callers must supply this extra, because the end of onCreate appends the text and uses
        // its length for the cursor position.
        feedbackTxt = getIntent().getStringExtra("com.simplephone.fenvoza.feedbackText");

		titleTv = (TextView)findViewById(R.id.emailInsert);
		titleTv.setVisibility(View.GONE);
		etSmsText = (EditText) findViewById(R.id.et_email_input_text);

		// When the preference is true, the system soft keyboard is forced visible and the in-app
		// keyboard area is hidden, and keyboard stays null. Otherwise the in-app keyboard is bound
		// to the edit field.
		if (defaultPreferences.getBoolean(
				"me.fenvoza.simplephonelibrary.show_keyboard", false)) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			((LinearLayout) findViewById(R.id.sp_keyboard))
					.setVisibility(View.GONE);
		} else {
			keyboard = new SimplePhoneKeyboard(this, R.id.et_email_input_text);
			keyboard.init();
			keyboard.setDeleteExitEnabled(false);
			// b is null on a first start and holds the saved keyboard state after recreation.
			keyboard.loadKeyboardState(b);
			// Hide send SMS button on keyboard
			SimplePhoneKeyboard.KeyboardButton[][] kbArray = keyboard
					.getKeyboardArray();
			((SimplePhoneKeyboard.KeyboardImageButton) kbArray[2][3]).buttonImage
					.setVisibility(View.GONE);
		}

    etSmsText.append(feedbackTxt);
    // Puts the cursor after the last character, for example at 5 for "Hello".
    etSmsText.setSelection(feedbackTxt.length());
}

	@Override
	protected void onResume() {
		super.onResume();
		// Text sizes are reapplied on every resume, not just once.
		adjustTextSizes(findViewById(R.id.get_docs_root));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// keyboard is null when the system keyboard is used, so only the in-app keyboard adds its
		// state to the bundle before it is saved.
		super.onSaveInstanceState(keyboard != null ? keyboard.saveKeyboardState(outState) : outState);
	}

	/**
	 * Holds the activity weakly so the listener does not keep it alive, and a cleared reference
	 * turns clicks into no-ops. Only the OK footer button is wired to it, and the id check ignores
	 * any other view.
	 */
	private static class ClickListener implements View.OnClickListener {
		private WeakReference<WriteFeedback> activityRef;

		public ClickListener(WriteFeedback activity) {
			activityRef = new WeakReference<WriteFeedback>(activity);
		}

		@Override
		public void onClick(View v) {
			if (activityRef.get() == null)
				return;
			WriteFeedback activity = activityRef.get();
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (v.getId() == R.id.footer_btn_2) { // return feedback text
				Intent data = new Intent();
				data.putExtra("com.simplephone.fenvoza.feedbackText", activity.etSmsText.getText().toString());
				// The text goes back under the same key it arrived with. Callers must match result
				// code FEEDBACK_REQUEST_TEXT_OK, not RESULT_OK.
				activity.setResult(Feedback.FEEDBACK_REQUEST_TEXT_OK,data);
				activity.finish();
			}
		}
	}

	/**
	 * The menu key is consumed and does nothing; every other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
