/*
 * Builds an SMS from a predefined message and a chosen recipient. Predefined messages are shown
 * two at a time on two buttons. The list comes from SimpleUtil.getPredefinedMessages, which
 * receives the reply flag stored in the shared "prefs.text.msgs.simple" file. A tap on a message
 * stores the selection as "<first shown position>:<button index>", which onCreate uses to reopen
 * the same page and highlight. The Next button pages forward by two and wraps to the start. Views
 * and the list are static so that the static getList and saveRecipient can update the screen from
 * outside. onDestroy clears these fields only if they still belong to the instance being
 * destroyed, and the static helpers stop early when they are null.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.communication.MessageAPI.Transport;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class TextMessagesSimpleActivity extends SimplePhoneActivity
{
	private Button btnSend;			
	private Button btnNext;
	private static Button btnToWhom;
	private static LinearLayout recipientLayout;
	private LinearLayout msg1Layout;
	private LinearLayout msg2Layout;

	private static Button btnMsg1;
	private static Button btnMsg2;
	private static String number="";
	private String message="";
	private SharedPreferences defaultPreferences;
	private SimpleFooter footer;
	private boolean showHelp=true;
	public final static String TEXT_MESSAGE="text_message";
	private static SharedPreferences contactandMsgSharedPrefs;
	
	private static ArrayList<PredefinedMessage> msg;
	/**
	 * Read from EXTRA_IS_FROM_READING_SMS in the shared file; getList re-reads it on every call,
	 * so the list always reflects the flag stored at that moment.
	 */
	private static boolean isReply=false;
	/**
	 * Index of the message shown on btnMsg1; btnMsg2 shows the entry at currentPosition+1.
	 */
	private int currentPosition=0;
	
	public static final String PREFS_TEXT_MSGS_SIMPLE= "prefs.text.msgs.simple";
	public static final int REQUEST_RECEPIENT=25848;
	public static final int RESULT_RECEPIENT=84852;
	public static final String RECIPIENT_NAME="recepient_name";
	public static final String RECIPIENT_NUMBER="recepient_number";
	public final static String EXTRA_GET_RECEPIENT = "recepient_data";
	/**
	 * Stored recipient name meaning no contact matched; in that case the number is displayed
	 * instead.
	 */
	static String unknown="UNKNOWN";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_textmessages_simple);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp=defaultPreferences.getBoolean("show_help",true);
		contactandMsgSharedPrefs = getSharedPreferences(PREFS_TEXT_MSGS_SIMPLE, Context.MODE_PRIVATE);
		isReply=contactandMsgSharedPrefs.getBoolean(ReadMessagesTab.EXTRA_IS_FROM_READING_SMS,true);
		
		SimpleUtil.putDefaultPredefinedMsgs(this.getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE), getResources());
		
		btnToWhom=(Button)findViewById(R.id.btn_recipient);
		btnMsg1=(Button)findViewById(R.id.btn_msg1);
		btnMsg2=(Button)findViewById(R.id.btn_msg2);
		btnSend=(Button)findViewById(R.id.btn_ok);
		btnNext=(Button)findViewById(R.id.btn_next);
		msg1Layout=(LinearLayout)findViewById(R.id.msg1_ll);
		msg2Layout=(LinearLayout)findViewById(R.id.msg2_ll);
		recipientLayout=(LinearLayout)findViewById(R.id.recipient_ll);
	

		footer=new SimpleFooter(this);
		footer.removeRow(0);
		footer.disableButton(2, false);
		btnSend.setText(R.string.send);
	
		WriteMsgClickListener cl = new WriteMsgClickListener(this); 
		btnToWhom.setOnClickListener(cl);
		btnMsg1.setOnClickListener(cl);
		btnMsg2.setOnClickListener(cl);
		btnSend.setOnClickListener(cl);
		
		btnNext.setOnClickListener(cl);
		btnToWhom.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_select_contact, showHelp));
		btnSend.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_msg_this_num, showHelp));
		btnMsg1.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_select_message, showHelp));
		btnMsg2.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_select_message, showHelp));
		btnNext.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_next_messages, showHelp));

		// With btns set to true, getList also fills both buttons from entries 0 and 1, so at least
		// two predefined messages are expected here.
		msg = getList(getApplicationContext(),true);
		number=contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,"");
		if(!contactandMsgSharedPrefs.getString(RECIPIENT_NAME,"").equals(""))
		{
			if(contactandMsgSharedPrefs.getString(RECIPIENT_NAME,"").equals(unknown)){
				btnToWhom.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,""));
			}else {

				btnToWhom.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NAME,""));
			}

			// A stored recipient is highlighted with the theme's sc_dark_yellow and shown in bold;
			// with no recipient, the prompt is shown in bold italic.
			recipientLayout.setBackgroundResource(SetTheme.getAttributeID(this.getTheme(), R.attr.sc_dark_yellow));
			
			btnToWhom.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			
			btnToWhom.setText(R.string.whom_to);
			btnToWhom.setTypeface(null, Typeface.BOLD_ITALIC);
		}
		
		// stored as "<first shown position>:<selected button index>"
		String getMessage=contactandMsgSharedPrefs.getString(TextMessagesSimpleActivity.TEXT_MESSAGE,"");
		
		// Example: "4:1" sets currentPosition to 4 and shows entries 4 and 5. If btnMsg2 is
		// visible, its text becomes the message and its row is highlighted. The visibility check
		// skips the restore when the saved position is beyond the current list.
		if(getMessage.contains(":")){
			int msgPosition=Integer.parseInt(getMessage.split(":")[0]);
			currentPosition=msgPosition;
			showNewMessages(currentPosition);
			if(getMessage.split(":")[1].equals("0") && btnMsg1.getVisibility()==View.VISIBLE){
				message=btnMsg1.getText().toString();
				
				msg1Layout.setBackgroundResource(SetTheme.getAttributeID(this.getTheme(), R.attr.sc_dark_yellow));
			}else if(getMessage.split(":")[1].equals("1") && btnMsg2.getVisibility()==View.VISIBLE){
				message=btnMsg2.getText().toString();
				msg2Layout.setBackgroundResource(SetTheme.getAttributeID(this.getTheme(), R.attr.sc_dark_yellow));
			}
		}
		
		
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reapplies text sizing each time the screen comes back to the front.
		adjustTextSizes((LinearLayout)findViewById(R.id.tab1));
	}

	@Override
	protected void onDestroy()
	{
		// A newer instance may already have replaced the static views in its own onCreate;
		// comparing against this activity's view keeps an old instance from nulling the new one's
		// fields.
		if(btnToWhom==findViewById(R.id.btn_recipient)){
			btnToWhom=null;
			recipientLayout=null;
			btnMsg1=null;
			btnMsg2=null;
		}
		super.onDestroy();
	}
	
