/*
 * Shows the whitelisted contacts four per page on coloured buttons, with an "add new contact"
 * entry at the end, and opens DefineContactActivity for whichever entry is tapped. onResume
 * reloads the list from shared preferences through loadWhitelist and repaints the page at
 * currentPageOffset. The footer's first button moves that offset forward one page at a time and
 * wraps back to zero after the last page. A receiver registered in onCreate and unregistered in
 * onDestroy waits for a package-prefixed action that carries a phone number, then reloads and
 * repaints the list.
 */
package me.fenvoza.library.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.WhitelistContact;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class ManageCarersScreen extends SimplePhoneActivity {

	/**
	 * The action is the package name followed by this suffix, so each app that uses this class
	 * gets its own action string.
	 */
	public static final String GOT_SMS_TO_WHITELIST_ACTION = ".GotSmsToWhitelistAction";
	/**
	 * GotTextReceiver also puts the package name in front of this when it reads the extra.
	 */
	public static final String GOT_SMS_TO_WHITELIST_NUMBER_EXTRA = "GotSmsToWhitelistAction.NumberExtra";
	public static final int ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT = 45000;

	/**
	 * One button per slot on a page; the slot index picks the button's colour.
	 */
	private Button[] mainButtons;
	/**
	 * The loaded whitelist with the add-new entry appended as its last element, so after
	 * refreshList it is never empty.
	 */
	private ArrayList<WhitelistContact> list;
	/**
	 * Only ever set to 0 or increased by mainButtons.length, so it is always a multiple of four.
	 * It is kept across onResume, so the same page is repainted after returning.
	 */
	private int currentPageOffset = 0;
	private SimpleHeader header;

	private SimpleFooter footer;
	
	/**
	 * Listens to broadcasts about changes in given whitelisted contact's SMS counters.
	 */
	private GotTextReceiver smsReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_main);
		
		smsReceiver = new GotTextReceiver();
		IntentFilter smsFilter = new IntentFilter(getApplicationContext().getPackageName() + GOT_SMS_TO_WHITELIST_ACTION);
		// RECEIVER_NOT_EXPORTED, available from API 33, limits delivery to broadcasts sent from
		// inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(smsReceiver, smsFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(smsReceiver, smsFilter);
		}
		
		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setIcon(R.drawable.header_icon_contact);
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(),R.attr.dark_blue)));
		header.setText(R.string.contacts);
		
		footer = new SimpleFooter(this);
		// All footer buttons start disabled. Only button 0 comes back, as "next", and fillPage
		// then decides whether it stays enabled.
		for (int i = 0; i < footer.getButtons().length; i++) {
			footer.disableButton(i, true);
		}
		footer.enableButton(0, false);
		footer.getButton(0).setText(R.string.next);
		footer.getButton(0).setOnClickListener(new FooterClickListener(this));
		footer.disableButton(2, true);
		footer.setBackButtonToHome(false);

		mainButtons = new Button[4];
		for (int i = 0; i < mainButtons.length; i++) {
			// Buttons are found by building their resource names, so the layout must define
			// layout_four_button_0 through layout_four_button_3.
			mainButtons[i] = (Button) findViewById(getResources().getIdentifier("layout_four_button_" + i, "id", getPackageName()));
			mainButtons[i].setSelected(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_four_button_main_root));
		// Reloading on every resume picks up contacts added or deleted in DefineContactActivity.
		refreshList();
	}
	
	/**
	 * Refreshes the list of whitelisted contacts.
	 * Use after adding/deleting a contact.
	 */
	protected void refreshList() {
		list = loadWhitelist(getApplicationContext());
		// This entry has an empty number and a count of zero; onMainButtonClick treats the last
		// index as this add-new entry.
		list.add(new WhitelistContact(getApplicationContext().getString(R.string.add_new_contact_plus), "", 0, getApplicationContext()));
		fillPage(currentPageOffset);
	}

	/**
	 * Fills this page with contacts (buttons) from its offset.
	 * 
	 * @param offsetFromStart List index of the first contact shown on this page.
	 */
	private void fillPage(int offsetFromStart) {

		// With 6 entries at offset 0, 4 < 6 enables "next". At offset 4, 8 < 6 fails and 4 < 4
		// fails, so the button keeps its state and wraps. With 3 entries at offset 0, "next" is
		// disabled.
		if (mainButtons.length + offsetFromStart < list.size()) {
			footer.enableButton(0, true);
			footer.getButton(0).setText(R.string.next);
			footer.getButton(0).setOnClickListener(new FooterClickListener(this));
		} else if (offsetFromStart < mainButtons.length) {
			footer.disableButton(0, false);
		}

		int i;
		// paint page from offset index till next page or till end of list
		for (i = offsetFromStart; i < (mainButtons.length + offsetFromStart) && i < list.size(); i++) {
			// Because the offset is a multiple of four, i % 4 is the slot on the page, and
			// secondaryIndex + offsetFromStart equals i.
			int secondaryIndex = i % mainButtons.length;
			mainButtons[secondaryIndex].setClickable(true);
			mainButtons[secondaryIndex].setBackgroundResource(getDrawableFromIndex(secondaryIndex));
			mainButtons[secondaryIndex].setText(list.get(secondaryIndex + offsetFromStart).getName().toUpperCase(Locale.getDefault()));
			// The listener stores the absolute list index i, not the slot number.
			mainButtons[secondaryIndex].setOnClickListener(new MainBtnClickListener(this, i));
		}

		// if there are less than 4 buttons, hide unused ones
		if (i == list.size()) {
			int no = i % mainButtons.length;
			if (no != 0) {
				for (int j = 0; j < (mainButtons.length - no); j++) {
					mainButtons[j + no].setText("");
					mainButtons[j + no].setBackgroundResource(SetTheme.getAttributeID(getTheme(),R.attr.btnplaceholder));
					mainButtons[j + no].setClickable(false);
				}
			}
		}
	}

	/**
	 * @return Resource ID for button drawable, value depends on given index.
	 */
	public int getDrawableFromIndex(int i) {
		// Slots 0 to 3 are green, yellow, blue and red; any other index gets the placeholder
		// drawable.
		if (i == 0) {
			Log.e("index", "" + i + SetTheme.getAttributeID(getTheme(),R.attr.btngreen));
			return SetTheme.getAttributeID(getTheme(),R.attr.btngreen);
		} else if (i == 1)
			return SetTheme.getAttributeID(getTheme(),R.attr.btnyellow);
		else if (i == 2)
			return SetTheme.getAttributeID(getTheme(),R.attr.btnblue);
		else if (i == 3)
			return SetTheme.getAttributeID(getTheme(),R.attr.btnred);
		else
			return SetTheme.getAttributeID(getTheme(),R.attr.btnplaceholder);
	}

	/**
	 * Acts upon clicking on a contact button, passes its list index info to DefineContactActivity.
	 * @param v Item that was clicked.
	 * @param i Index of item that was clicked.
	 */
	protected void onMainButtonClick(View v, int i) {
		// the last list entry is the "add new contact" button

		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// titleIndex is 1 for an empty list, 3 for the last (add-new) entry and 2 for an existing
		// contact. It is sent to DefineContactActivity together with the list index.
		int titleIndex;
		if (list.size() == 0)
			titleIndex = 1;
		else if (i == list.size() - 1)
			titleIndex = 3;
		else
			titleIndex = 2;
		Log.i("index", "" + i);
		Intent intent = new Intent(getApplicationContext(), DefineContactActivity.class);
		intent.putExtra("contactIndex", i);
		intent.putExtra("titleIndex", titleIndex);
		startActivityForResult(intent, -1);
	}

	/**
	 * Loads whitelisted contacts from preferences.
	 */
	public static ArrayList<WhitelistContact> loadWhitelist(Context c)
	{
		SharedPreferences sp = c.getSharedPreferences(c.getPackageName()+".Prefs.WhitelistContacts", Context.MODE_PRIVATE);
		String s = "null";
		int i = 0;
		ArrayList<WhitelistContact> contacts = new ArrayList<WhitelistContact>();
		// Reads the keys <package>whitelistContact_0, _1 and so on, and stops at the first key
		// whose value equals the default "null". A missing index therefore ends loading even if
		// later keys exist.
		while (!sp.getString(c.getPackageName()+"whitelistContact_" + i , s).equals(s))
		{
			String[] tokens = sp.getString(c.getPackageName()+"whitelistContact_" + i, s).split("::");
			// Values without exactly three "::"-separated fields, or with "null" in the first two,
			// are skipped, but the index still advances. Integer.parseInt throws
			// NumberFormatException if the third field is not a number.
			if (tokens.length == 3 && !tokens[0].equals(s) && !tokens[1].equals(s)) 
			{							
				WhitelistContact con = new WhitelistContact(tokens[0], tokens[1] , Integer.parseInt(tokens[2]), c);
				contacts.add(con);
				Log.v("Load contacts", con.toString());
			}
			i++;
		}
		return contacts;
	}
	
	/**
	 * Finds the entries whose number matches the broadcast one according to
	 * PhoneNumberUtils.compare, calls subtractQuery on each, then calls refreshList, which reloads
	 * from preferences and repaints.
	 */
	private class GotTextReceiver extends BroadcastReceiver
	{		
		@Override
		public void onReceive(Context context, Intent intent) {
			String number = intent.getStringExtra(getApplicationContext().getPackageName()+GOT_SMS_TO_WHITELIST_NUMBER_EXTRA);
			list = ManageCarersScreen.loadWhitelist(getApplicationContext());
			for (int i = 0; i< list.size(); i++)
			{				
				if(PhoneNumberUtils.compare(list.get(i).getNumber(), number))
				{
					list.get(i).subtractQuery();
				}
			}
			refreshList();
		}
	}
	
	/**
	 * Static, and holds the activity only through a WeakReference, so a button's listener does not
	 * keep the activity alive; a click after the activity is collected does nothing.
	 */
	private static class MainBtnClickListener implements View.OnClickListener
	{
		private WeakReference<ManageCarersScreen> activityRef;
		private int contactListIndex = -1; 
		public MainBtnClickListener(ManageCarersScreen activity, int contactListIndex) 
		{
			activityRef = new WeakReference<ManageCarersScreen>(activity);
			this.contactListIndex = contactListIndex;
		}

		@Override
		public void onClick(View v) {
			ManageCarersScreen activity = activityRef.get();
			if (activity != null) activity.onMainButtonClick(v, contactListIndex);
		}
	}
	
	private static class FooterClickListener implements View.OnClickListener
	{
		private WeakReference<ManageCarersScreen> activityRef;
		
		public FooterClickListener(ManageCarersScreen activity) 
		{
			activityRef = new WeakReference<ManageCarersScreen>(activity);
		}
		
		@Override
		public void onClick(View v) {
			ManageCarersScreen activity = activityRef.get();
			
			if (activity != null)
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Moves forward a page while entries remain beyond the current one, otherwise
				// wraps to offset 0. For example, with 6 entries the offset goes 0, then 4, then
				// back to 0.
				if (activity.currentPageOffset + activity.mainButtons.length < activity.list.size()) {
					activity.currentPageOffset += activity.mainButtons.length;
					activity.fillPage(activity.currentPageOffset);
				} else {
					activity.currentPageOffset = 0;
					activity.fillPage(activity.currentPageOffset);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(smsReceiver);
	}
	

}
