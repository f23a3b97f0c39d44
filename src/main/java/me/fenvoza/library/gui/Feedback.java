/*
 * Shows a form where the user types feedback and sends it through the ACRA error reporter instead
 * of by mail. The text is attached as custom report data, and the names of device accounts that
 * match the e-mail pattern are attached when the mail box is ticked. A report is then raised with
 * a locally created exception, and the custom keys are removed again. Tapping the text field hands
 * editing to WriteFeedback, and onActivityResult copies the edited text back. The static
 * ClickListener reaches the activity's view fields through a weak reference.
 */
package me.fenvoza.library.gui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import org.acra.ErrorReporter;

import si.torvenia.library.mobilisuperlibrary.R;

public class Feedback extends SimplePhoneActivity {

	/**
	 * Extra key that carries the text to WriteFeedback and also carries it back in the result
	 * intent.
	 */
	public static final String FEEDBACK_REQUEST_TEXT = "com.simplephone.fenvoza.feedbackText";
	/**
	 * Request code passed to startActivityForResult; onActivityResult only reacts to this code.
	 */
	public static final int FEEDBACK_REQUEST_TEXT_CODE = 31193;
	/**
	 * Result code WriteFeedback must return for the edited text to be copied into the input field.
	 */
	public static final int FEEDBACK_REQUEST_TEXT_OK = 311931;

	// data storage

	private SharedPreferences defaultPreferences;
	/**
	 * Stays true until onCreate reads "show_help"; it is passed to SimpleUtil.setHelp for the
	 * long-press help of each control.
	 */
	private boolean showHelp = true;

	/**
	 * Kept as a field so its send button can be set up after construction; button index 2 is the
	 * send button.
	 */
	private SimpleFooter footer;

	private CheckBox screen;
	private CheckBox mail;
	private EditText input;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);

		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.feedback_long);

		footer = new SimpleFooter(this);
		// Portrait removes footer row 0, while landscape only hides it; any other orientation
		// value leaves the row as it is.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.removeRow(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.hideRow(0);
		}
		// Button 2 becomes the send button; ClickListener treats clicks from the view with id
		// footer_btn_2 as send.
		footer.getButton(2).setText(R.string.send);
		footer.getButton(2).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow));
		
		screen = (CheckBox) findViewById(R.id.sendScreen);
		mail = (CheckBox) findViewById(R.id.sendMail);
		
		input = (EditText) findViewById(R.id.feedbackText);

		// One listener serves both the send button and the text field, and it tells them apart by
		// view id.
		ClickListener clickListener = new ClickListener(this);
		footer.getButton(2).setOnClickListener(clickListener);
		input.setOnClickListener(clickListener);

		// Long-press help is wired only when the package name has this prefix; otherwise the back
		// button's long-click listener is cleared instead.
		if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
			footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_feedback, showHelp));
			screen.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_feedback_screen, showHelp));
			mail.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_feedback_mail, showHelp));
		} else {
			footer.getBackButton().setOnLongClickListener(null);
		}
		
		// The padding added to each check box is 80 px plus 10 dp converted to px, truncated by
		// the int cast; at density 2.0 this gives 80 + 20 = 100 px on top of the existing left
		// padding.
		final float scale = getResources().getDisplayMetrics().density;
		
		//Dps to pixels (just like is needed in setPadding)
		mail.setPadding(mail.getPaddingLeft()+(int)(80f+10*scale), mail.getPaddingTop(), mail.getPaddingRight(), mail.getPaddingBottom());
		screen.setPadding(screen.getPaddingLeft()+(int)(80f+10*scale), screen.getPaddingTop(), screen.getPaddingRight(), screen.getPaddingBottom());
		
		//Send Screen disabled
		screen.setVisibility(View.GONE);
	}

	/**
	 * A {@link View.OnClickListener} which sends the feedback of its host activity or opens the feedback editor
	 * 
	 */
	private static class ClickListener implements View.OnClickListener {
		/**
		 * A weak reference lets the activity be collected while the listener is still attached;
		 * once it is gone, clicks do nothing.
		 */
		private WeakReference<Feedback> activityRef;

		/**
		 * Default constructor for <code>ClickListener</code>
		 * 
		 * @param activity
		 *            the activity whose views are handled by this listener
		 */
		public ClickListener(Feedback activity) {
			this.activityRef = new WeakReference<Feedback>(activity);
		}

		@Override
		public void onClick(View v) {
			Feedback activity = this.activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				if (v.getId() == R.id.footer_btn_2) {
					String feedback = activity.input.getText().toString();

					// Text that is empty or only whitespace sends nothing; a no_feedback toast is
					// shown and the activity stays open.
					if (!feedback.trim().equals("")) {
						// Custom data is attached to every report ACRA sends until it is removed
						// in the catch block below.
						ErrorReporter.getInstance().putCustomData("Feedback:", feedback);

						if (activity.screen.isChecked()) {
							new SendScreen().execute("");							
						}
						
						if (activity.mail.isChecked()) {
							Pattern emailPattern = Patterns.EMAIL_ADDRESS;
							
							// Every account name that matches the e-mail pattern is stored under
							// the same key, so with several matches the last one replaces the
							// earlier ones.
							Account[] accounts = AccountManager.get(v.getContext()).getAccounts();
							for (Account account : accounts) {
								if (emailPattern.matcher(account.name).matches()) {
									String possibleEmail = account.name;
									ErrorReporter.getInstance().putCustomData("Email address:", possibleEmail);
								}
							}
						}

						// The exception is thrown and caught only to obtain a Throwable for
						// handleException, which sends a report carrying the custom data; both
						// keys are removed afterwards so later crash reports do not carry the
						// feedback or the address.
						try {
							throw new Exception();
						} catch (Exception e) {
							ErrorReporter.getInstance().handleException(e);
							ErrorReporter.getInstance().removeCustomData("Feedback:");
							ErrorReporter.getInstance().removeCustomData("Email address:");
						}						

						// Finishes only after a non-empty text was handed to the reporter.
						activity.finish();
					} else {
						activity.createCustomToast(R.string.no_feedback, Toast.LENGTH_LONG);
					}
				} else if (v.getId() == R.id.feedbackText) {
					// Opens the editor with the current text, so edits continue from what is
					// already typed; the result comes back through onActivityResult.
					Intent intent = new Intent(activity, WriteFeedback.class);
					intent.putExtra(FEEDBACK_REQUEST_TEXT, activity.input.getText().toString());
					activity.startActivityForResult(intent, FEEDBACK_REQUEST_TEXT_CODE);
				}
			}

		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Text sizes are adjusted on every resume, including the return from WriteFeedback.
		adjustTextSizes(findViewById(R.id.feedback_root));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FEEDBACK_REQUEST_TEXT_CODE) {
			// Any other result, such as a cancel, leaves the input text unchanged.
			if (resultCode == FEEDBACK_REQUEST_TEXT_OK) {
				this.input.setText(data.getStringExtra(FEEDBACK_REQUEST_TEXT));
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so no menu opens; all other keys go to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
