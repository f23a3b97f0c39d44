/*
 * Lets the user build an SMS from predefined messages shown two at a time, pick a recipient and
 * send it. Selection state lives in the "prefs.text.msgs.simple" preferences file. onCreate and
 * onResume read the recipient and a "page:slot" message choice from it, and the click listener
 * writes the choice and clears the file after sending. Static view, list and preference fields let
 * the static getList, setbtns and saveRecipient update the screen, so onCreate must run first to
 * assign them. Paging goes through showNewMessages, which decides which of the two message buttons
 * are visible.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class MessagesWriteSimple extends SimplePhoneActivity
	{

	private Button btnNext, btnSend, btnReceived;
	/**
	 * Text of the currently selected message button; empty means nothing is chosen, and the send
	 * button then refuses to send.
	 */
	private String message = "";

	/**
	 * Index in the message list of the entry shown on the first message button; the second button
	 * shows the index after it.
	 */
	private int currentPosition = 0;

	/**
	 * Static so the static helpers can reach them; onDestroy clears them only while they still
	 * belong to this instance.
	 */
	private static Button btnToWhom, btnMsg1, btnMsg2;
	private SharedPreferences defaultPreferences;

	private SimpleHeader header;
	private SimpleFooter footer;

	private LinearLayout msg1Layout, msg2Layout;

	private boolean showHelp = true;

	public static final String PREFS_TEXT_MSGS_SIMPLE = "prefs.text.msgs.simple";
	public static final String TEXT_MESSAGE = "text_message";
	public static final String RECIPIENT_NUMBER = "recepient_number";
	public static final String RECIPIENT_NAME = "recepient_name";
	public static final String EXTRA_GET_RECEPIENT = "recepient_data";

	public final static int REQUEST_RECEPIENT = 25848;
	public static final int RESULT_RECEPIENT = 84852;

	/**
	 * Static handle on the shared preferences file, assigned in onCreate; getList and
	 * saveRecipient read it, so they rely on onCreate having run.
	 */
	private static SharedPreferences contactandMsgSharedPrefs;
	private static ArrayList<PredefinedMessage> msg;
	private static String number = "";
	private static LinearLayout recipientLayout;

	private static boolean isReply = false; // ce je rabi za branje ali pošiljanje sms. true za branje

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.messages_simple);
		contactandMsgSharedPrefs = getSharedPreferences(PREFS_TEXT_MSGS_SIMPLE, MODE_PRIVATE);
		// Default is true here, while getList rereads the same key with default false and
		// overwrites this value.
		isReply = contactandMsgSharedPrefs.getBoolean(ReadMessagesTab.EXTRA_IS_FROM_READING_SMS, true);

		this.defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);

		// Seeds the default predefined messages into their own preferences file before any list is
		// loaded.
		SimpleUtil.putDefaultPredefinedMsgs(getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE),
																				getResources());

		btnToWhom = (Button) findViewById(R.id.btn_recipient);
		btnMsg1 = (Button) findViewById(R.id.btn_msg1);
		btnMsg2 = (Button) findViewById(R.id.btn_msg2);
		btnSend = (Button) findViewById(R.id.btn_ok);
		btnNext = (Button) findViewById(R.id.btn_next);

		msg1Layout = (LinearLayout) findViewById(R.id.msg1_ll);
		msg2Layout = (LinearLayout) findViewById(R.id.msg2_ll);
		recipientLayout = (LinearLayout) findViewById(R.id.recipient_ll);
		header = new SimpleHeader(findViewById(R.id.header_root));

		header.setIcon(R.drawable.header_icon_text);

		header.setBackgroundColor(this.getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
		header.setText(getString(R.string.text_message).toUpperCase(Locale.getDefault()));

		footer = new SimpleFooter(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
			footer.removeRow(0); // ker imamo samo en button naj ne zasedamo visine in ta del prikazemo sele v landscape nacinu
			}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
			footer.hideRow(0); // ker imamo samo en button naj ne zasedamo visine in ta del prikazemo sele v landscape nacinu
			}

		btnSend.setText(R.string.send);
		btnReceived = footer.getButton(2);
		btnReceived.setText(R.string.received);

		WriteMsgClickListener cl = new WriteMsgClickListener(this);

		btnToWhom.setOnClickListener(cl);
		btnMsg1.setOnClickListener(cl);
		btnMsg2.setOnClickListener(cl);
		btnSend.setOnClickListener(cl);
		btnNext.setOnClickListener(cl);
		btnReceived.setOnClickListener(cl);

		btnToWhom.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_select_contact, showHelp));
		btnSend.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_msg_this_num, showHelp));
		btnMsg1.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_select_message, showHelp));
		btnMsg2.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_select_message, showHelp));
		btnNext.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_next_messages, showHelp));
		btnReceived.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_received_messages, showHelp));

		// Fills both message buttons with the first two entries; a restored selection below may
		// move to another page.
		msg = getList(this.getApplicationContext(), true);

		number = contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER, ""); // dobimo stevilko

		if (!contactandMsgSharedPrefs.getString(RECIPIENT_NAME, "").equals("")) // ali ima dobljenega naslovnika z imenom
			{
			if (contactandMsgSharedPrefs.getString(RECIPIENT_NAME, "").equals(unknown)) // ali je dobljeni naslovnik neznan
				btnToWhom.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER, "")); // nastavim številko če je neznan naslovnik
			else
				btnToWhom.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NAME, "")); // če je ime znan naslovnik

			recipientLayout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)); // update color
			btnToWhom.setTypeface(null, Typeface.BOLD);
			}
		else
			{ // če še ni naslovnika
			btnToWhom.setText(R.string.whom_to);
			btnToWhom.setTypeface(null, Typeface.BOLD_ITALIC);
			}

		// A saved choice has the form "page:slot". For example, "4:1" means the page starting at
		// index 4 and its second button, which is entry 5.
		String getMessage = contactandMsgSharedPrefs.getString(TEXT_MESSAGE, ""); // dobimo sporocilo ĆE JE KERI

		if (getMessage.contains(":"))
			{

			int msgPosition = Integer.parseInt(getMessage.split(":")[0]); // 1. elemnt je pozicija msg
			currentPosition = msgPosition;
			showNewMessages(currentPosition); // refreshni msgs vsebino z novo pozicijo

			// A selection is restored only if that button is visible, so a slot past the end of
			// the list is ignored and message stays empty.
			if (getMessage.split(":")[1].equals("0") && btnMsg1.getVisibility() == View.VISIBLE)
				{ // drugi element je zaporedi msg

				message = btnMsg1.getText().toString(); // tak msg je aktiven
				msg1Layout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)); // dont reset to blue bgr

				}
			else if (getMessage.split(":")[1].equals("1") && btnMsg2.getVisibility() == View.VISIBLE)
				{

				message = btnMsg2.getText().toString(); // tak msg je aktiven
				msg2Layout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)); // dont reset to blue bgr

				}
			}

		}

	/**
	 * Loads the predefined messages in reply or new-message mode, as chosen by the flag stored in
	 * the preferences. It stores them in the static msg and, when btns is true, writes the first
	 * two texts to the message buttons.
	 */
	public static ArrayList<PredefinedMessage> getList(Context context, boolean btns)
		{

		ArrayList<PredefinedMessage> ret = new ArrayList<PredefinedMessage>();

		isReply = contactandMsgSharedPrefs.getBoolean(ReadMessagesTab.EXTRA_IS_FROM_READING_SMS, false);

		if (isReply)
			{
			ret.addAll(SimpleUtil.getPredefinedMessages(context, true));
			}
		else
			{
			ret.addAll(SimpleUtil.getPredefinedMessages(context, false));
			}
		msg = ret;

		if (btns)
			setbtns();

		return msg;
		}

	private static void setbtns()
		{

		// Returns early when no screen is alive, for example after onDestroy has nulled the static
		// buttons.
		if (btnMsg1 == null || btnMsg2 == null)
			return;
		btnMsg1.setText(msg.get(0).list());
		btnMsg2.setText(msg.get(1).list()); // list() je text !!

		}

	/**
	 * Example: with 5 messages and position 4, btnMsg1 shows entry 4 and btnMsg2 stays invisible,
	 * because 5 is not below 5.
	 */
	private void showNewMessages(int position)
		{

		// Both are hidden first, so a button only reappears when its index exists in the list.
		btnMsg1.setVisibility(View.INVISIBLE);
		btnMsg2.setVisibility(View.INVISIBLE);

		ArrayList<PredefinedMessage> msgs = getList(this.getApplicationContext(), false);

		if (position < msgs.size())
			{
			btnMsg1.setVisibility(View.VISIBLE);
			btnMsg1.setText(msgs.get(position).list());
			}

		int nxt = position + 1;

		if (nxt < msgs.size())
			{
			btnMsg2.setVisibility(View.VISIBLE);
			btnMsg2.setText(msgs.get(position + 1).list());
			}

		}

	/**
	 * Static nested class that holds the activity weakly; once the activity is collected, clicks
	 * do nothing.
	 */
	private static class WriteMsgClickListener implements View.OnClickListener
		{
		private WeakReference<MessagesWriteSimple> activityRef;

		public WriteMsgClickListener(MessagesWriteSimple activity)
			{
			activityRef = new WeakReference<MessagesWriteSimple>(activity);
			}

		@Override
		public void onClick(View v)
			{
			MessagesWriteSimple activity = activityRef.get();
			if (activity != null)
				{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				if (v.getId() == R.id.btn_next)
					{
					activity.message = ""; // reset msg
					activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
					activity.msg2Layout.setBackgroundResource(R.color.sc_light_blue);
					((LinearLayout) activity.btnSend.getParent()).setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(),
																																																			R.attr.light_blue));
					// Moves one page of two. With 5 messages the position goes 0, 2, 4, then 6
					// gives 7 > 5 and wraps to 0. With 4 messages, 2 becomes 4, which gives 5 > 4
					// and wraps to 0.
					activity.currentPosition = activity.currentPosition + 2; // omogočimo rolanje v msg array, pomik za 2
					if (activity.currentPosition + 1 > msg.size())
						{ // reset na zacetek liste:
						activity.currentPosition = 0;
						}

					activity.showNewMessages(activity.currentPosition);

					// Drops the saved choice so onCreate will not restore a selection from a page
					// that is no longer shown.
					contactandMsgSharedPrefs.edit().remove(TEXT_MESSAGE).commit();

					}
				else if (v.getId() == R.id.btn_ok)
					{
					// Both a chosen message and a stored recipient number are needed before
					// anything is sent.
					if (!activity.message.equals("") && !number.equals(""))
						{
						String receiver = number;
						MessageAPI.Transport transportType = MessageAPI.Transport.SMS;
						MessageAPI messageAPI = new MessageAPI(activity.getApplicationContext());
						messageAPI.send(activity.message, receiver, transportType);
						// Clears the whole preferences file, recipient and selection included, so
						// the next message starts empty.
						contactandMsgSharedPrefs.edit().clear().commit();
						activity.finish();
						}
					else
						{
						activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);
						}
					}
				else if (v.getId() == R.id.btn_recipient)
					{
					// izberemo prejemnika

					Intent messageIntent = new Intent(activity, AdvancedCarerViewActivity.class);
					// The chosen recipient is not read here; saveRecipient in onResume refreshes
					// the recipient button from the preferences.
					messageIntent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
					activity.startActivityForResult(messageIntent, REQUEST_RECEPIENT);
					}
				else if (v.getId() == R.id.btn_msg1)
					{
					// Takes the button text as the message to send, and the choice is also saved
					// so onCreate can restore it when the activity is created again.
					activity.message = btnMsg1.getText().toString();
					contactandMsgSharedPrefs.edit().putString(TEXT_MESSAGE, activity.currentPosition + ":0").commit(); // vrednost
																																																						// tipa 3:0 pomeni trenutna
																																																						// pozicija ":" izbrani msg
					activity.msg2Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue)); // cist
																																																																			// reset
																																																																			// po
																																																																			// ekranu
					activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.sc_dark_yellow));
					}
				else if (v.getId() == R.id.btn_msg2)
					{
					activity.message = btnMsg2.getText().toString();
					contactandMsgSharedPrefs.edit().putString(TEXT_MESSAGE, activity.currentPosition + ":1").commit();
					activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue)); // cist
																																																																			// reset
																																																																			// po
																																																																			// ekranu
					activity.msg2Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.sc_dark_yellow));
					}
				else if (v.getId() == R.id.footer_btn_2)
					{
					// Replaces this screen with the MessagesRead screen.
					activity.finish();
					activity.startActivity(new Intent(activity, MessagesRead.class));
					}

				}

			}
		}

	/**
	 * Sentinel recipient name; when it is stored, the recipient button shows the number in place
	 * of a name.
	 */
	static String unknown = "UNKNOWN";

	/**
	 * Rereads the recipient number into the static number used by send, even when no screen is
	 * alive. It then sets the recipient button to the name, to the number when the name is
	 * UNKNOWN, or to the "whom to" prompt.
	 */
	public static void saveRecipient()
		{

		number = contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER, ""); // dobimo stevilko

		if (btnToWhom == null || recipientLayout == null)
			return;

		if (!contactandMsgSharedPrefs.getString(RECIPIENT_NAME, "").equals("")) // ali ima dobljenega naslovnika z imenom
			{
			if (contactandMsgSharedPrefs.getString(RECIPIENT_NAME, "").equals(unknown)) // ali je dobljeni naslovnik neznan
				btnToWhom.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER, "")); // nastavim številko če je neznan naslovnik
			else
				btnToWhom.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NAME, "")); // če je ime znan naslovnik

			recipientLayout.setBackgroundResource(R.color.sc_dark_yellow); // update color
			btnToWhom.setTypeface(null, Typeface.BOLD);
			}
		else
			{ // če še ni naslovnika
			btnToWhom.setText(R.string.whom_to);
			btnToWhom.setTypeface(null, Typeface.BOLD_ITALIC);
			}

		}

	@Override
	protected void onResume()
		{
		super.onResume();

		adjustTextSizes((LinearLayout) findViewById(R.id.messages_simple_root));

		// Refreshes the shown recipient on return, for example from the contact picker started
		// with REQUEST_RECEPIENT.
		saveRecipient();
		}

	@Override
	protected void onDestroy()
		{
		// A newer instance may already have overwritten the static views. Clearing them only while
		// they still point at this instance's button keeps that newer screen working.
		if (btnToWhom == findViewById(R.id.btn_recipient))
			{
			btnToWhom = null;
			btnMsg1 = null;
			btnMsg2 = null;
			recipientLayout = null;
			}
		super.onDestroy();
		}
	}
