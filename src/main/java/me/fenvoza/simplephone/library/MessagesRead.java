/*
 * Activity that reads the SMS inbox and shows one message at a time, splitting long messages into
 * screen-sized pages with a combined more/next button. GetMessagesTask queries the inbox on a
 * background thread and hands the list to the activity, which then calls displayMessageData.
 * displayMessageData also marks unread messages as read and may send an automatic SMS reply. The
 * list, current index and size counter are kept across recreation through onSaveInstanceState and
 * onCreate. Clicks go through ClickListener to reply, delete, page forward or open a writing
 * screen.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Layout;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Shows the received SMS from the inbox one by one, with reply, delete and write-new actions.
 */
@SuppressLint("NewApi")
public class MessagesRead extends SimplePhoneActivity {

	/**
	 * Used as a key in the SharedPreferences that replyToMessage fills for the writing screen.
	 */
	public static String EXTRA_IS_FROM_READING_SMS = "me.fenvoza.simplephone.library.IsFromReplyBtn";
	public static String EXTRA_REPLY_NUMBER = "me.fenvoza.simplephone.library.ReplyNumber";
	public static String EXTRA_STATUS = "me.fenvoza.simplephone.library.Status";
	public static String EXTRA_STATUS_TEXT = "me.fenvoza.simplephone.library.StatusText";
	/**
	 * Queried by GetMessagesTask and used again when a message's read flag is updated.
	 */
	public static Uri MESSAGING_URI = Uri.parse("content://sms/inbox");

	private Button btnDelete;
	private Button btnNextMore;
	private Button btnReply;
	private Button btnWrite;

	/**
	 * Shared with the writing screen; replyToMessage clears it and stores the reply recipient in
	 * it.
	 */
	private SharedPreferences contactandMsgSharedPrefs;
	private SharedPreferences defaultSharedPrefs;

	private SimpleFooter footer;
	private SimpleHeader header;

