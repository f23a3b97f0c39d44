/*
 * Composes a free-text SMS whose recipient and text live in the "prefs.text.msgs.simple"
 * preferences file, the same file the simple message screen uses. onCreate restores both values
 * from that file. Taps open a contact picker (for result), a dialer screen or a message editor
 * screen. Before starting the dialer or the editor, the listener registers a one-shot broadcast
 * receiver; when the broadcast arrives, the receiver re-reads the preferences, updates the
 * matching field and unregisters itself. Sending needs a non-empty message and number; after
 * sending over MessageAPI as SMS, the whole preferences file is cleared and the screen finishes.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.communication.MessageAPI.Transport;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class TextMessagesAdvancedActivity extends SimplePhoneActivity
{
	/**
	 * Preference key for this screen's message text. It differs from the simple screen's
	 * "text_message", so the two drafts can sit side by side in the same preferences file.
	 */
	public final static String TEXT_MESSAGE="text_message_advanced";
	private Button btnSend;			
	private Button btnToWhom;
	private Button btnDialer;
	private EditText etMsg;
	/**
	 * Static so the static saveRecipient can reach it; it holds the view of whichever instance ran
	 * onCreate last.
	 */
	private static EditText etRecipient;
	/**
	 * Recipient number used for sending, also static for saveRecipient; it is re-read from
	 * preferences on create and by each receiver.
	 */
	private static String number="";	
	public final static String RECIPIENT_NAME="recepient_name";
	public final static String RECIPIENT_NUMBER="recepient_number";
	public final static String EXTRA_GET_RECEPIENT = "recepient_data";
	public final static int REQUEST_RECEPIENT=25848;
	public final static int RESULT_RECEPIENT=84852;
	private String message="";
	private SharedPreferences defaultPreferences;
	private boolean showHelp=true;

	private SimpleFooter footer;
	private static SharedPreferences contactandMsgSharedPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_textmessages_advanced);
		
		SimpleUtil.putDefaultPredefinedMsgs(this.getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE), getResources());	
		
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults to true; the value is passed to every setHelp call below, so long-press help
		// follows this setting.
		showHelp=defaultPreferences.getBoolean("show_help",true);
		contactandMsgSharedPrefs = getSharedPreferences("prefs.text.msgs.simple", Context.MODE_PRIVATE);

		btnToWhom=(Button)findViewById(R.id.btn_recipient);
		btnDialer=(Button)findViewById(R.id.btn_dialer);
		etMsg = (EditText)findViewById(R.id.et_message);
		etRecipient=(EditText)findViewById(R.id.et_recipient);
		
		WriteMsgClickListener cl = new WriteMsgClickListener(this); 
		// In portrait the send button is button 2 of a SimpleFooter whose first row is removed. In
		// landscape the footer views are found by id, and the back button gets the shared
		// listener, which finishes on footer_btn_3.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			footer= new SimpleFooter(this);
			footer.removeRow(0);
			btnSend=footer.getButton(2);
			btnSend.setText(R.string.send);
			btnSend.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_msg_this_num, showHelp));
		}
		else
		{
			btnSend=(Button)findViewById(R.id.footer_btn_2);
			ImageButton btnBack=(ImageButton)findViewById(R.id.footer_btn_3);
			btnBack.setOnClickListener(cl);
		}
		btnSend.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(this.getTheme(), R.attr.btngreen)));
		
		btnSend.setOnClickListener(cl);
		btnToWhom.setOnClickListener(cl);
		btnDialer.setOnClickListener(cl);
		etMsg.setOnClickListener(cl);
		btnSend.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_msg_this_num, showHelp));
		btnToWhom.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_select_contact, showHelp));
		btnDialer.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_num_man, showHelp));
		etMsg.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_write_new_message, showHelp));

		
		// Restores any draft, so the text survives trips to the editor and back. An empty draft
		// shows the placeholder in bold italic without storing it in message, so the send check
		// still sees "".
		message=contactandMsgSharedPrefs.getString(TextMessagesAdvancedActivity.TEXT_MESSAGE,"");
		number=contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,"");
		
		Log.i("advanced", "oncreate "+message);
		if(message==null || message.equals("")){
			etMsg.setText(getString(R.string.press_to_edit));
			etMsg.setTypeface(null, Typeface.BOLD_ITALIC);
		}else {
			etMsg.setText(message);
			Log.i("advanced in if", "oncreate "+message);
			etMsg.setTypeface(null, Typeface.BOLD);
			
		}

		// Shows the stored contact name if there is one, otherwise the raw number.
		if(!contactandMsgSharedPrefs.getString(RECIPIENT_NAME,"").equals("")){
			etRecipient.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NAME,""));
			
		}else {
			etRecipient.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,""));
		}
		
	
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the text sizes are applied again whenever the user returns to
		// this screen.
		adjustTextSizes((LinearLayout)findViewById(R.id.tab1));
	}

	@Override
	protected void onDestroy()
	{
		// Each receiver unregisters itself after one broadcast, and may never have been registered
		// at all; the IllegalArgumentException thrown in those cases is swallowed.
		try { unregisterReceiver(saveDialNumRecipient); } catch (IllegalArgumentException e) { }
		try { unregisterReceiver(saveMsg); } catch (IllegalArgumentException e) { }
		super.onDestroy();
	}
	

	/**
	 * Holds the activity only through a WeakReference; once the activity has been collected,
	 * clicks do nothing.
	 */
	private static class WriteMsgClickListener implements OnClickListener {

		private WeakReference<TextMessagesAdvancedActivity> activityRef;  
		
		  public WriteMsgClickListener(TextMessagesAdvancedActivity activity) {  
		      this.activityRef = new WeakReference<TextMessagesAdvancedActivity>(activity);  
		  } 
		public void onClick(View v) 
		{
			TextMessagesAdvancedActivity activity = activityRef.get();
		    if(activity != null) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				if(v.getId()==R.id.btn_recipient)
				{
					Intent messageIntent = new Intent(activity, AdvancedCarerViewActivity.class);
					messageIntent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn" ,false);
					activity.startActivityForResult(messageIntent, REQUEST_RECEPIENT);
				}
				else if(v.getId()==R.id.btn_dialer)
				{
					// Registered before the dialer starts so the "get.recipient.dialer.data"
					// broadcast is caught; every tap registers the receiver again.
					activity.registerReceiver(activity.saveDialNumRecipient, new IntentFilter("get.recipient.dialer.data"));
					
					Intent messageIntent = new Intent(activity, AdvancedDialerActivity.class);
					messageIntent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen","SMS");
					messageIntent.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText","sms");

					activity.startActivity(messageIntent);
				}
				
				
				else if(v.getId()==R.id.et_message)
				{
					// Same one-shot pattern for the editor, which answers with the
					// "get.message.text" broadcast.
					activity.registerReceiver(activity.saveMsg, new IntentFilter("get.message.text"));
					
					Intent messageIntent = new Intent(activity, AdvancedSmsSenderActivity.class);
					
					activity.startActivity(messageIntent);
				}
				else if(v.getId()==R.id.footer_btn_2)
				{

					// Both the message and the number must be non-empty; otherwise a toast asks
					// the user to complete the data.
					if(!activity.message.equals("") && !number.equals("") )
					{
						String mTo = number;
						Transport mTransport = Transport.SMS;
						new MessageAPI(activity.getApplicationContext()).send(activity.message, mTo, mTransport);
						
						// Clears every key in the shared file, including the recipient, so the
						// next compose screen starts empty.
						contactandMsgSharedPrefs.edit().clear().commit();
						activity.finish();
					}
					else
					{
						activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);
					}
				}
				else if(v.getId()==R.id.footer_btn_3)
				{
					activity.finish();
				}
			}
		}
	}
	
	/**
	 * Static hook that other screens can call after storing a recipient: it reloads the number and
	 * shows the stored name, or the number if there is no name.
	 */
	public static void saveRecipient( Context context){
		number=contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,"");		
		etRecipient.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NAME,""));
		Log.e("recipient", number+" stevilka");


		if(!contactandMsgSharedPrefs.getString(RECIPIENT_NAME,"").equals("")){
			etRecipient.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NAME,""));
			
		}else {
			etRecipient.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,""));
		}
	}
	private BroadcastReceiver saveDialNumRecipient = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Keeps the number stored in preferences, looks it up and shows the result upper-cased
			// in the default locale.
			number=contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,"");
			
			etRecipient.setText(SimpleUtil.getContactNameFromNumber(context,number, true).toUpperCase(Locale.getDefault()));
			// Unregisters after the first broadcast, so a later dial broadcast is ignored until
			// the dialer button registers the receiver again.
			unregisterReceiver(saveDialNumRecipient);
		}
	};

	private BroadcastReceiver saveMsg = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			etMsg = (EditText)findViewById(R.id.et_message);
			// A missing key means the editor left no message. The field goes back to the
			// placeholder and message is reset, so sending is refused.
			if(contactandMsgSharedPrefs.contains(TEXT_MESSAGE))
			{
				message=contactandMsgSharedPrefs.getString(TextMessagesAdvancedActivity.TEXT_MESSAGE,"");
				etMsg.setText(message);
				etMsg.setTypeface(null, Typeface.BOLD);
			}
			else
			{
				message="";
				etMsg.setText(getString(R.string.press_to_edit));
				etMsg.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			unregisterReceiver(saveMsg);
		}
	};

	

	

}
