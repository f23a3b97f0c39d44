/*
 * A full-screen SMS compose screen. It restores a draft from a private preferences file and,
 * depending on the show-keyboard preference, offers either the system soft keyboard with a footer
 * OK button or the app's SimplePhoneKeyboard. Both done paths save or clear the draft, send a
 * "get.message.text" broadcast, and finish. Back is ignored and the menu key is swallowed, so done
 * is the only way out.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardButton;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardImageButton;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.OnDoneClickedListener;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.OnLetterChangeClickedListener;

import si.torvenia.library.mobilisuperlibrary.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AdvancedSmsSenderActivity extends SimplePhoneActivity {

	private EditText etSmsText;
	/**
	 * Private file "prefs.text.msgs.simple"; the draft lives under the key text_message_advanced.
	 */
	private SharedPreferences contactandMsgSharedPrefs;
	public static final String PREFS_PERSISTENT_NUM = "sms_sender_persistent_phone_num";
	public static final String PREFS_PERSISTENT_TEXT = "sms_sender_persistent_text_msg";

	private SharedPreferences defSharedPrefs;
	private SimpleHeader header;
	/**
	 * Assigned only in the custom-keyboard branch of onCreate, so it stays null while the system
	 * keyboard is used.
	 */
	private SimplePhoneKeyboard keyboard;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sms_sender);

		etSmsText = (EditText) findViewById(R.id.et_sms_input_text);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setText(R.string.compose);
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
		header.setIcon(R.drawable.header_icon_text);

		defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		contactandMsgSharedPrefs = getSharedPreferences("prefs.text." + "msgs.simple",
				Context.MODE_PRIVATE);

		// Restores the last saved draft so editing carries on from it.
		if (contactandMsgSharedPrefs.contains("text_message_advanced")) {
			etSmsText.setText(contactandMsgSharedPrefs.getString("text_message_advanced", ""));
		}

		// The show-keyboard preference, with its default taken from resources, picks between the
		// system keyboard and the app's keyboard.
		if (defSharedPrefs.getBoolean(getString(R.string.preference_key_settings_show_keyboard),
				getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			// This local hides the keyboard field, which is why the field stays null in this
			// branch.
			LinearLayout keyboard = (LinearLayout) findViewById(R.id.sp_keyboard);
			keyboard.setVisibility(View.GONE);

			LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
			footer.setVisibility(View.VISIBLE);

			SimpleFooter footerLoader = new SimpleFooter(AdvancedSmsSenderActivity.this);
			// Row 0 of the footer is hidden, and button 2 becomes the OK button.
			footerLoader.hideRow(0);
			Button okBttn = footerLoader.getButton(2);
			okBttn.setText(R.string.ok);
			okBttn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saving first means the draft is committed before get.message.text is
					// broadcast.
					saveMessageData();
					Intent toSend = new Intent();
					toSend.setAction("get.message.text");
					sendBroadcast(toSend);
					AdvancedSmsSenderActivity.this.finish();
				}
			});
		} else {
			// Binds the app keyboard to the EditText by its view id.
			keyboard = new SimplePhoneKeyboard(AdvancedSmsSenderActivity.this, R.id.et_sms_input_text);
			keyboard.init();
			keyboard.setDeleteExitEnabled(true);
			keyboard.setPredefMsgChooserEnabled(true);
			keyboard.setKeyTextSize(30f);
			// Restores state written by saveKeyboardState in onSaveInstanceState.
			keyboard.loadKeyboardState(savedInstanceState);

			// Row 2 is restyled below: column 3 gets a green background with a check image, and
			// column 4 gets the back image only when the text is empty at creation.
			KeyboardButton keyboardButtonArray[][] = keyboard.getKeyboardArray();

			// Both branches test for empty text. String.isEmpty is only called from Gingerbread
			// on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (etSmsText.getText().toString().isEmpty()) {
					((KeyboardImageButton) keyboardButtonArray[2][4]).buttonImage
							.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_sms_sender_back));
				}
			} else {
				if (etSmsText.getText().toString().equals("")) {
					((KeyboardImageButton) keyboardButtonArray[2][4]).buttonImage
							.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_sms_sender_back));
				}
			}

			((KeyboardImageButton) keyboardButtonArray[2][3]).buttonImage
					.setBackgroundDrawable(getResources().getDrawable(
							SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
			((KeyboardImageButton) keyboardButtonArray[2][3]).buttonImage
					.setImageDrawable((getResources().getDrawable(R.drawable.check_yes)));

			keyboard.setOnLetterChangeClickedListener(new OnLetterChangeClickedListener() {

				@Override
				public void onClick() {
					// Re-runs adjustTextSizes each time the letter set changes, with the same
					// exclude id used in onResume.
					SimplePhoneActivity.adjustTextSizes(findViewById(R.id.sms_sender_root),
							R.id.textsizes_exclude);
				}
			});

			keyboard.setOnDoneClickedListener(new OnDoneClickedListener() {

				@Override
				public void onDoneClick() {
					// Same save, broadcast and finish sequence as the footer OK button.
					saveMessageData();
					Intent toSend = new Intent();
					toSend.setAction("get.message.text");
					sendBroadcast(toSend);
					AdvancedSmsSenderActivity.this.finish();
				}
			});
		}

		// Puts the cursor after any restored draft.
		etSmsText.setSelection(etSmsText.getText().length());

		// Tags the input under R.id.textsizes_exclude, the id passed to adjustTextSizes.
		etSmsText.setTag(R.id.textsizes_exclude, new Object());

	}

	/**
	 * Empty text removes the key rather than storing "". The next onCreate's contains check then
	 * fails and nothing is restored.
	 */
	private void saveMessageData() {
		if (etSmsText.length() > 0) {
			contactandMsgSharedPrefs.edit()
					.putString("text_message_advanced", etSmsText.getText().toString()).commit();
		} else {
			contactandMsgSharedPrefs.edit().remove("text_message_advanced").commit();
		}

	}

	/**
	 * Back is ignored; the screen is left through the done button.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.sms_sender_root));
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.sms_sender_root), R.id.textsizes_exclude);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keyboard state is added only when the app keyboard exists.
		super.onSaveInstanceState(keyboard != null ? keyboard.saveKeyboardState(outState)
				: outState);
	}

	/**
	 * Swallows the menu key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