	/**
	 * Inbox messages newest first, loaded by GetMessagesTask or restored from the saved state.
	 */
	private ArrayList<MessageData> messageList;
	/**
	 * Decides whether onSaveInstanceState stores the list and whether a focus change restarts the
	 * current message from its first page.
	 */
	private boolean messageListPopulated = false;
	/**
	 * Count shown after the slash in the counter; -1 until messages load, decremented on delete.
	 */
	private int messageListSize = -1;
	private int messageListCurrentIndex = 0;
	private boolean showHelp = true;
	private TextView tvArea;
	private TextView tvTitleName;
	private TextView tvTitleNum;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messages_read);

		// SP for writing in MessageWrite
		contactandMsgSharedPrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Passed to SimpleUtil.setHelp for every button's long-click help.
		showHelp = defaultSharedPrefs.getBoolean("show_help", true);

		// Content
		tvArea = (TextView) findViewById(R.id.text_area_field);

		tvTitleName = (TextView) findViewById(R.id.text_area_title_name);
		tvTitleName.setSelected(true);
		tvTitleNum = (TextView) findViewById(R.id.text_area_title_index);
		btnNextMore = (Button) findViewById(R.id.next_more_btn);

		// header
		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setIcon(R.drawable.header_icon_text);
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
		header.setText(getString(R.string.text_message).toUpperCase(Locale.getDefault()));

		// footer
		footer = new SimpleFooter(this);
		btnReply = footer.getButton(0);
		btnDelete = footer.getButton(1);
		btnWrite = footer.getButton(2);

		// Click-listener for buttons
		ClickListener clickListener = new ClickListener(this);

		// Names for the footer-buttons (footer is hard-coded in this case)
		btnReply.setText(R.string.reply);
		btnDelete.setText(R.string.delete);
		btnWrite.setText(R.string.new_msg);

		// Reply, delete and next stay hidden until displayMessageData has a message to show.
		btnReply.setVisibility(View.INVISIBLE);
		btnDelete.setVisibility(View.INVISIBLE);
		btnNextMore.setVisibility(View.INVISIBLE);

		btnReply.setOnClickListener(clickListener);
		btnDelete.setOnClickListener(clickListener);
		btnNextMore.setOnClickListener(clickListener);
		btnWrite.setOnClickListener(clickListener);

		// Help texts
		btnReply.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_reply, showHelp));
		btnDelete.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_delete_message, showHelp));
		btnNextMore.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_show_more_next_msg, showHelp));
		btnWrite.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_write_new_message, showHelp));

		// if saved
		if (savedInstanceState != null) {
			// Restoring a null list leaves messageList null, so the next focus gain queries the
			// inbox again.
			if (savedInstanceState.containsKey("ReadReceivedMessage2.messageList")) {
				messageList = savedInstanceState.getParcelableArrayList("ReadReceivedMessage2.messageList");
			}
			if (savedInstanceState.containsKey("ReadReceivedMessage2.messageListCurrentIndex")) {
				messageListCurrentIndex = savedInstanceState.getInt("ReadReceivedMessage2.messageListCurrentIndex", -1);
			}
			messageListSize = savedInstanceState.getInt("ReadReceivedMessage2.messageListSize", -1);
		}
		// Treated as loaded only when a list came back with a valid index; otherwise the list is
		// reloaded or redisplayed on focus.
		if (messageList != null && messageListCurrentIndex != -1) {
			messageListPopulated = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.messages_read_root));
	}

	// Messages are loaded or redisplayed whenever the window gains focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (messageList != null) {
				if (messageListCurrentIndex >= 0 && messageList.size() > 0) {
					if (messageListPopulated && hasFocus) {
						// displayMessageData has already advanced oldPageBreak past the page it
						// showed, so without this reset returning to the window would open on the
						// next page.
						messageList.get(messageListCurrentIndex).oldPageBreak = 0; // to start from beginning, do not continue
					}
					displayMessageData(messageListCurrentIndex);
				}
			}
			else {
				// No list yet, so load it; the task displays the current message when it finishes.
				requeryMessages();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (messageListPopulated) {
			outState.putParcelableArrayList("ReadReceivedMessage2.messageList", messageList);
		}
		else {
			// Storing null makes onCreate find the key but restore a null list, which triggers a
			// fresh query.
			outState.remove("ReadReceivedMessage2.messageList");
			outState.putParcelableArrayList("ReadReceivedMessage2.messageList", null);

		}
		outState.putInt("ReadReceivedMessage2.messageListCurrentIndex", messageListCurrentIndex);
		outState.putInt("ReadReceivedMessage2.messageListSize", messageListSize);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Get all SMS from the Inbox on a background-thread
	 */
	private void requeryMessages() {
		// Results arrive in GetMessagesTask.onPostExecute on the main thread.
		new GetMessagesTask(this).execute();
	}

	/**
	 * Shows the Write-activity with pre-filled address and recipient
	 *
	 * @param index
	 * index of messageList we will reply to
	 */
	private void replyToMessage(int index) {
		Intent intent = new Intent(getApplicationContext(), MessageWriteAdvanced.class);
		// Delete previous MSGs and contacts array
		contactandMsgSharedPrefs.edit().clear().commit();

		// add info for recipient
		String number = messageList.get(index).address;
		contactandMsgSharedPrefs.edit().putBoolean(EXTRA_IS_FROM_READING_SMS, true).commit();
		// Name lookup goes through checkPhoneBook, so it is upper-cased like the rest of the
		// screen.
		contactandMsgSharedPrefs.edit().putString("recepient_name", checkPhoneBook(number)).commit();
		contactandMsgSharedPrefs.edit().putString("recepient_number", number).commit();
		// Sent only after the preferences are committed, so a receiver reading them sees the new
		// recipient.
		sendBroadcast(new Intent("get.recipient.data"));

		// start message-write
		finish();
		startActivity(intent);
	}

	/**
	 * Uses {@link SimpleUtil#getContactNameFromNumber} to look up the contact name in upper case
	 *
	 * @param number
	 * phone number to look up
	 */
	private String checkPhoneBook(String number) {
		return SimpleUtil.getContactNameFromNumber(getApplicationContext(), number, true).toUpperCase(Locale.getDefault());
	}

	/**
	 * Deletes a message by URI of its rowId-column
	 *
	 * @param index
	 * position in messageList we will delete
	 */
	private void deleteMessage(int index) {
		// Out-of-range indexes, including any index on an empty list, are ignored.
		if (index < messageList.size() && index >= 0) {
			// The provider row is addressed by the message's _id.
			getContentResolver().delete(Uri.parse("content://sms/" + messageList.get(index).rowId), null, null);
			messageList.remove(index); // remove also locally
			if (--messageListSize < 0) {
				messageListSize = 0;
			}
			// With 2 messages at index 1, deleting leaves 1 message, index 1 wraps to 0 and the
			// counter reads 1/1; deleting the only message shows 0/0.
			displayMessageData(index); // example 1:2 -> 1:1; 1:1 -> 0:0 due to messageList.size() == 0
		}
	}

	/**
	 * Display all data of a given message
	 *
	 * @param index
	 * position in messageList
	 */
	private void displayMessageData(int index) {
		Log.i("SimplePhone", "displayin' " + index);
		// If we point to a message thats deleted
		if (index >= messageList.size() || index < 0) {
			index = 0; // we point to the first, if we have any
		}
		messageListCurrentIndex = index;

		if (index >= 0 && messageList.size() > 0) {
			MessageData md = messageList.get(messageListCurrentIndex);
			md.hasMore = false;

			// Number of whole lines that fit, e.g. height 400 with line height 50 gives 8.
			int maxLineCount = tvArea.getHeight() / tvArea.getLineHeight();
			// The body includes the date line, and the page starts at the offset saved by the
			// previous page.
			String textToDisplay = md.body.toUpperCase(Locale.getDefault()).substring(md.oldPageBreak);
			tvArea.setText(textToDisplay);
			// The colour is chosen before the read flag is changed below, so an unread message is
			// shown red on its first display.
			if ("0".equals(md.isRead)) {
				tvArea.setTextColor(Color.RED);
			}
			else
			{
				tvArea.setTextColor(getResources().getColor(R.color.sc_dark_blue));
			}
			// if too long
			Layout textLayout = tvArea.getLayout();
			Log.d("SimplePhone", "text: " + textToDisplay + ", lineCount: " + tvArea.getLineCount() + ", maxLineCount: "
					+ maxLineCount + ", md.oldPageBreak: " + md.oldPageBreak + ", md.body.length(): " + md.body.length());
			// When the text needs more lines than fit, it is cut at the end of the last fitting
			// line; that offset is relative to the current page, so it is added to oldPageBreak to
			// find where the next page begins.
			if (tvArea.getLineCount() > maxLineCount) {
				int newPageBreak = textLayout.getLineEnd(maxLineCount - 1); // end of the last line that fits
				textToDisplay = textToDisplay.substring(0, newPageBreak);
				tvArea.setText(textToDisplay);
				md.oldPageBreak += newPageBreak;
				md.hasMore = true;
			}

			Log.e("SimplePhone", "md.isRead: " + md.isRead);
			// "0" means unread; setting the local copy to "1" keeps later pages and redisplays
			// from updating the provider or replying again.
			if (Integer.parseInt(md.isRead) == 0) {
				md.isRead = "1";
				ContentValues values = new ContentValues();
				values.put("read", true);
				// Marks the row read in the inbox provider by its _id.
				int updatedRows = getContentResolver().update(MESSAGING_URI, values, "_id=?", new String[] { md.rowId });
				Log.e("SimplePhone", "updatedRows " + updatedRows);
				// get the contact list
				ArrayList<Contact> contactList = SimpleUtil.getContactList(this, true, false);
				boolean isCarer = false;
				for (Contact contact : contactList) {
					// PhoneNumberUtils.compare matches numbers written in different formats; any
					// single match sets the flag.
					if (PhoneNumberUtils.compare(contact.getNumber(), md.address)) {
						isCarer = true;
					}
				}
				// Auto-reply defaults to on and goes only to senders found in the contact list
				// above, once per message as it is first read.
				if (defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_autoreply), true) && isCarer == true) {
					String address = md.address;
					MessageAPI.Transport via = MessageAPI.Transport.SMS;
					new MessageAPI(getApplicationContext()).send(getString(R.string.auto_sms_reply_sms_read), address, via);
				}
			}

			// title
			tvTitleName.setText(SimpleUtil.getContactNameFromNumber(this, md.address, true).toUpperCase(Locale.getDefault()));
			// Uses messageListSize, not the list length, for the total.
			tvTitleNum.setText((messageListCurrentIndex + 1) + "/" + messageListSize);
			footer.enableButton(0, true); // reply
			// if app is default
			boolean isDefaultSmsApp = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
			if (isDefaultSmsApp) {
				footer.enableButton(1, true); // delete
			}
			btnNextMore.setVisibility(View.VISIBLE); // next-more

			// With more pages the button pages forward; otherwise the offset is reset so this
			// message reopens at its start and the button moves to the next message.
			if (md.hasMore) {
				btnNextMore.setText(R.string.more);
			}
			else {
				Log.e("SimplePhone", "oldpb" + md.oldPageBreak);
				md.oldPageBreak = 0;
				btnNextMore.setText(R.string.next);
			}
		}
		else {
			// Empty-inbox state: counter 0/0 and no reply, delete or next.
			tvTitleNum.setText("0/0");
			tvTitleName.setText("");
			tvArea.setText(R.string.no_messages);
			footer.disableButton(0, false);
			footer.disableButton(1, false);
			btnNextMore.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handles clicks on all the footer-buttons and next_more
	 *
	 */
	private static class ClickListener implements View.OnClickListener {

		/**
		 * Held weakly; clicks are ignored once the activity has been collected.
		 */
		private WeakReference<MessagesRead> activityRef;

		public ClickListener(MessagesRead activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(View v) {
			MessagesRead activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);// Haptic feedback for buttons
				if (v.getId() == R.id.footer_btn_0) {
					activity.replyToMessage(activity.messageListCurrentIndex);
				}
				else if (v.getId() == R.id.footer_btn_1) {
					activity.deleteMessage(activity.messageListCurrentIndex);
				}
				else if (v.getId() == R.id.footer_btn_2) {
					// Advanced mode defaults to true, so the advanced writer opens unless the
					// preference is off.
					activity.finish();
					boolean isAdvanced = activity.defaultSharedPrefs.getBoolean(activity.getString(R.string.preference_key_settings_advanced_mode), true);
					if (isAdvanced) {
						activity.startActivity(new Intent(activity, MessageWriteAdvanced.class));
					}
					else {
						activity.startActivity(new Intent(activity, MessagesWriteSimple.class));
					}
				}
				else if (v.getId() == R.id.next_more_btn) {
					// More redisplays the same index, which resumes at oldPageBreak; next moves to
					// index + 1, which displayMessageData wraps to 0 past the end.
					boolean hasMore = activity.messageList.get(activity.messageListCurrentIndex).hasMore;
					if (hasMore) {
						activity.displayMessageData(activity.messageListCurrentIndex);
					}
					else {
						activity.displayMessageData(activity.messageListCurrentIndex + 1);
					}
				}
			}
		}
	}

	/**
	 * Class for strong-typed messageList, from a rowId, to a index in the table. With address, date and body, including formatted-indicator, read-indicator and oldPageBreak-position.
	 */
	public static class MessageData implements Parcelable {

		public String rowId, address, date;
		/**
		 * Already prefixed with the formatted date and a newline by the five-argument constructor.
		 */
		public String body; // description = date + body!
		public boolean hasMore = false;
		public String isRead;
		public int oldPageBreak = 0;

		/**
		 * Reads the seven strings in the order writeToParcel writes them; body is taken as stored,
		 * so the date is not prefixed a second time.
		 */
		public MessageData(Parcel in) {
			String[] data = new String[7];

			in.readStringArray(data);
			this.rowId = data[0];
			this.address = data[1];
			this.body = data[2];
			this.date = data[3];
			this.hasMore = Boolean.parseBoolean(data[4]);
			this.isRead = data[5];
			this.oldPageBreak = Integer.parseInt(data[6]);
		}

		public MessageData(String rowId, String address, String body, String date, String isRead) {
			this.rowId = rowId;
			this.address = address;
			this.date = date; // formatted-date
			this.body = date + "\n" + body; // formatted-date before body
			this.isRead = isRead;
		}

		/**
		 * @see android.os.Parcelable#describeContents()
		 */
		public int describeContents() {
			return 0;
		}

		/**
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		public void writeToParcel(Parcel dest, int flags) {
			// Every field is written as a string, booleans and ints included; the order must match
			// the Parcel constructor.
			dest.writeStringArray(new String[] { this.rowId, this.address, this.body, this.date, hasMore + "", this.isRead, this.oldPageBreak + "" });
		}

		public static final Parcelable.Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData>() {
			public MessageData createFromParcel(Parcel in) {
				return new MessageData(in);
			}

			public MessageData[] newArray(int size) {
				return new MessageData[size];
			}
		};

		/**
		 * Returns data in readable form, e.g. rid/address/body/date/hasMore/isRead/oldPageBreak/
		 *
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "rowId: " + rowId + "\naddress: " + address + "\nbody: " + body + "\ndate: " + date + "\nformatted: " + hasMore
					+ "\nisRead: " + isRead + "\noldPageBreak: " + oldPageBreak;
		}
	}

	/**
	 * Loads the inbox messages on a background-thread and returns the number of messages found
	 *
	 */
	private static class GetMessagesTask extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Ensures onPostExecute triggers the first display only once.
		 */
		private boolean updatedArea = false;
		private ArrayList<MessageData> loadedList;
		private WeakReference<MessagesRead> activityRef;

		public GetMessagesTask(MessagesRead activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			getMessages();
			// Stays null when the activity is gone; onPostExecute checks the activity again before
			// using it.
			Integer integer = null;
			MessagesRead activity = activityRef.get();
			if (activity != null) {
				integer = loadedList.size();
			}
			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			MessagesRead activity = activityRef.get();
			if (activity != null) {
				activity.messageList = loadedList;
				activity.messageListPopulated = true;
				// Resets the counter total to the number of loaded messages after any filtering.
				activity.messageListSize = result;
				activity.tvTitleNum.setText((activity.messageListCurrentIndex + 1) + "/" + result);
				// display first message
				if (updatedArea == false) {
					updatedArea = true;
					activity.displayMessageData(activity.messageListCurrentIndex);
				}
			}
		}

		/**
		 * We will firstly get/add all messages with row-id, address and body, and not directly display them because of p-breaks and more-syntax
		 */
		private void getMessages() {
			MessagesRead activity = activityRef.get();
			if (activity != null) {
				loadedList = new ArrayList<>();
				String address, body, isRead, date, rowId;
				// Formats the provider's millisecond timestamp as hours:minutes day.month.year.
				DateFormat datum = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());

				String[] columns = { "_id", "address", "body", "read", "date" };

				// Newest messages come first, so index 0 is the latest.
				Cursor cursor = activity.getContentResolver().query(MESSAGING_URI, columns, null, null, "date DESC"); // get inbox-URI messages by date (descending)

				cursor.moveToFirst();
				int msgCount = cursor.getCount();
				// Loops by count, so an empty cursor adds nothing and leaves an empty list.
				while (msgCount > 0) {
					rowId = cursor.getString(cursor.getColumnIndexOrThrow(columns[0]));
					address = cursor.getString(cursor.getColumnIndexOrThrow(columns[1]));
					body = cursor.getString(cursor.getColumnIndexOrThrow(columns[2]));
					isRead = cursor.getString(cursor.getColumnIndexOrThrow(columns[3]));
					date = cursor.getString(cursor.getColumnIndexOrThrow(columns[4]));

					MessageData message = new MessageData(rowId, address, body, datum.format(new Date(Long.parseLong(date))),
							isRead);

					// check for default filter
					boolean showOnlyCarersMessages = activity.defaultSharedPrefs.getBoolean(activity.getString(R.string.preference_key_settings_only_carers_messages), false);
					if (!showOnlyCarersMessages) {
						loadedList.add(message);
					}
					else
					{
						if (SimpleUtil.isCarer(activity, address))
							loadedList.add(message);
					}
					cursor.moveToNext();
					msgCount--;
				}
				// Closed after all rows are copied into loadedList.
				cursor.close(); // close cursor
			}
		}

	}
}
