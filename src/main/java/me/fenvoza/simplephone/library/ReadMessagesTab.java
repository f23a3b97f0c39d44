/*
 * Shows received SMS inbox messages one at a time inside a tabbed parent. Long bodies are split
 * into screen-sized pages, and three footer buttons reply, delete, or show the next page or the
 * next message. GetMessagesTask queries the inbox newest first off the UI thread, optionally
 * keeping only senders that SimpleUtil.isCarer accepts, and hands the list to the activity in
 * onPostExecute. Clicks, deletion, load completion and focus changes all funnel into
 * displayMessageData, which clamps the index, paginates with the TextView layout, marks unread
 * rows read and may auto-reply. The list and index survive recreation as parcelables in the
 * instance state.
 */
package me.fenvoza.simplephone.library;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Layout;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class ReadMessagesTab extends SimplePhoneActivity {

	/**
	 * Of these keys, only EXTRA_IS_FROM_READING_SMS is used in this class, and it is used as a
	 * shared-preferences key by replyToMessage rather than as an intent extra.
	 */
	public static String EXTRA_IS_FROM_READING_SMS = "me.fenvoza.simplephone.library.IsFromReplyBtn";
	public static String EXTRA_REPLY_NUMBER = "me.fenvoza.simplephone.library.ReplyNumber";
	public static String EXTRA_STATUS_TEXT = "me.fenvoza.simplephone.library.StatusText";
	public static String EXTRA_STATUS = "me.fenvoza.simplephone.library.Status";
	public static Uri MESSAGING_URI = Uri.parse("content://sms/inbox");

	/**
	 * Holds the activity only weakly, so a pending click cannot keep a destroyed activity alive.
	 * Button 0 replies, 1 deletes, and 2 pages or advances.
	 */
	private static class ClickListener implements View.OnClickListener {
		private WeakReference<ReadMessagesTab> activityRef;

		public ClickListener(ReadMessagesTab activity) {
			this.activityRef = new WeakReference<ReadMessagesTab>(activity);
		}

		@Override
		public void onClick(View v) {
			final ReadMessagesTab activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_0) {
					activity.replyToMessage(activity.messageListCurrentIndex);
				} else if (v.getId() == R.id.footer_btn_1) {
					activity.deleteMessage(activity.messageListCurrentIndex);
				} else if (v.getId() == R.id.footer_btn_2) {

					// If the current message still has a page left, the same index is redisplayed
					// and continues from its oldPageBreak. Otherwise index + 1 is shown, and
					// displayMessageData wraps it to 0 past the end: with 5 messages, index 4
					// moves to 5 and then to 0.
					MessageData msgData = activity.messageList
							.get(activity.messageListCurrentIndex);
					if (msgData.hasMore) {
						activity.displayMessageData(activity.messageListCurrentIndex);
					} else {
						activity.displayMessageData((activity.messageListCurrentIndex + 1));
					}

				}
			}
		}
	}

	/**
	 * No parameters or progress are used; the Integer result is the number of rows kept.
	 */
	private static class GetMessagesTask extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Ensures a given task instance triggers at most one display.
		 */
		private boolean updatedArea = false;

		/**
		 * Rows are collected here off the UI thread and handed to the activity in onPostExecute.
		 */
		private ArrayList<MessageData> loadedList = new ArrayList<MessageData>();

		private WeakReference<ReadMessagesTab> activityRef;

		public GetMessagesTask(ReadMessagesTab activity) {
			this.activityRef = new WeakReference<ReadMessagesTab>(activity);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			getMessages();
			// Returns null if the activity was collected meanwhile; onPostExecute checks the
			// activity again before using the result.
			ReadMessagesTab activity = activityRef.get();
			if (activity != null) {
				return loadedList.size();
			}
			return null;

		}

		private void getMessages() {
			ReadMessagesTab activity = activityRef.get();
			if (activity != null) {
				loadedList = new ArrayList<MessageData>();
				// Formats the time as hours:minutes day.month.year in the default locale. The
				// result becomes the first line of each body.
				DateFormat datum = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());
				String[] columns = { "_id", // rowID 0
						"address", // address 1
						"body", // message text 2
						"read", // unread 0 /1 read 3
						"date" // time 4
				};
				// Sorting newest first means index 0 is always the most recent message.
				Cursor c = activity.getContentResolver().query(MESSAGING_URI, columns, null, null,
						"date DESC");
				c.moveToFirst();
				String id = null;
				String address = null;
				String body = null;
				String read = null;
				String date = null;
				// The loop counts down from getCount instead of testing moveToNext's return value.
				int msgCount = c.getCount();
				MessageData md;
				while (msgCount > 0) {
					id = c.getString(c.getColumnIndexOrThrow(columns[0]));
					address = c.getString(c.getColumnIndexOrThrow(columns[1]));
					body = c.getString(c.getColumnIndexOrThrow(columns[2]));
					read = c.getString(c.getColumnIndexOrThrow(columns[3]));
					date = c.getString(c.getColumnIndexOrThrow(columns[4]));
					// The date column holds epoch milliseconds, which are parsed to long before
					// formatting.
					md = new MessageData(id, address, body, datum.format(new Date(Long
							.parseLong(date))), read);

					// keep either all messages or only those from carers
					if(activity.defaultSharedPrefs.getBoolean(activity.getString(R.string.preference_key_settings_only_carers_messages), false)) {
						if(SimpleUtil.isCarer(activity, address)) {
							loadedList.add(md);
						}						
					} else { // allow 
						loadedList.add(md);
					}
					
					// do next message
					c.moveToNext();
					msgCount--;
				}
				c.close();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			ReadMessagesTab activity = activityRef.get();
			if (activity != null) {
				// Swaps in the list on the UI thread. result equals loadedList.size() as computed
				// in doInBackground.
				activity.messageList = loadedList;
				activity.messageListPopulated = true;
				activity.messageListSize = result.intValue();
				activity.tvTitleNum.setText((activity.messageListCurrentIndex + 1) + "/"
						+ activity.messageListSize);
				if (!updatedArea) {
					updatedArea = true;
					activity.displayMessageData(activity.messageListCurrentIndex);
				}
			}
		}

	}

	/**
	 * Parcelled as a seven-string array, so the order in writeToParcel must match the indexes read
	 * in the Parcel constructor.
	 */
	public static class MessageData implements Parcelable {

		public String rowId;
		public String address;
		public String body;
		public String date;
		public String isRead;
		/**
		 * Paging state: hasMore marks a cut page, and oldPageBreak is the character offset in the
		 * body where the next page starts.
		 */
		public boolean hasMore = false;
		public int oldPageBreak = 0;

		public static final Parcelable.Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData>() {
			public MessageData createFromParcel(Parcel in) {
				return new MessageData(in);
			}

			public MessageData[] newArray(int size) {
				return new MessageData[size];
			}
		};

		public MessageData(Parcel in) {

			String[] data = new String[7];

			in.readStringArray(data);

			this.rowId = data[0];
			this.address = data[1];
			this.body = data[2];
			this.date = data[3];
			// The boolean and int round-trip as "true"/"false" and decimal text, produced by the
			// string concatenation in writeToParcel.
			this.hasMore = Boolean.parseBoolean(data[4]);
			this.isRead = data[5];
			this.oldPageBreak = Integer.parseInt(data[6]);

		}

		public MessageData(String rowID, String address, String message, String time, String isRead) {
			super();
			this.rowId = rowID;
			this.address = address;
			this.date = time;
			// The body carries the formatted time as its first line, for example "T\nHi" for time
			// T and text "Hi", so page offsets count that header too.
			this.body = time + "\n" + message;
			this.isRead = isRead;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeStringArray(new String[] { this.rowId, this.address, this.body, this.date,
					this.hasMore + "", this.isRead, this.oldPageBreak + "" });
		}

		@Override
		public String toString() {
			// The "formatted" label prints hasMore.
			return "rowId: " + rowId + "\naddress: " + address + "\nbody: " + body + "\ndate: "
					+ date + "\nformatted: " + hasMore + "\nisRead: " + isRead + "\noldPageBreak: "
					+ oldPageBreak;
		}

	}

	private TextView tvTitleName;
	private TextView tvTitleNum;
	private TextView tvArea;
	private ArrayList<MessageData> messageList;
	private boolean messageListPopulated = false;
	/**
	 * Kept apart from messageList.size(); it stays -1 until loaded or restored and feeds the
	 * "n/total" counter.
	 */
	private int messageListSize = -1;
	private int messageListCurrentIndex = 0; // current index of displayed
												// SMS
	private SharedPreferences contactandMsgSharedPrefs;
	private SharedPreferences defaultSharedPrefs;

	private boolean showHelp = true;

	private SimpleFooter footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_read_messages);

		// get preferences
		this.contactandMsgSharedPrefs = getSharedPreferences("prefs.text.msgs.simple",
				Context.MODE_PRIVATE);
		this.defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showHelp = defaultSharedPrefs.getBoolean("show_help", true);

		// define widgets
		tvArea = (TextView) findViewById(R.id.text_area_field);
		tvTitleName = (TextView) findViewById(R.id.text_area_title_name);
		tvTitleName.setSelected(true);
		tvTitleNum = (TextView) findViewById(R.id.text_area_title_index);
		footer = new SimpleFooter(this);
		ClickListener cl = new ClickListener(this);

		// set up the buttons
		footer.getButton(0).setText(R.string.reply);
		footer.getButton(1).setText(R.string.delete);
		// Buttons start hidden; displayMessageData later calls enableButton or disableButton on
		// each.
		footer.getButton(0).setVisibility(View.INVISIBLE);
		footer.getButton(1).setVisibility(View.INVISIBLE);
		footer.getButton(2).setVisibility(View.INVISIBLE);
		footer.getButton(0).setOnClickListener(cl);
		footer.getButton(1).setOnClickListener(cl);
		footer.getButton(2).setOnClickListener(cl);
		footer.getButton(0).setOnLongClickListener(
				SimpleUtil.setHelp(this, R.string.btn_help_reply, showHelp));
		footer.getButton(1).setOnLongClickListener(
				SimpleUtil.setHelp(this, R.string.btn_help_delete_message, showHelp));
		footer.getButton(2).setOnLongClickListener(
				SimpleUtil.setHelp(this, R.string.btn_help_show_more_next_msg, showHelp));

		// Keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("ReadReceivedMessage2.messageList")) {
				messageList = savedInstanceState.getParcelableArrayList("ReadReceivedMessage2.messageList");
			}
			if (savedInstanceState.containsKey("ReadReceivedMessage2.messageListCurrentIndex")) {
				messageListCurrentIndex = savedInstanceState.getInt(
						"ReadReceivedMessage2.messageListCurrentIndex", -1);
			}

			messageListSize = savedInstanceState.getInt("ReadReceivedMessage2.messageListSize", -1);

		}

		// An index of -1 comes from the getInt default when the key is absent. A restored list is
		// marked populated so it is saved again on the next rotation.
		if (messageList == null || messageListCurrentIndex == -1) {
			requeryMessages();
		} else {
			messageListPopulated = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_text_area_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimplePhoneActivity.unbindDrawables(findViewById(R.id.layout_text_area_root));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (messageList != null) {
				if (messageListCurrentIndex < 0 || messageList.size() <= 0) {

				} else {
					if (messageListPopulated && hasFocus) { // reset for new
															// (possible) page
															// breaks
						messageList.get(messageListCurrentIndex).oldPageBreak = 0;
					}
					displayMessageData(messageListCurrentIndex);
				}
			} else {
				requeryMessages();
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("SimplePhone", "messages' onSaveInstanceState");
		// When loading has not finished, a null list is stored so onCreate requeries rather than
		// restoring an empty placeholder.
		if (messageListPopulated) {
			outState.putParcelableArrayList("ReadReceivedMessage2.messageList", messageList);
		} else {
			outState.remove("ReadReceivedMessage2.messageList");
			outState.putParcelableArrayList("ReadReceivedMessage2.messageList", null);
		}
		outState.putInt("ReadReceivedMessage2.messageListCurrentIndex", messageListCurrentIndex);
		outState.putInt("ReadReceivedMessage2.messageListSize", messageListSize);
		super.onSaveInstanceState(outState);
	}

	private void requeryMessages() {
		// The empty placeholder makes display calls made before the task finishes take the "0/0"
		// branch.
		messageList = new ArrayList<MessageData>();
		new GetMessagesTask(this).execute();
	}

	private void replyToMessage(int msgIndex) {
		// Clears every key first, then commits the flag, the uppercased contact name and the
		// number, each with its own commit, before the broadcast that follows.
		contactandMsgSharedPrefs.edit().clear().commit();
		String num = messageList.get(msgIndex).address;
		contactandMsgSharedPrefs.edit().putBoolean(EXTRA_IS_FROM_READING_SMS, true).commit();
		// preload reply number
		contactandMsgSharedPrefs.edit().putString("recepient_name", checkPhoneBook(num)).commit();
		contactandMsgSharedPrefs.edit().putString("recepient_number", num).commit();

		// send msg reply
		TextMessagesTabs tmt = (TextMessagesTabs) getParent();
		tmt.getTabHotst().setCurrentTab(0);
		sendBroadcast(new Intent("get.recipient.data"));
	}

	private String checkPhoneBook(String number) {
		String name = SimpleUtil.getContactNameFromNumber(getApplicationContext(), number, true);

		// The name is uppercased to match the uppercased title shown by displayMessageData.
		return name.toUpperCase(Locale.getDefault());
	}

	private void deleteMessage(int msgIndex) {
		// Deletes by row id from the provider, then from the list. Redisplaying the same index
		// shows the message that slid into its place: with 3 messages, deleting index 2 leaves
		// size 2, so index 2 wraps to 0.
		if (msgIndex < messageList.size() && msgIndex >= 0) {
			getContentResolver().delete(Uri.parse("content://sms/" + messageList.get(msgIndex).rowId),
					null, null);

			messageList.remove(msgIndex);
			messageListSize--;
			if (messageListSize < 0) {
				messageListSize = 0; // everything deleted
			}
			displayMessageData(msgIndex);
		}
	}

	private void displayMessageData(int msgIndex) {
		Log.i("SimplePhone", "displayin' " + msgIndex);
		String text;
		// Out-of-range indexes wrap to the first message, not the last.
		if (msgIndex >= messageList.size() || msgIndex < 0) {
			msgIndex = 0;
		}
		messageListCurrentIndex = msgIndex;

		// An empty list shows "0/0" and the no-messages text, and disables all three buttons.
		if (msgIndex < 0 || messageList.size() <= 0) { // no indexes

			tvTitleNum.setText("0/0");
			tvTitleName.setText("");
			tvArea.setText(R.string.no_messages);

			footer.disableButton(0, false);
			footer.disableButton(1, false);
			footer.disableButton(2, false);

		} else {

			MessageData md = messageList.get(messageListCurrentIndex);
			md.hasMore = false; // reset for new displaying
			// Integer division gives the number of whole lines that fit: a 500 px area with 60 px
			// lines gives 8.
			int maxLineCount = tvArea.getHeight() / tvArea.getLineHeight();

			// show the rest of the message from the last page break on
			text = md.body.toUpperCase(Locale.getDefault()).substring(md.oldPageBreak);
			tvArea.setText(text);
			Layout layout = tvArea.getLayout();
			Log.d("SimplePhone", "text: " + text + ", lineCount: " + tvArea.getLineCount()
					+ ", maxLineCount: " + maxLineCount + ", md.oldPageBreak: " + md.oldPageBreak
					+ ", md.body.length(): " + md.body.length());

			if (tvArea.getLineCount() > maxLineCount) {
				int newPageBreak = layout.getLineEnd(maxLineCount - 1);
				text = text.substring(0, newPageBreak);
				tvArea.setText(text);
				md.oldPageBreak += newPageBreak;

				md.hasMore = true;
			}

			Log.e("SimplePhone", "md.isRead: " + md.isRead);
			// Only a message still marked "0" is updated, both locally and in the provider by _id.
			// The block below therefore runs once per unread message.
			if (Integer.parseInt(md.isRead) == 0) {
				md.isRead = "1";
				ContentValues cv = new ContentValues();
				cv.put("read", md.isRead);
				int updatedRows = getContentResolver().update(MESSAGING_URI, cv, "_id=?",
						new String[] { md.rowId });

				Log.e("SimplePhone", "updatedRows " + updatedRows);
				// incoming sms was unread: auto reply to carers
				boolean isCarer = false;
				ArrayList<Contact> contactList = SimpleUtil.getContactList(this, true, false);
				// PhoneNumberUtils.compare tolerates formatting differences such as spaces or a
				// country prefix. Any single match in the list sets isCarer.
				for (Contact c : contactList) {
					if (PhoneNumberUtils.compare(c.getNumber(), md.address)) {
						isCarer = true;
					}
				}
				// Auto-reply defaults to on. It sends a fixed string by SMS to the sender's
				// address.
				if (defaultSharedPrefs.getBoolean(
						getString(R.string.preference_key_settings_autoreply), true)
						&& isCarer) {
					String receiver = md.address;
					MessageAPI.Transport transportType = MessageAPI.Transport.SMS;
					MessageAPI messageModule = new MessageAPI(getApplicationContext());
					messageModule.send(getString(R.string.auto_sms_reply_sms_read), receiver,
							transportType);
				}
			}

			tvTitleName.setText(SimpleUtil.getContactNameFromNumber(this, md.address, true)
					.toUpperCase(Locale.getDefault()));
			tvTitleNum.setText((messageListCurrentIndex + 1) + "/" + messageListSize);
			footer.enableButton(0, true);
			footer.enableButton(1, true);
			footer.enableButton(2, true);

			// After the last page, oldPageBreak returns to 0 so the message starts from the top
			// next time, and button 2 now advances to the next message.
			if (md.hasMore) {
				footer.getButton(2).setText(R.string.more);
			} else { // no more
				Log.e("SimplePhone", "oldpb" + md.oldPageBreak);
				md.oldPageBreak = 0;
				footer.getButton(2).setText(R.string.next);
			}
		}
	}

}
