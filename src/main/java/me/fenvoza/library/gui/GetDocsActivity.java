/*
 * Lets the user type text and send it by e-mail to a fixed recipient through the system chooser,
 * with a subject built from the package name. A preference decides between the system soft
 * keyboard, which is kept visible, and the app's own SimplePhoneKeyboard bound to the same field.
 * The static ClickListener reads the field through a weak reference, and the activity finishes
 * after the send attempt.
 */
package me.fenvoza.library.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class GetDocsActivity extends SimplePhoneActivity {

	// keyboard
	private SimplePhoneKeyboard keyboard;

	// footer
	private SimpleFooter footer;

	// data storage
	private SharedPreferences defaultPreferences;
	/**
	 * Defaults to true until onCreate reads "show_help"; it controls the long-press help on the
	 * send button.
	 */
	private boolean showHelp = true;

	private EditText editEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_get_docs);

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);

		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.get_docs);

		footer = new SimpleFooter(this);
		// Portrait removes footer row 0, and landscape only hides it; other orientation values
		// keep the row.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.removeRow(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.hideRow(0);
		}
		// Button 2 serves as send; ClickListener acts only on the id footer_btn_2.
		footer.getButton(2).setText(R.string.send);
		footer.getButton(2).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow));

		ClickListener clickListener = new ClickListener(this);
		footer.getButton(2).setOnClickListener(clickListener);

		// Help is wired only for packages with this prefix; otherwise the back button's long-click
		// listener is cleared.
		if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
			footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_getdocs_sendemail, showHelp));
		} else {
			footer.getBackButton().setOnLongClickListener(null);
		}

		// This field holds the text that becomes the mail body, not a recipient address.
		editEmail = (EditText) findViewById(R.id.et_email_input_text);

		// The preference default comes from a boolean resource; when true, the system keyboard is
		// forced visible and the built-in keyboard layout is hidden, and keyboard stays null.
		if (defaultPreferences.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);
		} else {
			// The keyboard is initialised before it is configured and before its state is restored
			// from savedInstanceState, which is null on a first start.
			keyboard = new SimplePhoneKeyboard(this, R.id.et_email_input_text);
			keyboard.init();

			keyboard.setDeleteExitEnabled(false);

			keyboard.loadKeyboardState(savedInstanceState);

			// The key at row 2, column 3 is cast to KeyboardImageButton and its image hidden; if
			// that key had another type, the cast would throw ClassCastException.
			SimplePhoneKeyboard.KeyboardButton[][] kbArray = this.keyboard.getKeyboardArray();
			((SimplePhoneKeyboard.KeyboardImageButton) kbArray[2][3]).buttonImage.setVisibility(View.GONE);
		}
	}

	/**
	 * A {@link View.OnClickListener} which sends the text entered in its host activity by e-mail
	 * 
	 */
	private static class ClickListener implements View.OnClickListener {
		/**
		 * A weak reference keeps the listener from holding a finished activity; clicks are ignored
		 * once it is collected.
		 */
		private WeakReference<GetDocsActivity> activityRef;

		/**
		 * Default constructor for <code>ClickListener</code>
		 * 
		 * @param activity
		 *            the activity whose views are handled by this listener
		 */
		public ClickListener(GetDocsActivity activity) {
			this.activityRef = new WeakReference<GetDocsActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			GetDocsActivity activity = this.activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				if (v.getId() == R.id.footer_btn_2) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that handle e-mail
					// messages; the recipient list holds one fixed address.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });

					// The subject is "GET DOCS " followed by the package name, so a package a.b
					// gives "GET DOCS a.b".
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "GET DOCS " + activity.getPackageName());
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.editEmail.getText().toString());
					// If no app can take the intent, a no_email_app toast is shown instead.
					try {
						activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						activity.createCustomToast(R.string.no_email_app, Toast.LENGTH_SHORT);
					}

					// Finish runs whether or not the chooser could be started.
					activity.finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.get_docs_root));
	}

}