/**
 * Builds a fresh list on every call and stores it in the static msg; btns decides whether the two
 * buttons are refilled from entries 0 and 1.
 */
public static ArrayList<PredefinedMessage> getList(Context context,boolean btns){
		
		ArrayList<PredefinedMessage> ret = new ArrayList<PredefinedMessage>();
		isReply=contactandMsgSharedPrefs.getBoolean(ReadMessagesTab.EXTRA_IS_FROM_READING_SMS,false);
		
		if(isReply){
		
			ret.addAll(SimpleUtil.getPredefinedMessages(context,true));
		}else{
			
			ret.addAll(SimpleUtil.getPredefinedMessages(context,false));

		}
			
		msg=ret;
		if(btns){
			setbtns();
		}
		return msg;
	}

	private static void setbtns(){
			// Returns when onDestroy has cleared the views, so getList can still run without a
			// live screen.
			if(btnMsg1==null) return;
			btnMsg1.setText(msg.get(0).list());
			btnMsg2.setText(msg.get(1).list());
	}
	
	private static class WriteMsgClickListener implements OnClickListener {

		private WeakReference<TextMessagesSimpleActivity> activityRef;  
		  public WriteMsgClickListener(TextMessagesSimpleActivity activity) {  
		      this.activityRef = new WeakReference<TextMessagesSimpleActivity>(activity);  
		  } 
		public void onClick(View v) 
		{
			TextMessagesSimpleActivity activity = activityRef.get();
		    if(activity != null) 
			{
			
				
				
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Next clears the selection and row highlights and advances by two. It wraps once
				// currentPosition >= size: with 5 messages it steps 0, 2, 4, then 6 becomes 0. At
				// position 4 only btnMsg1 is shown. The stored selection is removed so a restart
				// won't restore a page that no longer matches.
				if(v.getId()==R.id.btn_next){
					
				activity.message="";
				activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
				activity.msg2Layout.setBackgroundResource(R.color.sc_light_blue);
				((LinearLayout)activity.btnSend.getParent()).setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
				activity.currentPosition=activity.currentPosition+2;
				
				if(activity.currentPosition+1>msg.size()){
					activity.currentPosition=0;
				}
				
				activity.showNewMessages(activity.currentPosition);
				
				contactandMsgSharedPrefs.edit().remove(TextMessagesSimpleActivity.TEXT_MESSAGE).commit();
				}
				else if(v.getId()==R.id.btn_ok)
				{
					// Sends only with both a selected message and a recipient number; then clears
					// the shared file and finishes.
					if(!activity.message.equals("") && !number.equals("") )
					{
						
						String mTo = number;
						Transport mTransport = Transport.SMS;
						new MessageAPI(activity.getApplicationContext()).send(activity.message, mTo, mTransport);
						
						contactandMsgSharedPrefs.edit().clear().commit();
						activity.finish();
					}
					else
					{
						activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);
					}
				}
					
				else if(v.getId()==R.id.btn_recipient)
				{
					
					Intent messageIntent = new Intent(activity, AdvancedCarerViewActivity.class);
					messageIntent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
					activity.startActivityForResult(messageIntent, REQUEST_RECEPIENT);
				}
				else if(v.getId()==R.id.btn_msg1)
				{
					activity.message=btnMsg1.getText().toString();
					
					// Saves the page and button, e.g. "2:0" for the first button while entries 2
					// and 3 are shown.
					contactandMsgSharedPrefs.edit().putString(TextMessagesSimpleActivity.TEXT_MESSAGE,activity.currentPosition+":0").commit();		
					

					activity.msg2Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));		
					activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.sc_dark_yellow));
				}
				else if(v.getId()==R.id.btn_msg2)
				{
					activity.message=btnMsg2.getText().toString();
					
					contactandMsgSharedPrefs.edit().putString(TextMessagesSimpleActivity.TEXT_MESSAGE,activity.currentPosition+":1").commit();
					

					activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
					activity.msg2Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.sc_dark_yellow));
				}
			}
		}
	}

	/**
	 * Static hook for other screens after they store a recipient. It always refreshes number, but
	 * only updates the views if this screen's button still exists.
	 */
	public static void saveRecipient(){
		number=contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,"");
		if(btnToWhom==null) return;
		if(!contactandMsgSharedPrefs.getString(RECIPIENT_NAME,"").equals("")){
			if(contactandMsgSharedPrefs.getString(RECIPIENT_NAME,"").equals(unknown)){
				btnToWhom.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NUMBER,""));

			}else {

				btnToWhom.setText(contactandMsgSharedPrefs.getString(RECIPIENT_NAME,""));
			}
			recipientLayout.setBackgroundResource(R.color.sc_dark_yellow);
			btnToWhom.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			btnToWhom.setText(R.string.whom_to);
			btnToWhom.setTypeface(null, Typeface.BOLD_ITALIC);
		}
	}
	
	/**
	 * Hides both buttons, then shows each one whose index is in range. Example: with 3 messages
	 * and position 2, btnMsg1 shows entry 2 and btnMsg2 stays hidden. getList is called with
	 * false, so it refreshes msg without touching the buttons.
	 */
	private void showNewMessages(int position){
		btnMsg1.setVisibility(View.INVISIBLE);
		btnMsg2.setVisibility(View.INVISIBLE);
		ArrayList<PredefinedMessage> msgs = getList(getApplicationContext(),false);
	
		if (position < msgs.size()) {
			
			btnMsg1.setVisibility(View.VISIBLE);
			btnMsg1.setText(msgs.get(position).list());
			
		}
		if (position+1 < msgs.size()) {
			btnMsg2.setVisibility(View.VISIBLE);
			btnMsg2.setText(msgs.get(position + 1).list());
		}
		
	
	}

}
