/*
 * Shows an edit screen for one simple contact (name, number, optional username, picture and a
 * carer flag), and saves, deletes or calls it. onCreate loads the contact at the intent's index
 * into currentContact, or an empty one. The input fields, the phonebook picker and the number
 * chooser dialog all report back through onActivityResult or setCurrentContact, which update the
 * views or replace currentContact. The footer listener then reads the views to save, delete, call
 * or leave. A pending picture path is shared with other screens through the default preferences
 * key "pic", and the static changedPath and originalPath.
 */
package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * 
 * @Activity Define Contact Activity
 * 
 *           This activity is started when a simple contact needs to be edited
 *           or created.
 * 
 *           simple contact: name, number, user-defined image 
 *           Intent extras:
 *            int carerListActivity_index
 *            boolean carerListactivity_menu
 * 
 *            type: activity
 * 
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DefineContactActivity extends SimplePhoneActivity {

	private ImageView image;
	/**
	 * Static, so the value outlives one instance and is read directly by the static
	 * FooterClickListener; it holds the picture path that a save will store.
	 */
	private static String changedPath = "";
	/**
	 * The contact's picture path as loaded in onCreate; a save falls back to it when changedPath
	 * is empty.
	 */
	private static String originalPath = "";
	/**
	 * Built once when the class is loaded, from the external storage root plus a fixed subfolder.
	 */
	public static final String TEMP_FOLDER_LOCATION = Environment.getExternalStorageDirectory() + "/contact_images";
	/**
	 * Index of the contact to edit, from the intent extra; defaults to 0 when the extra is absent.
	 */
	private int contactCarerIndex;
	/**
	 * Before is the carer flag as loaded, after is the flag the user has toggled; the stored
	 * contact gets the after value.
	 */
	private boolean defineCarerBefore, defineCarerAfter;
	private TextView etName, etNumber, etRabbitUser;
	private ImageButton imageBtnIsCarer;
	private Button btnIsCarer, selectIcon, bDelete, bSave, bCall;
	private Contact currentContact;
	private ImageFetc mImageFetcher;
	/**
	 * Editor and preferences are the app's default shared preferences, used for the pending
	 * picture under "pic", its orientation under "picOrient", and the help flag.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPrefsForPic;
	private boolean useRabbit = false;
	private InputStream photo = null;
	/**
	 * Zero means no phonebook record is linked, so showPic then skips loading a phonebook photo.
	 */
	private long contactID = 0;
	/**
	 * Number of carers counted once in onCreate; the carer toggle compares it against 4 and it is
	 * not refreshed later.
	 */
	private int numOfCarers = 0;
	public static final String PIC_ORIENT = "picOrient";
	private SimpleHeader header;
	private boolean showHelp = true;
	private SimpleFooter footer;
	private boolean fromMenu = false;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on the phonebook
	 * and set-data codes.
	 */
	public static final int ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT = 45000;
	public static final int GET_ICON = 130923;
	public static final int ICON_RESULT = 230913;
	public static final int ACTIVITY_RESULT_REQUEST_SET_DATA = 1991;
	public static final int RESULT_QUER = 5;
	/**
	 * Result codes that EnterContactData is expected to return, each naming which field the
	 * returned extra fills.
	 */
	public static final int RESULT_NAME = 6;
	public static final int RESULT_NUMBER = 7;
	public static final int RESULT_USERNAME = 8;
	/**
	 * Preference key under which the call button stores the formatted outgoing number before
	 * starting the call.
	 */
	public static final String PREFS_CUSTOM_CALLER_OUTGOING_PHONE_NUM = "custom_caller_outgoing_phone_num";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.define_contact_layout);
		sharedPrefsForPic = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = sharedPrefsForPic.edit();
		showHelp = sharedPrefsForPic.getBoolean("show_help", true);
		// Both extra keys are read exactly as spelled here, including the differing case in
		// "carerListactivity_menu".
		contactCarerIndex = getIntent().getIntExtra("carerListActivity_index", 0);
		fromMenu = getIntent().getBooleanExtra("carerListactivity_menu", false);
		mImageFetcher = new ImageFetc(getApplicationContext(), 210);
		mImageFetcher.setImageFadeIn(false);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(R.color.sc_dark_blue));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(getString(R.string.contacts).toUpperCase(Locale.getDefault()));
		header.setButtonCount(1);
		header.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.person_add));
		header.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
		header.getButtons()[0].setOnClickListener(addNewContact);
		header.getButtons()[0].setPadding(10, 10, 10, 10);
		header.getButtons()[0].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_keyboard_phonebook, showHelp));
		footer = new SimpleFooter(this);
		footer.getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_call_contact, showHelp));
		footer.getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_save_contact, showHelp));
		footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_delete_contact, showHelp));
		bCall = footer.getButton(0);
		bCall.setText(R.string.call);
		bSave = footer.getButton(1);
		bSave.setText(R.string.save);

		bDelete = footer.getButton(2);
		bDelete.setText(R.string.delete);
		footer.setBackButtonToHome(false);
		FooterClickListener footerListener = new FooterClickListener(this);

		bSave.setOnClickListener(footerListener);
		bDelete.setOnClickListener(footerListener);
		bCall.setOnClickListener(footerListener);
		footer.getBackButton().setOnClickListener(footerListener);

		selectIcon = (Button) findViewById(R.id.selectIcon);
		image = (ImageView) findViewById(R.id.userIcon);
		etName = (TextView) findViewById(R.id.wc_et_name);
		etNumber = (TextView) findViewById(R.id.wc_et_number);
		btnIsCarer = (Button) findViewById(R.id.btn_isCarer);
		imageBtnIsCarer = (ImageButton) findViewById(R.id.check_isCarer);
		etRabbitUser = (TextView) findViewById(R.id.editTextRabbitName);

		SharedPreferences default_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		useRabbit = default_preferences.getBoolean(getString(R.string.preference_key_use_rabbit), false);

		if (useRabbit) {
			btnIsCarer.setVisibility(View.GONE);
			etRabbitUser.setVisibility(View.VISIBLE);
		}
		CreateContactClickListener contactClickListener = new CreateContactClickListener(this);
		btnIsCarer.setOnClickListener(contactClickListener);
		etName.setOnClickListener(contactClickListener);
		etNumber.setOnClickListener(contactClickListener);
		selectIcon.setOnClickListener(contactClickListener);
		imageBtnIsCarer.setOnClickListener(contactClickListener);
		etRabbitUser.setOnClickListener(contactClickListener);
		// A null result means nothing is stored at this index, so the screen becomes a new-contact
		// form.
		currentContact = SimpleUtil.getContact(getApplicationContext(), contactCarerIndex);

		if (currentContact == null) {
			currentContact = new Contact("", "");
			// A new contact has nothing to delete, so the delete footer button (index 2) is
			// disabled.
			footer.disableButton(2, false);
		}

		if (!fromMenu) {
			// Calling is only offered when the screen was opened from the menu; otherwise the call
			// button (index 0) is disabled.
			footer.disableButton(0, true);
		}

		Log.v("contact opened", currentContact.toString());
		numOfCarers = SimpleUtil.numOfContacts(getApplicationContext(), true, false);
		defineCarerBefore = currentContact.isCarer();
		// Paints the check button for the loaded flag; after starts equal to before, so an
		// untoggled save keeps the original flag.
		setIsCarer(defineCarerBefore);
		defineCarerAfter = defineCarerBefore;
		originalPath = currentContact.getPicPath();
		contactID = currentContact.getContactID();
		// Order matters: showPic may show a pending or phonebook picture, then fillInputFields
		// overrides it with the contact's own picture path when that path is non-empty.
		showPic();
		fillInputFields();
	}

	/**
	 * Only updates the check button's background and icon for the flag; it returns the same value
	 * it was given and stores nothing.
	 */
	private boolean setIsCarer(boolean defineCarer) {
		if (defineCarer) {
			imageBtnIsCarer.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			imageBtnIsCarer.setImageResource(R.drawable.check_yes);
			defineCarer = true;
		} else {
			imageBtnIsCarer.setBackgroundResource(R.drawable.btn_red);
			imageBtnIsCarer.setImageResource(R.drawable.check_no);
			defineCarer = false;
		}
		return defineCarer;
	}

	/**
	 * A non-empty "pic" preference wins and is loaded through the image fetcher; otherwise a
	 * linked phonebook record supplies its photo stream. With neither, the image is left as it
	 * was.
	 */
	private void showPic() {
		changedPath = sharedPrefsForPic.getString("pic", "");
		if (!changedPath.equals(""))
			addPhotoToLayout(image, changedPath);
		else {
			if (contactID != 0) {
				photo = SimpleUtil.openPhoto(contactID, getApplicationContext());
				Bitmap bmp = BitmapFactory.decodeStream(photo);
				image.setImageBitmap(bmp);
			}
		}
	}

	private void addPhotoToLayout(ImageView img, String picPath) {
		mImageFetcher.loadImage(picPath, img);
	}

	/**
	 * Header button that opens the system contact picker; the picked record comes back to
	 * onActivityResult under the phonebook request code.
	 */
	View.OnClickListener addNewContact = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT);
		}
	};

	/**
	 * Passes the field label and current text to EnterContactData; the edited value comes back
	 * through onActivityResult with a result code naming the field.
	 */
	private void openEnterData(TextView et, int stringid) {
		Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
		intent.putExtra("com.simplephone.outofarea.typeoftext", getString(stringid));
		intent.putExtra("com.simplephone.outofarea.text", et.getText().toString());
		startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_SET_DATA);
	}

	/**
	 * Replaces currentContact with a new Contact instead of editing the old one, so only the name,
	 * number and carer flag carry over; contactID stays in the separate field. A null photo resets
	 * the image to the phonebook drawable.
	 */
	private void setCurrentContact(String name, String number, InputStream photo) {
		String upperName = name.toUpperCase(Locale.getDefault());
		currentContact = new Contact(upperName, number);
		currentContact.setCarer(defineCarerAfter);
		etName.setText(upperName);
		etNumber.setText(number);
		if (photo != null) {
			Bitmap bmp = BitmapFactory.decodeStream(photo);
			image.setImageBitmap(bmp);
		} else
			image.setImageResource(R.drawable.phonebook);
		setIsCarer(defineCarerAfter);
	}

	/**
	 * The contact's carer flag is written twice; the second write, defineCarerAfter, is the one
	 * that is kept.
	 */
	private void saveContact(String name, String number, String path, String rabbitID) {

		currentContact.setName(name);
		currentContact.setNumber(number);
		currentContact.setPicPath(path);
		currentContact.setContactID(contactID);
		currentContact.setCarer(defineCarerBefore);
		currentContact.setRabbitID(rabbitID);
		Log.i("picpath", changedPath + " " + currentContact.getPicPath());

		currentContact.setCarer(defineCarerAfter);

		// Both name and number must be non-empty to save. On success the pending picture keys are
		// reset ("pic" to empty, orientation to -1) so the next edit starts clean, and the screen
		// closes. On failure a warning is shown and the screen stays open.
		if (currentContact.getName().length() > 0 && currentContact.getNumber().length() > 0) {
			SimpleUtil.saveContact(getApplicationContext(), currentContact);
			if (currentContact.isCarer())
				createCustomToast(R.string.carer_added, Toast.LENGTH_LONG);
			else
				createCustomToast(R.string.contact_added, Toast.LENGTH_LONG);
			editor.putString("pic", "").commit();
			editor.putInt("picOrient", -1).commit();
			finish();
		} else {
			createCustomToast(R.string.contact_warning, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Toasts and finishes only when SimpleUtil reports that the contact was deleted; the toast
	 * text depends on the carer flag.
	 */
	private void deleteContact() {
		boolean deleted = SimpleUtil.deleteContact(getApplicationContext(), currentContact);
		if (deleted) {
			if (currentContact.isCarer())
				createCustomToast(R.string.carer_deleted, Toast.LENGTH_LONG);
			else
				createCustomToast(R.string.contact_deleted, Toast.LENGTH_LONG);
			finish();
		}
	}

	private void fillInputFields() {
		if (currentContact != null) {
			etName.setText(currentContact.getName());
			etNumber.setText(currentContact.getNumber());
			// Leaves the username field's layout text in place when no ID is stored.
			if (!currentContact.getRabbitID().equals(""))
				etRabbitUser.setText(currentContact.getRabbitID());
			if (!currentContact.getPicPath().equals("")) {
				// A stored picture path becomes changedPath, so saving without picking a new
				// picture keeps it.
				changedPath = currentContact.getPicPath();
				addPhotoToLayout(image, changedPath);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

			case ACTIVITY_RESULT_REQUEST_SET_DATA:
				// Result codes other than name, number or username, such as a cancel, leave the
				// fields unchanged.
				if (resultCode == RESULT_NAME) {
					Log.i("result", "NAME");
					etName.setText(data.getStringExtra("NAME"));

				} else if (resultCode == RESULT_NUMBER) {
					Log.i("result", "NUMBER");
					etNumber.setText(data.getStringExtra("NUMBER"));
				} else if (resultCode == RESULT_USERNAME) {
					Log.i("result", "USERNAME");
					etRabbitUser.setText(data.getStringExtra("USERNAME"));
				}

				break;

			case ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT:
				String name = "";
				ArrayList<String> numbers = new ArrayList<String>();

				if (resultCode == Activity.RESULT_OK) {

					// get URI of selected phone book record -> may be able to
					// open photograph as InputStream

					Uri contactData = data.getData();

					// Only the ID and display name are read; the ID is kept in contactID so
					// showPic and a later save can use the phonebook photo.
					Cursor cur = getContentResolver().query(contactData, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);

					if (cur != null && cur.moveToFirst()) {
						name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						contactID = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
						photo = SimpleUtil.openPhoto(contactID, getApplicationContext());

						/**
						 * get all numbers with display name = name
						 */

						// escape single quotes for the SQL literal
						String[] names = name.split("'", -1);
						// Doubles each single quote for the SQL literal below, e.g. "O'Neil"
						// splits into ["O","Neil"] and becomes "O''Neil". The -1 limit keeps
						// trailing empty parts, so "Ann'" still becomes "Ann''".
						String newName = names[0];
						for (int i = 1; i < names.length; i++) {
							newName += "''" + names[i];
						}

						// Matches phone rows by display name, so numbers of every phonebook record
						// sharing that exact name are collected, not just the picked one.
						Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, " DISPLAY_NAME = " + "'" + newName + "'", null, null);
						while (cursor.moveToNext()) {
							numbers.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
						}

						cursor.close();

					}
					if (cur != null)
						cur.close();

					// let user choose from numbers of selected contact
					if (numbers.size() > 1) {
						// With more than one number the user picks one in a dialog;
						// ItemClickListener then fills the contact, so nothing is set here.
						showMultipleNumbersDialog(name, numbers);
						break;
					} else if (name != null) {
						// With no numbers found the number stays empty, and saveContact will
						// refuse it until one is entered.
						String num = "";
						if (numbers.size() > 0)
							num = numbers.get(0);

						if (photo != null) {

							setCurrentContact(name, num, photo);
						} else
							setCurrentContact(name, num, null);

					}

				}
				break;
		}
	}

	/**
	 * Renders each phone number as white 30dip text; the row layout's root view must be a TextView
	 * because the view is cast directly.
	 */
	@SuppressWarnings("rawtypes")
	private static class CustomListAdapter extends ArrayAdapter {

		private Context context;
		private int id;
		private List list;

		@SuppressWarnings("unchecked")
		public CustomListAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.id = textViewResourceId;
			this.list = objects;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Reuses a recycled row when one is given and only inflates when there is none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(id, null);
			}
			TextView text = ((TextView) v);

			if (list.get(position) != null) {
				text.setTextColor(Color.WHITE);
				text.setText((String) list.get(position));
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			}
			return v;
		}

	}

	/**
	 * Holds the activity weakly so an open dialog does not keep a finished activity alive; a
	 * cleared reference makes the click do nothing.
	 */
	private static class ItemClickListener implements AdapterView.OnItemClickListener {

		private WeakReference<DefineContactActivity> activityRef;
		private String contactName;
		private ArrayList<String> contactNumbers;
		private Dialog dialog;

		public ItemClickListener(DefineContactActivity activity, Dialog dialog, String contactName, ArrayList<String> contactNumbers) {
			activityRef = new WeakReference<DefineContactActivity>(activity);
			this.dialog = dialog;
			this.contactNumbers = contactNumbers;
			this.contactName = contactName;
		}

		public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
			if (activityRef.get() != null) {
				// The number at the clicked position is used and the photo is null, so the image
				// resets to the phonebook drawable.
				activityRef.get().setCurrentContact(contactName, contactNumbers.get(index), null);
				dialog.dismiss();
			}
		}
	}

	private void showMultipleNumbersDialog(String name, ArrayList<String> numbers) {
		// Custom Dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.number_list);
		((TextView) dialog.findViewById(R.id.dialogTitle)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		dialog.setCancelable(true);
		ListView lv = (ListView) dialog.findViewById(R.id.list);
		// The adapter and the click listener share the same numbers list, so each list position
		// maps to the same index in both.
		lv.setAdapter(new CustomListAdapter(getApplicationContext(), R.layout.custom_list, numbers));
		lv.setOnItemClickListener(new ItemClickListener(this, dialog, name, numbers));
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.define_contact_root));
		// Runs again on every resume, so a picture path stored under "pic" while another screen
		// was in front appears here.
		showPic();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing on this screen.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches footer clicks by view ID: save, delete, call and back. It holds the activity
	 * weakly and ignores clicks once the activity is gone.
	 */
	private static class FooterClickListener implements OnClickListener {

		private WeakReference<DefineContactActivity> activityRef;

		public FooterClickListener(DefineContactActivity activity) {
			activityRef = new WeakReference<DefineContactActivity>(activity);
		}

		public void onClick(View v) {
			DefineContactActivity activity = activityRef.get();
			if (activity != null) {
				if (v.getId() == R.id.footer_btn_1) {
					// No new picture was chosen, so the save keeps the path loaded in onCreate.
					if (changedPath.equals(""))
						changedPath = originalPath;
					String rabbitId = activity.etRabbitUser.getText().toString();
					// The field's placeholder text counts as no username.
					if (rabbitId.equals(activity.getString(R.string.rabbit_enter_carer_username)))
						rabbitId = "";
					activity.saveContact(activity.etName.getText().toString(), activity.etNumber.getText().toString(), changedPath, rabbitId);
				} else if (v.getId() == R.id.footer_btn_2) {
					// Pending picture keys are cleared before deleting; the screen finishes even
					// when the delete fails, because deleteContact finishes only on success.
					activity.editor.putString("pic", "").commit();
					activity.editor.putInt("picOrient", -1).commit();
					activity.deleteContact();
					activity.finish();

				} else if (v.getId() == R.id.footer_btn_0) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + activity.etNumber.getText()));
					// Save the outgoing phone number so that the custom
					// caller can show this number
					String formattedNumber = PhoneNumberUtils.formatNumber(activity.etNumber.getText().toString());
					// Stored before the call starts so a custom call screen can read the number;
					// formatNumber only changes how the number is displayed.
					activity.sharedPrefsForPic.edit().putString(PREFS_CUSTOM_CALLER_OUTGOING_PHONE_NUM, formattedNumber).commit();
					activity.startActivity(intent);
				} else if (v.getId() == R.id.footer_btn_3) {
					// Back discards the pending picture so it does not appear on the next contact
					// opened.
					activity.editor.putString("pic", "").commit();
					activity.editor.putInt("picOrient", -1).commit();
					activity.finish();
				}
			}
		}
	}

	/**
	 * Routes clicks on the picture, name, number and username fields to their editors, and toggles
	 * the carer flag on the two carer buttons with the same rule.
	 */
	private static class CreateContactClickListener implements OnClickListener {
		private WeakReference<DefineContactActivity> activityRef;

		public CreateContactClickListener(DefineContactActivity activity) {
			activityRef = new WeakReference<DefineContactActivity>(activity);
		}

		public void onClick(View v) {
			DefineContactActivity activity = activityRef.get();
			if (activity != null) {
				if (v.getId() == R.id.selectIcon) {
					activity.startActivityForResult(new Intent(activity, SelectIconActivity.class), ICON_RESULT);
				} else if (v.getId() == R.id.editTextRabbitName) {
					activity.openEnterData(activity.etRabbitUser, R.string.carer_username);
				} else if (v.getId() == R.id.wc_et_name) {
					activity.openEnterData(activity.etName, R.string.name);
				} else if (v.getId() == R.id.wc_et_number) {
					activity.openEnterData(activity.etNumber, R.string.phone_num);
				} else if (v.getId() == R.id.btn_isCarer) {
					// Turning the flag off is always allowed. Turning it on is refused with a
					// toast when the carer count taken at onCreate is exactly 4. The button is
					// repainted in both cases so it matches defineCarerAfter.
					if (activity.defineCarerAfter)
						activity.defineCarerAfter = false;
					else if (activity.numOfCarers == 4)
						// 4 carers defined already, cant define more ->
						// info toast
						activity.createCustomToast(R.string.enough_carers, Toast.LENGTH_LONG);
					else
						activity.defineCarerAfter = true;
					activity.setIsCarer(activity.defineCarerAfter);
				} else if (v.getId() == R.id.check_isCarer) {
					// Same toggle rule as the text carer button, so both controls stay in step
					// through defineCarerAfter.
					if (activity.defineCarerAfter)
						activity.defineCarerAfter = false;
					else if (activity.numOfCarers == 4)
						// 4 carers defined already, cant define more ->
						// info toast
						activity.createCustomToast(R.string.enough_carers, Toast.LENGTH_LONG);
					else
						activity.defineCarerAfter = true;
					activity.setIsCarer(activity.defineCarerAfter);
				}
			}
		}
	}

}
