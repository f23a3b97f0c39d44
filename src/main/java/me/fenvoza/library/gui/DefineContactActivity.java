/*
 * Edits a single whitelist contact, whose name, number and query count are entered through a
 * separate EnterData screen or picked from the phone's contacts. The intent extra titleIndex picks
 * the mode: 1 and 3 add a new contact, while 2 loads the stored contact at contactIndex for
 * editing with delete enabled. Contacts are kept in a private preferences file as one string per
 * key ending in whitelistContact_ and the index. Saving or deleting writes straight to that file
 * before the screen finishes. Phonebook picks only fill the input fields; nothing is stored until
 * Save is pressed.
 */
package me.fenvoza.library.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.WhitelistContact;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class DefineContactActivity extends SimplePhoneActivity
{
	public static final int	ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT	= 45000;

	private Button			bSave;
	private Button			bDelete;
	private Button			bAddFromPhonebook;

	private EditText		etName;
	private EditText		etNumber;
	private EditText		etQueries;

	/**
	 * Values copied from the input fields on Save; quer keeps its previous value, 0 at first, when
	 * the query field is blank.
	 */
	private String			name											= "";
	private String			num												= "";
	private int				quer											= 0;

	private WhitelistContact	contact;
	private int				contactIndex;
	/**
	 * Mode taken from the titleIndex extra; it also decides at which index a saved contact is
	 * written.
	 */
	private int				dialogTitle;

	private SimpleFooter		footer;

	/**
	 * Request code for the EnterData screen; its result code (RESULT_QUER, RESULT_NAME or
	 * RESULT_NUMBER) tells which field the returned value belongs to.
	 */
	public static final int		ACTIVITY_RESULT_REQUEST_SET_DATA	= 1991;
	/**
	 * Extra key suffixes; the package name is put in front of each before use.
	 */
	public static final String	ENTERDATA_TEXT						= ".EnterData.text";
	public static final String	ENTERDATA_TYPE_OF_TEXT				= ".EnterData.typeoftext";

	public static final int		RESULT_QUER							= 5;
	public static final int		RESULT_NAME							= 6;
	public static final int		RESULT_NUMBER						= 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.define_contact_layout_gui);

		dialogTitle = getIntent().getIntExtra("titleIndex", 0);

		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_contact);

		footer = new SimpleFooter(this);
		bSave = footer.getButton(0);
		bSave.setText(R.string.save);
		bDelete = footer.getButton(1);
		bDelete.setText(R.string.delete);
		bAddFromPhonebook = footer.getButton(2);
		bAddFromPhonebook.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.phonebook, 0, 0);

		footer.setBackButtonToHome(false);

		etName = (EditText) findViewById(R.id.wc_et_name);
		etNumber = (EditText) findViewById(R.id.wc_et_number);
		etQueries = (EditText) findViewById(R.id.wc_et_queries);

		etName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openEnterData(etName, R.string.name);
			}
		});

		etNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openEnterData(etNumber, R.string.phone_num);
			}
		});

		etQueries.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openEnterData(etQueries, R.string.queries);
			}
		});

		// Add modes start with 5 queries and a hidden delete button, so the unset contactIndex
		// can't be used for a delete there.
		if (dialogTitle == 1 || dialogTitle == 3) {
			header.setText(R.string.add_new_contact);
			bDelete.setVisibility(View.INVISIBLE);
			etQueries.setText("5");
		} else if (dialogTitle == 2) {
			contactIndex = getIntent().getIntExtra("contactIndex", 0);
			contact = ManageCarersScreen.loadWhitelist(getApplicationContext()).get(contactIndex);
			header.setText(R.string.contact_details);
			bDelete.setVisibility(View.VISIBLE);
		}

		// contact is still null in the add modes, so this fills nothing there.
		fillInputFields(contact);

		bSave.setOnClickListener(clickListener);
		bDelete.setOnClickListener(clickListener);
		bAddFromPhonebook.setOnClickListener(clickListener);

	}

	/**
	 * One listener serves all three footer buttons, told apart by view id: button 0 saves, 1
	 * deletes and 2 opens the phonebook picker.
	 */
	View.OnClickListener	clickListener	= new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (v.getId() == R.id.footer_btn_0) {
												name = "" + etName.getText().toString();
												num = "" + etNumber.getText().toString();
												if (!etQueries.getText().toString().trim().equals(""))
													quer = Integer.parseInt(etQueries.getText()
															.toString());

												// With both name and number empty only a warning
												// appears, and the screen still finishes without
												// saving. A toast duration of 1 is
												// Toast.LENGTH_LONG.
												if (name.equals("") && num.equals("")) {
													createCustomToast(R.string.contact_warning, 1);
												} else {
													// Mode 1 writes at index 0, replacing any contact
													// stored there. Mode 3 appends at the current list
													// size, so with 3 stored contacts it writes index 3.
													// Mode 2 overwrites the edited contact's own index.
													if (dialogTitle == 1) {
														saveContact(
																new WhitelistContact(name, num, quer,
																		getApplicationContext()), 0);
													} else if (dialogTitle == 3) {
														saveContact(
																new WhitelistContact(name, num, quer,
																		getApplicationContext()),
																ManageCarersScreen.loadWhitelist(
																		getApplicationContext())
																		.size());
													} else if (dialogTitle == 2) {
														saveContact(
																new WhitelistContact(name, num, quer,
																		getApplicationContext()),
																contactIndex);
													}
													createCustomToast(R.string.contact_saved, 1);
												}
												finish();
											} else if (v.getId() == R.id.footer_btn_1) {
												deleteContact(contactIndex);
												createCustomToast(R.string.contact_deleted, 1);
												finish();
											} else if (v.getId() == R.id.footer_btn_2) {
												Intent intent = new Intent(Intent.ACTION_PICK,
														ContactsContract.Contacts.CONTENT_URI);
												startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT);
											}
										}
									};

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.define_contact_root));
	}

	private void openEnterData(EditText et, int stringid) {
		// Opens the EnterData screen through an action string built from the package name, passing
		// the field's label and its current text; the result comes back in onActivityResult.
		final Intent intent = new Intent(getApplicationContext().getPackageName() + ".EnterData");
		intent.putExtra(
				getApplicationContext().getPackageName() + ENTERDATA_TYPE_OF_TEXT,
				getString(stringid));
		intent.putExtra(
				getApplicationContext().getPackageName() + ENTERDATA_TEXT,
				et.getText().toString());
		startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_SET_DATA);
	}

	private void saveContact(WhitelistContact newContact, int index) {
		SharedPreferences.Editor editor = getSharedPreferences(
				getApplicationContext().getPackageName() + ".Prefs.WhitelistContacts",
				Context.MODE_PRIVATE).edit();
		// commit writes synchronously, so the entry is stored before the caller shows its toast
		// and finishes.
		editor.putString(
				getApplicationContext().getPackageName() + "whitelistContact_" + index,
				newContact.toString()).commit();
	}

	private void deleteContact(int index) {
		ArrayList<WhitelistContact> list = ManageCarersScreen
				.loadWhitelist(getApplicationContext());
		list.remove(index);

		SharedPreferences.Editor editor = getSharedPreferences(
				getApplicationContext().getPackageName() + ".Prefs.WhitelistContacts",
				Context.MODE_PRIVATE).edit();
		// Clearing the file and rewriting entries 0 to size-1 keeps the indexes contiguous, which
		// appending at size() relies on. For example, deleting index 1 of three moves the old
		// entry 2 to key 1 and leaves no key 2.
		editor.clear();
		for (int i = 0; i < list.size(); i++) {
			editor.putString(
					getApplicationContext().getPackageName() + "whitelistContact_" + i,
					list.get(i).toString());
		}
		editor.commit();
	}

	private void fillInputFields(WhitelistContact c) {
		if (c != null) {
			contact = c;

			// The name is shown upper-cased in the default locale, so a later Save stores the
			// upper-case form.
			etName.setText(contact.getName().toUpperCase(Locale.getDefault()));
			etNumber.setText(contact.getNumber());
			etQueries.setText(String.valueOf(contact.getQueries()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Cursor cursor;
		String name;
		ArrayList<String> numbers;

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case ACTIVITY_RESULT_REQUEST_SET_DATA:
				// The result code, not the extra names, decides which field is filled; any other
				// code leaves the fields unchanged.
				if (resultCode == RESULT_QUER) {
					Log.i("result", "QUER");
					etQueries.setText(data.getIntExtra("QUER", 0) + "");
				} else if (resultCode == RESULT_NAME) {
					Log.i("result", "NAME");
					etName.setText(data.getStringExtra("NAME"));
				} else if (resultCode == RESULT_NUMBER) {
					Log.i("result", "NUMBER");
					etNumber.setText(data.getStringExtra("NUMBER"));
				}
				break;
			case ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT:
				name = "";
				numbers = new ArrayList<String>();
				String[] names;
				if (resultCode == Activity.RESULT_OK) {
					Uri contactData = data.getData();
					cursor = getContentResolver().query(contactData,
							new String[] { Contacts.DISPLAY_NAME }, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
						// quotes are doubled so the name is safe inside the SQL string literal
						names = name.split("'", -1);
						// For example, O'Brien splits into O and Brien and is rejoined as
						// O''Brien. The -1 limit keeps empty trailing pieces, so a trailing quote
						// is doubled too.
						String newName = names[0];
						for (int j = 1; j < names.length; j++)
							newName += "''" + names[j];
						// Numbers are looked up by display name, so the numbers of every contact
						// with exactly that name are collected.
						Cursor phoneCursor = getContentResolver().query(
								Phone.CONTENT_URI,
								new String[] { Phone.NUMBER },
								" DISPLAY_NAME = '" + newName + "'", null, null);

						while (phoneCursor.moveToNext())
							numbers.add(phoneCursor.getString(phoneCursor
									.getColumnIndex(Phone.NUMBER)));
						phoneCursor.close();
					}

					if (cursor != null)
						cursor.close();

					// Several numbers open a choice dialog, a single number fills the fields
					// directly with 5 queries, and no number leaves the fields as they were.
					if (numbers.size() > 1) {
						showMultipleNumbersDialog(name, numbers);
					} else if (numbers.size() == 1)
						fillInputFields(new WhitelistContact(name, numbers.get(0), 5,
								getApplicationContext()));

				}

			default:
				break;
		}
	}

	private void showMultipleNumbersDialog(String name, ArrayList<String> numbers) {
		// Final copies let the dialog's click listener use the name and numbers; the index of the
		// tapped item matches the order of the numbers list.
		final String finalName = name;
		final ArrayList<String> finalNumbers = numbers;

		CharSequence[] items = new CharSequence[numbers.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = numbers.get(i);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_num);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				fillInputFields(new WhitelistContact(finalName, finalNumbers.get(item), 5,
						getApplicationContext()));
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
