/*
 * Shows contacts as pages of four buttons and acts on a tap in one of three modes, chosen by
 * launch extras: placing a call, passing the chosen recipient to a messaging screen through shared
 * preferences and a broadcast, or returning the contact as a result. onCreate sets up the header
 * and footer for the mode. populateList builds the list through SimpleUtil and applies a one-shot
 * name filter that onActivityResult stores after the search screen returns. onResume counts call
 * log entries to enable the call diary button, and in call mode starts a timer that swaps that
 * button's label between the count and "Calls". Footer taps go through FooterClickListener to the
 * dialer or the call diary.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class AdvancedCarerViewActivity extends SimpleFourButtonActivity {
	/**
	 * Extra key for the contact index given to DefineContactActivity; every launch from here
	 * passes -1.
	 */
	public static final String DEFINE_CARER_INDEX = "carerListActivity_index";
	/**
	 * Request code for the name search screen; onActivityResult matches it before reading the
	 * filter.
	 */
	public static final int ACTIVITY_RESULT_REQUEST_SET_DATA = 1991;
	/**
	 * Result code from the search screen meaning the "NAME" extra holds the filter text.
	 */
	public static final int RESULT_NAME = 6;
	/**
	 * Preference key under which the formatted number of the last call placed from this screen is
	 * stored.
	 */
	public static final String PREFS_CUSTOM_CALLER_OUTGOING_PHONE_NUM = "custom_caller_outgoing_phone_num";

	/**
	 * Number of call log entries read in the last onResume; above zero enables footer button 2 and
	 * starts the label timer.
	 */
	private int allCallNum = -1;
	private CountDownTimer changeCallsTxt;
	/**
	 * Defaults to true when the launch extra is absent; false switches the screen to picking a
	 * message recipient.
	 */
	private boolean advancedPhoneView = true;
	private boolean callApp = false;
	/**
	 * Header "add person" action; always opens the contact editor for a new entry (-1).
	 */
	View.OnClickListener addNewContact = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), DefineContactActivity.class);
			intent.putExtra(DEFINE_CARER_INDEX, -1);
			startActivity(intent);
		}
	};
	private SharedPreferences defaultSharedPrefs;
	private SharedPreferences contactandMsgSharedPrefs;
	private boolean showHelp = true;

	/**
	 * Empty means no filter; populateList resets it to empty after each use, so a search narrows
	 * the list only once.
	 */
	private String contactFilter = "";

	/**
	 * Opens the text entry screen labelled for a name with a search button; the typed text comes
	 * back through onActivityResult.
	 */
	View.OnClickListener filterContacts = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
			intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.name));
			intent.putExtra("com.simplephone.outofarea.text", "");
			intent.putExtra("com.simplephone.outofarea.confirmtext", getString(R.string.search));
			startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_SET_DATA);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callApp = getIntent().getBooleanExtra("me.fenvoza.simplephone.library.IsFromCallApp", false);
		advancedPhoneView = getIntent().getBooleanExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", true);

		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		contactandMsgSharedPrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		showHelp = defaultSharedPrefs.getBoolean("show_help", true);

		final SimpleHeader sh = getHeader();
		final SimpleFooter sf = getFooter();

		sf.getButton(1).setText(R.string.number);
		sf.getButton(2).setText(R.string.calls);

		sh.setIcon(R.drawable.header_icon_call);

		// Call styling is used when either flag is set, so a launch from the call app stays in
		// call mode even if IsFromPhoneBtn is false.
		if (advancedPhoneView || callApp) {

			sh.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_light_green)));

			sh.setText(R.string.call);
			sh.setButtonCount(2);
			sh.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.search));
			sh.getButtons()[1].setImageDrawable(getResources().getDrawable(R.drawable.person_add));

			sh.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
			sh.getButtons()[1].setBackgroundResource(R.drawable.btn_red);

			sh.getButtons()[0].setOnClickListener(filterContacts);
			sh.getButtons()[1].setOnClickListener(addNewContact);

			sh.getButtons()[0].setPadding(10, 10, 10, 10);
			sh.getButtons()[1].setPadding(10, 10, 10, 10);
		} else {
			sh.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));

			sh.setText(R.string.recipient);
			sh.setIcon(R.drawable.header_icon_text);

			sh.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.search));
			sh.getButtons()[1].setImageDrawable(getResources().getDrawable(R.drawable.person_add));

			sh.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
			sh.getButtons()[1].setBackgroundResource(R.drawable.btn_red);

			sh.getButtons()[0].setOnClickListener(filterContacts);
			sh.getButtons()[1].setOnClickListener(addNewContact);

			sh.getButtons()[0].setPadding(10, 10, 10, 10);
			sh.getButtons()[1].setPadding(10, 10, 10, 10);

			// Recipient mode starts with button 1 on and button 2 off; onResume may still turn
			// button 1 off from settings, and its call log step runs only in call mode.
			getFooter().enableButton(1, false);
			getFooter().disableButton(2, false);

			sf.setBackButtonToHome(false);
			setSendSmsScreen(true);
		}

		setIsContactScreen(true);

		// HELP
		sf.getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_next, showHelp));
		sf.getButton(1).setOnClickListener(new FooterClickListener(this, 1));
		sf.getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_num_man, showHelp));
		sf.getButton(2).setOnClickListener(new FooterClickListener(this, 2));
		sf.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_calls, showHelp));
		// Every contact button shares one long-press help text.
		Button[] btns = getMainButtons();
		for (Button b : btns) {
			b.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_contact, showHelp));
		}
	}

	/**
	 * Left empty because help is attached to each button in onCreate.
	 */
	@Override
	protected void setHelp() {

	}

	@Override
	protected void onResume() {
		super.onResume();

		adjustTextSizes(findViewById(R.id.layout_four_button_main_root));

		// Footer button 1 is enabled only when both the show-dialer setting and advanced mode are
		// on. Both default to on.
		if (!defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_show_dialer), true)) {
			getFooter().disableButton(1, false);
		} else {
			if (defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {
				getFooter().enableButton(1, false);
			} else {
				getFooter().disableButton(1, false);
			}
		}
		// The call log is queried on every resume so the count reflects calls made while the
		// screen was hidden.
		if (advancedPhoneView) {
			Uri uri = CallLog.Calls.CONTENT_URI;
			Cursor cur = getContentResolver().query(uri, null, null, null, null);
			allCallNum = cur.getCount();
			cur.close();
			// Cancels a timer left from an earlier resume so only one ever toggles the label, then
			// disables button 2 until the count below re-enables it.
			clearCallBtn();
			// 4000 ms per cycle; ticks are ignored, and onFinish restarts the timer, so the label
			// swaps every 4 seconds.
			changeCallsTxt = new AllCallsTimer(this, 4000, 1000);
			if (allCallNum > 0) {
				getFooter().enableButton(2, true);
				changeCallsTxt.start();
			} else {
				getFooter().disableButton(2, false);
				changeCallsTxt.cancel();
			}
		}
	}

	private void clearCallBtn() {
		if (changeCallsTxt != null) {
			changeCallsTxt.cancel();
			changeCallsTxt = null;
		}
		getFooter().disableButton(2, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only cancels; the reference is kept, and clearCallBtn drops it on the next resume.
		if (changeCallsTxt != null) {
			changeCallsTxt.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimplePhoneActivity.unbindDrawables(findViewById(R.id.layout_four_button_main_root));
	}

	@Override
	protected ArrayList<SimpleListable> populateList() {
		ArrayList<SimpleListable> ret = new ArrayList<SimpleListable>();
		// With no filter the full list is loaded and the header buttons depend on its size: 8
		// contacts hide both search and add, 9 or more show them. The filtered branch leaves the
		// header as it was.
		if (contactFilter.compareTo("") == 0) {
			SimpleHeader header = getHeader();
			ret.addAll(SimpleUtil.getContactList(this, true, true));
			if (ret.size() < 9) {
				header.setButtonCount(0);
			} else {
				header.setButtonCount(2);
			}
		} else {
			ret.addAll(SimpleUtil.getFilteredList(this, true, true, contactFilter));
		}
		// The "add new" entry is always appended last, which is how onMainButtonClick recognises
		// it by index.
		ret.add(new Contact(getString(R.string.add_new), ""));
		contactFilter = "";
		return ret;
	}

	@Override
	protected void onMainButtonClick(View v, int listIndex) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Contact c = (Contact) getList().get(listIndex);
		// The last index always holds the "add new" entry added in populateList.
		if (listIndex == getList().size() - 1 && getList().size() > 0) {
			Intent intent = new Intent(getApplicationContext(), DefineContactActivity.class);
			int carerCount = 0;
			for (int i = 0; i < getList().size(); i++) {
				Contact c1 = (Contact) getList().get(i);
				if (c1.isCarer()) {
					carerCount++;
				}
			}
			if (getApplicationContext().getPackageName().equals("me.fenvoza.simplephone.incar") || carerCount >= 4) {
				// computed but not passed on; a new contact is always added
				int carerIndex = listIndex - 4;
			}
			intent.putExtra(DEFINE_CARER_INDEX, -1);
			startActivity(intent);
		} else {
			// Call mode dials straight away; the number is formatted and committed synchronously,
			// so the preference is written before the call activity starts.
			if (advancedPhoneView) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + c.getNumber()));
				// save current outgoing number
				String formattedNumber = PhoneNumberUtils.formatNumber(c.getNumber());
				defaultSharedPrefs.edit().putString(PREFS_CUSTOM_CALLER_OUTGOING_PHONE_NUM, formattedNumber).commit();
				startActivity(intent);
			} else if (!advancedPhoneView && !callApp) {
				contactandMsgSharedPrefs.edit().putString("recepient_name", c.getName()).commit();
				contactandMsgSharedPrefs.edit().putString("recepient_number", c.getNumber()).commit();
				Intent intent = new Intent();
				intent.setAction("get.recipient.data");
				sendBroadcast(intent);
				finish();
			} else if (!advancedPhoneView && callApp) {
				Intent i = new Intent();
				i.putExtra("contactData", c.getName() + ":" + c.getNumber());
				setResult(123456, i);
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed only when launched from the call app.
		if (callApp) {
			if (keyCode == KeyEvent.KEYCODE_MENU)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		switch (requestCode) {
			case ACTIVITY_RESULT_REQUEST_SET_DATA:
				switch (resultCode) {
					case RESULT_NAME:
						// Stored here and used by the next populateList call, which then clears
						// it.
						contactFilter = i.getStringExtra("NAME");
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	// timer
	private static class AllCallsTimer extends CountDownTimer {
		private WeakReference<AdvancedCarerViewActivity> activityRef;
		private String callCountStr = null;
		private int callCount = -1;
		private boolean displayingNumber = false;

		public AllCallsTimer(AdvancedCarerViewActivity act, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			activityRef = new WeakReference<AdvancedCarerViewActivity>(act);
		}

		@Override
		public void onFinish() {
			AdvancedCarerViewActivity activity = activityRef.get();
			if (activity != null) {
				// The count is read once per timer; onResume creates a new timer, so each resume
				// refreshes it. At 4 s the count shows, at 8 s "Calls", and so on.
				if (callCount == -1) {
					Uri uri = CallLog.Calls.CONTENT_URI;
					Cursor cur = activity.getContentResolver().query(uri, null, null, null, null);
					callCount = cur.getCount();
					cur.close();
				}
				if (!displayingNumber) {
					displayingNumber = true;
					if (callCountStr == null) {
						callCountStr = "" + callCount;
					}
					activity.getFooter().getButton(2).setText(callCountStr);
				} else {
					displayingNumber = false;
					activity.getFooter().getButton(2).setText(R.string.calls);
				}
				start();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// no tick
		}
	}

	// Listeners
	private static class FooterClickListener implements View.OnClickListener {
		/**
		 * Weak reference so a listener held by a button does not keep the activity alive; clicks
		 * after collection do nothing.
		 */
		private WeakReference<AdvancedCarerViewActivity> activityRef;
		private int index;

		public FooterClickListener(AdvancedCarerViewActivity activity, int index) {
			activityRef = new WeakReference<AdvancedCarerViewActivity>(activity);
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedCarerViewActivity activity = activityRef.get();
			if (activity != null) {

				switch (index) {
					case 1: // go to simple dialer
						Intent i = new Intent(activity.getApplicationContext(), AdvancedDialerActivity.class);
						// Recipient mode opens the dialer with SMS extras and finishes this
						// screen, so it is removed from the back stack.
						if (!activity.advancedPhoneView) {
							i.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SMS");
							i.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "sms");
							activity.finish();
						}
						activity.startActivity(i);
						break;
					case 2: // go to call diary
						activity.startActivity(new Intent(activity.getApplicationContext(), CallDiary.class));
						break;
				}
			}
		}
	}
}
