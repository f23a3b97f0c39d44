/*
 * Shows the app's stored contacts on the four-button screen and opens DefineContactActivity to
 * edit a tapped contact or to add a new one. The header's search button starts EnterContactData
 * for a result. onActivityResult stores the returned name as a filter, which the next populateList
 * applies once and then clears. The footer's import button runs GetAllContacts, which reads phone
 * entries from the system contacts provider and stores those not yet known, then refreshes the
 * list. A broadcast receiver, registered only between onResume and onPause, refreshes the list
 * whenever ACTION_RESP arrives.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class ContactSelectionActivity extends SimpleFourButtonActivity {

	public static final String ACTION_SELECT_CARERS = "me.fenvoza.simplephone.library.ACTION_SELECT_CARERS";
	
	public static final int RESULT_NAME = 6;
	private ResponseReceiverCarer responseReceiver;
	private boolean responseReceiverRegistered;
	private boolean showHelp = true;
	private SimpleFooter footer;
	
	private SharedPreferences defaultPreferences;
	
	public static final String DEFINE_CARER_INDEX = "carerListActivity_index";
	public static final String CALLED_FROM_MENU = "carerListactivity_menu";
	
	private boolean fromMenu = false;
	private String contactFilter = "";
	
	public static final int ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT = 45000;
	public static final int ACTIVITY_RESULT_REQUEST_SET_DATA	= 1991;
	
	/**
	 * Passes -1 in the place where onMainButtonClick passes a stored contact's id.
	 */
	View.OnClickListener addNewContact = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent define = new Intent(getApplicationContext(), DefineContactActivity.class);
			define.putExtra(DEFINE_CARER_INDEX, -1);
			startActivity(define);
		}
	};
	
	/**
	 * The reply comes back in onActivityResult under ACTIVITY_RESULT_REQUEST_SET_DATA.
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
		
		// get the caller of the activity
		fromMenu = getIntent().getBooleanExtra(CALLED_FROM_MENU, false);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);

		// header with navigation buttons
		SimpleHeader h = getHeader();
		
		h.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		h.setIcon(R.drawable.header_icon_settings);
		
		h.setButtonCount(2);
		
		// define both buttons
		// 0. change name filter
		h.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.search));
		// 1. add a new contact
		h.getButtons()[1].setImageDrawable(getResources().getDrawable(R.drawable.person_add));

		// 0. blue button
		h.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
		// 1. red button
		h.getButtons()[1].setBackgroundResource(R.drawable.btn_red);
		
		// attach listener to the buttons
		// 0. for filtering
		h.getButtons()[0].setOnClickListener(filterContacts);
		// 1. for adding new contact
		h.getButtons()[1].setOnClickListener(addNewContact);
		
		// set padding for both buttons
		h.getButtons()[0].setPadding(10, 10, 10, 10);
		h.getButtons()[1].setPadding(10, 10, 10, 10);

		// Every footer button is disabled first, then only buttons 0 and 2 are enabled again
		// below.
		footer = getFooter();
		for (int i = 0; i < footer.getButtons().length; i++) {
			footer.disableButton(i, true);
		}
		
		footer.setBackButtonToHome(false);
		
		// re-enable the next button
		setNextEnabled(true);
		
		h.setText(getString(R.string.contacts).toUpperCase(Locale.getDefault()));
		
		footer.enableButton(0, true);
		footer.getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_next_contact, showHelp));
		
		// button to import all contacts
		footer.enableButton(2, true);
		// change the text of the button
		footer.getButton(2).setText(R.string.import_all);
		// attach listener to the button		
		footer.getButton(2).setOnClickListener(footerClickListener);
		// help button
		footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(ContactSelectionActivity.this, R.string.help_import_all, showHelp));
		
		setIsContactScreen(true);
		
		// Only created here; onResume registers it, so no broadcasts arrive before the activity is
		// resumed.
		responseReceiver = new ResponseReceiverCarer(this);
	}
	
	/**
	 * The wait toast shows at once, while the import runs in the background; GetAllContacts shows
	 * the completion toast.
	 */
	View.OnClickListener footerClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			loadAll();
			createCustomToast(R.string.please_wait, Toast.LENGTH_LONG);
		}
		
	};
	
	/**
	 * Queries contact data rows with the phone MIME type, sorted by contact id, so each contact's
	 * rows are consecutive. For each contact it collects the first display name, the first
	 * non-null number and a photo path, and inserts the contact when the id changes. For example,
	 * with row ids 5, 5, 7, contact 5 is stored on reaching the row with id 7, and 7 is stored
	 * after the loop. An empty cursor leaves contactID at -1, so nothing is inserted.
	 */
	private void getContacts(){
		String[] projection = new String[] {
	            ContactsContract.Data.CONTACT_ID,
	            ContactsContract.Data.LOOKUP_KEY,
	            ContactsContract.Data.DISPLAY_NAME,
	            ContactsContract.Data.MIMETYPE,
	            ContactsContract.CommonDataKinds.Phone.NUMBER };
		String[] selectionArgs = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		String selection = buildSelectionQuery(selectionArgs.length);
		String sortOrder = projection[0] + " ASC";
		Cursor data = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, 
				selection, selectionArgs, sortOrder);
		
		data.moveToFirst();
		
		long previousContactID = -1;
		ArrayList<String> phone = new ArrayList<String>();
		long contactID = -1;
		String picPath = "";
		String name = "";
		String number = "";

		while (!data.isAfterLast()) {
			long currentContactID = data.getLong(data.getColumnIndex(ContactsContract.Data.CONTACT_ID));
			// rows are sorted by contact, so a new id means the previous contact is complete
			if (currentContactID != previousContactID && previousContactID != -1) {
				// insert new contact
				if (!SimpleUtil.contactExists(this, contactID)) {
					Contact con = new Contact(-1, contactID, name.toUpperCase(Locale.getDefault()), number, false, false, picPath, "");
					SimpleUtil.insertContact(ContactSelectionActivity.this, con);
				}
				// Resetting to -1 makes the next step take the new row's id and build its photo
				// path.
				contactID = -1;
				name = "";
				number = "";
				picPath = "";
			}
			if (contactID == -1) {
				contactID = currentContactID;
				String lookupKey = data.getString(data.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
				Uri my_contact_Uri = ContactsContract.Contacts.getLookupUri(contactID, lookupKey);
				Uri photoUri = Uri.withAppendedPath(my_contact_Uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
				// Only the path part of the lookup URI with the display-photo segment is kept;
				// CombinedImageButton later loads the picture from this string.
				picPath = photoUri.getPath();
			}
			if (name.compareTo("") == 0) {
				name = data.getString(data.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
			// DATA1 is the same column as Phone.NUMBER in the projection, so it holds the phone
			// number.
			if (!data.isNull(data.getColumnIndex(ContactsContract.Data.DATA1))) {
				String number2 = data.getString(data.getColumnIndex(ContactsContract.Data.DATA1));
				String MIMEType = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
				// Once a number is set it is never replaced, so a contact with several numbers
				// keeps the first row's number.
				if (MIMEType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && number.compareTo("") == 0) {
					number = number2;
				}
			}
			previousContactID = currentContactID;
			data.moveToNext();
		}
		// release resources
		data.close();
		
		// The last contact never sees an id change inside the loop, so it is stored here.
		if (contactID != -1) {
			if (!SimpleUtil.contactExists(this, contactID)) {
				Contact con = new Contact(-1, contactID, name.toUpperCase(Locale.getDefault()), number, false, false, picPath, "");
				SimpleUtil.insertContact(ContactSelectionActivity.this, con);
			}
		}
		
	}
	
	/**
	 * Builds one "mimetype=?" term per argument, joined with OR; for example, 1 gives "mimetype=?"
	 * and 2 gives "mimetype=? OR mimetype=?".
	 */
	private static String buildSelectionQuery(int argsLength) {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < argsLength; ++i) {
			query.append(ContactsContract.Data.MIMETYPE);
			query.append(i < argsLength - 1 ? "=? OR " : "=?");
		}
		return query.toString();
	}
	
	@Override
	protected void setHelp() {
		Button[] btns = getMainButtons();
		for (int i = 0; i < btns.length; i++) {
			btns[i].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_change_or_add_contact, showHelp));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag stops a second registration if onResume runs twice without onPause; onPause
		// clears it when unregistering.
		if (!responseReceiverRegistered) {
			responseReceiverRegistered = true;
			IntentFilter filter = new IntentFilter(ResponseReceiverCarer.ACTION_RESP);
			registerReceiver(responseReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (responseReceiverRegistered) {
			responseReceiverRegistered = false;
			unregisterReceiver(responseReceiver);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		responseReceiver = null;
	}

	@Override
	protected ArrayList<SimpleListable> populateList() {
		ArrayList<SimpleListable> ret = new ArrayList<SimpleListable>();
		// check if there is a filter on the contact list
		if (contactFilter.compareTo("") == 0) {
			SimpleHeader h = getHeader();
			
			ret.addAll(SimpleUtil.getContactList(this, true, true));
			
			if (ret.size() < 9) {
				h.setButtonCount(0);
			} else {
				h.setButtonCount(2);
			}
		} else {
			ret.addAll(SimpleUtil.getFilteredList(this, true, true, contactFilter));
		}
		
		// The extra entry always comes last, so the list is never empty after populating.
		ret.add(new Contact(getString(R.string.add_new), ""));
		
		// reset the filter for next walkthrough
		contactFilter = "";
		
		return ret;
	}

	@Override
	protected void onMainButtonClick(View v, int listIndex) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		if (getList().size() > 0) {
			// use contact to determine which button was pressed
			Intent define = new Intent(getApplicationContext(), DefineContactActivity.class);
			// id of the contact in the database
			define.putExtra(DEFINE_CARER_INDEX, ((Contact)getList().get(listIndex)).getID());
			// id that indicates if this activity was called from the menu or not
			define.putExtra(CALLED_FROM_MENU, fromMenu);
			startActivity(define);
		}
	}


	/**
	 * doInBackground calls the enclosing activity's getContacts off the UI thread. It returns the
	 * list size, or null if the activity has been collected. onPostExecute ignores that result and
	 * refreshes the list.
	 */
	private class GetAllContacts extends AsyncTask<Integer, Integer, Integer>{

		private WeakReference<ContactSelectionActivity> activityRef;
		
		public GetAllContacts(ContactSelectionActivity activity){
			this.activityRef = new WeakReference<ContactSelectionActivity>(activity);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			getContacts();
			ContactSelectionActivity activity = activityRef.get();
			if(activity != null)
				return activity.getList().size();
			else
				return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			refreshList();
			createCustomToast(R.string.contacts_added, Toast.LENGTH_LONG);
		}
		
	}
	
	private void loadAll() {
		new GetAllContacts(this).execute();
	}
	
	/**
	 * The menu key is consumed without any action; all other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// do nothing
		if (keyCode == KeyEvent.KEYCODE_MENU) {
		} else { 
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT:

			break;
		// The filter is only stored here; it takes effect the next time populateList runs.
		case ACTIVITY_RESULT_REQUEST_SET_DATA:
			if (resultCode ==  RESULT_NAME) {
				contactFilter = data.getStringExtra("NAME");
			}
			break;
		}
	}
	
	/**
	 * Holds the activity weakly, so a pending broadcast does not keep it alive; the broadcast is
	 * ignored once the activity is collected.
	 */
	public static class ResponseReceiverCarer extends BroadcastReceiver {

		public static final String ACTION_RESP = "me.fenvoza.simplephone.library.MESSAGE_PROCESSED_CARER";
		private WeakReference<ContactSelectionActivity> activityRef;
		
		public ResponseReceiverCarer(ContactSelectionActivity activity){
			this.activityRef = new WeakReference<ContactSelectionActivity>(activity);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ContactSelectionActivity activity = activityRef.get();
			if(activity != null)
				activity.refreshList();
		}
	}
	

}
