/*
 * Composes an SMS from a message text and a recipient, both kept in the "prefs.text.msgs.simple"
 * preferences file. Tapping the fields opens separate editor and contact screens, which write to
 * that file; the "get.message.text" and "get.recipient.data" broadcasts then make this screen
 * reload from it. The recipient view, the number and the preferences are static so that the static
 * saveRecipient receiver and saveNumber can update the screen without an instance. Sending needs
 * both values; it sends through MessageAPI over SMS, clears the file and closes.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.communication.MessageAPI.Transport;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class MessageWriteAdvanced extends SimplePhoneActivity {
	private Button btnSend;
	private Button btnReceived;
	private TextView etMsg;
	/**
	 * Static so saveNumber can reach it; set to null in onDestroy, and saveNumber skips the update
	 * while it is null.
	 */
	private static TextView etRecipient;
	private String message = "";
	private static String number = "";
	/**
	 * Assigned in onCreate; saveNumber and the receivers dereference it, so they depend on
	 * onCreate having run.
	 */
	private static SharedPreferences contactandMsgSharedPrefs;
	private SimpleHeader header;
	private SimpleFooter footer;
	private boolean showHelp = true;
	private SharedPreferences defaultPreferences;
	
	/**
	 * Request code for the recipient picker started with startActivityForResult.
	 */
	public static final int REQUEST_RECEPIENT = 25848;
	public static final int RESULT_RECEPIENT = 84852;
	/**
	 * Keys inside the "prefs.text.msgs.simple" file; the number, name and text persist between
	 * visits until a send clears them.
	 */
	public static final String RECIPIENT_NUMBER = "recepient_number";
	public static final String RECIPIENT_NAME = "recepient_name";
	public static final String TEXT_MESSAGE = "text_message_advanced";
	public static final String EXTRA_GET_RECEPIENT = "recepient_data";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_advanced);

		// Ensures the predefined messages file holds its default entries before the message editor
		// can be opened.
		SimpleUtil.putDefaultPredefinedMsgs(getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE), getResources());
		
		MessageWriteAdvanced.contactandMsgSharedPrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		showHelp = defaultPreferences.getBoolean("show_help", true);
			
		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setIcon(R.drawable.header_icon_text);
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
		header.setText(getString(R.string.text_message).toUpperCase(Locale.getDefault()));
		
		footer = new SimpleFooter(this);
		// Footer button 0 becomes Send and button 2 opens received messages; the one listener
		// below tells them apart by view id.
		footer.disableButton(1, true);
		
		btnReceived = footer.getButton(2);
		btnReceived.setText(R.string.received);
		btnSend = footer.getButton(0);
		btnSend.setText(R.string.send);
		
		etMsg = (TextView) findViewById(R.id.et_message);
		etRecipient = (TextView) findViewById(R.id.et_recipient);
		
		etRecipient.setSelected(true);
		
		message = contactandMsgSharedPrefs.getString(TEXT_MESSAGE, "");
		number = contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER, "");
		
		// An empty saved text shows the prompt instead.
		if (message != null && !message.equals("")) {
			etMsg.setText(message);
			etMsg.setTypeface(null, Typeface.BOLD_ITALIC);
		}else {
			etMsg.setText(getString(R.string.press_to_edit));
			etMsg.setTypeface(null, Typeface.BOLD_ITALIC);
		}
		
		// Shows the saved contact name if present, else the raw number, else a prompt to choose a
		// recipient.
		if (!contactandMsgSharedPrefs.getString(RECIPIENT_NAME, "").equals(""))
			etRecipient.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NAME, ""));
		else if (!contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER, "").equals(""))
			etRecipient.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER, ""));
		else
			etRecipient.setText(R.string.press_to_edit_recipient);
		
		WriteMsgClickListener wmc = new WriteMsgClickListener(this);
		btnSend.setOnClickListener(wmc);
		etMsg.setOnClickListener(wmc);
		etRecipient.setOnClickListener(wmc);
		btnReceived.setOnClickListener(wmc);
		
		btnSend.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_msg_this_num, showHelp));
		etMsg.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_msg_this_num, showHelp));
		etRecipient.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_select_contact, showHelp));
		btnReceived.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_received_messages, showHelp));

		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(saveRecipient, new IntentFilter("get.recipient.data"));
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();		
		adjustTextSizes((LinearLayout)findViewById(R.id.messages_advanced_root));
		// Refreshes the recipient from preferences, which covers returning from the recipient
		// picker.
		saveNumber(getApplicationContext());
	}
	
	
	/**
	 * Reloads the number and shows the contact name found for it, uppercased; if the lookup
	 * returns empty, the raw number is shown, and an empty number shows the prompt.
	 */
	public static void saveNumber(Context context){
		// Read before the null check so the static number used by Send is current even when no
		// view exists.
		number = contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER, "");
		if (etRecipient == null)
			return;
		String numStr = "";
		
		if (number != null && !number.equals("")) {
			numStr = SimpleUtil.getContactNameFromNumber(context, number, true).toUpperCase(Locale.getDefault());
		}
		
		if (number.equals("")) {
			etRecipient.setText(R.string.press_to_edit_recipient);
		}else if (!numStr.equals("")) {
			etRecipient.setText(numStr);
		} else {
			etRecipient.setText(number);
		}
	}
	
	
	/**
	 * Static so the same receiver object is registered in onCreate and unregistered in onDestroy,
	 * and can update the static view.
	 */
	public static BroadcastReceiver saveRecipient =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Advanced mode defaults to true. When it is off, the update goes to
			// MessagesWriteSimple instead of this screen.
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_settings_advanced_mode), true))
				saveNumber(context);
			else{
				MessagesWriteSimple.saveRecipient();
				MessagesWriteSimple.getList(context,true);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(saveRecipient);
		// Cleared only when the static field still holds this instance's view, so destroying an
		// older instance does not blank a newer one.
		if (etRecipient == findViewById(R.id.et_recipient))
			etRecipient = null;
	}
	
	/**
	 * Weakly references the activity so that a listener outliving the screen neither keeps it
	 * alive nor acts on it.
	 */
	private static class WriteMsgClickListener implements View.OnClickListener {
		private WeakReference<MessageWriteAdvanced> activityRef;
		
		public WriteMsgClickListener(MessageWriteAdvanced activity) {
			activityRef = new WeakReference<MessageWriteAdvanced>(activity);
		}
		
		@Override
		public void onClick(View v) {
			MessageWriteAdvanced activity  = activityRef.get();
			if (activity != null) {
		    	v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		    	if (v.getId() == R.id.et_recipient) {
		    		Intent messageIntent = new Intent(activity, AdvancedCarerViewActivity.class);
		    		messageIntent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
					activity.startActivityForResult(messageIntent, REQUEST_RECEPIENT);
		    	} else if (v.getId() == R.id.et_message){
		    		// saveMsg is registered just before the editor opens and unregisters itself
		    		// after its first broadcast.
		    		activity.registerReceiver(activity.saveMsg, new IntentFilter("get.message.text"));
					Intent messageIntent = new Intent(activity, AdvancedSmsSenderActivity.class);
					activity.startActivity(messageIntent);
		    	} else if (v.getId() == R.id.footer_btn_0) {
		    		// Both the text and the static number must be non-empty; otherwise a toast
		    		// asks for the missing data.
		    		if (!activity.message.equals("") && !number.equals("")) {
						String receiver = number;
						Transport transportType = Transport.SMS;
						MessageAPI messageAPI = new MessageAPI(activity.getApplicationContext());
						messageAPI.send(activity.message, receiver, transportType);
						// Clears every key in the file, including the recipient name, so the next
						// compose starts blank.
						contactandMsgSharedPrefs.edit().clear().commit();
						activity.finish();
		    		} else
						activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);
		    	} else if (v.getId() == R.id.footer_btn_2) {
		    		activity.finish();
					Intent intentRead = new Intent(activity, MessagesRead.class);
					activity.startActivity(intentRead);
		    	} else if (v.getId() == R.id.footer_btn_3) {
		    		activity.finish();
		    	}
			}
		}
	}
	
	
	// Reloads the message text once the editor broadcasts it
	private BroadcastReceiver saveMsg = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Looked up again so the field refers to this activity's current view.
			etMsg = (TextView) MessageWriteAdvanced.this.findViewById(R.id.et_message);
			
			// The key being absent, not just an empty value, is what resets the text to the
			// prompt.
			if (contactandMsgSharedPrefs.contains(TEXT_MESSAGE)) {
				message = contactandMsgSharedPrefs.getString(TEXT_MESSAGE, "");
				etMsg.setText(message);
				etMsg.setTypeface(null, Typeface.BOLD);
			} else {
				message = "";
				etMsg.setText(getString(R.string.press_to_edit));
				etMsg.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			// Unregisters after one broadcast so each tap on the message field handles exactly one
			// update.
			unregisterReceiver(this);
		}
	};
	
}
