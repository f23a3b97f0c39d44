/*
 * Resolves a phone number to a display name. It rebuilds a static contact list from two preference
 * stores, carers first and then saved contacts, and compares each stored number with the given one
 * through PhoneNumberUtils.compare. When nothing matches, it falls back to the system contacts
 * provider. isCarer scans the carer entries on their own and stops at the first match. Both public
 * methods replace the shared static list, and isCarer leaves it empty.
 */
package me.fenvoza.library.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CheckNumber {

	/**
	 * Shared by both public methods and replaced on every call, so it only holds what the latest
	 * checkNum call read.
	 */
	static List<Contact> contacts = null;

	public static String checkNum(SharedPreferences settings, SharedPreferences preferences, String number, Context context) {
		String cname = "null";
		contacts = new ArrayList<Contact>();

		int count = 0;
		// Carer keys are numbered from 0 upward, and the scan stops at the first missing index,
		// whose getString default is "null". With Carer_0 and Carer_2 stored, Carer_2 is never
		// read.
		String carer = settings.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + count, "null");
		while (!carer.equals("null")) {
			String[] parts = carer.split("::");
			// A carer entry must split on "::" into exactly three fields: name, then number, then
			// a third field ignored here. For example "Ann::0123::x" gives Contact("Ann","0123").
			if (parts.length == 3)
				if (!parts[0].equals("null") && !parts[1].equals("null"))
					contacts.add(new Contact(parts[0], parts[1]));
			carer = settings.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + (++count), "null");
		}
		int k = 0;
		String value;

		// Saved contacts use the same stop-at-the-first-gap rule, but need exactly two non-empty
		// "::" fields.
		while (!(value = preferences.getString(
                "me.fenvoza.simplephone.preferences.Contacts.Contact_" + k, "null")).equals("null")) {

			String[] valueBreak;
			valueBreak = value.split("::");

			if (valueBreak.length == 2)
				if (!valueBreak[0].equals("") && !valueBreak[1].equals(""))
					contacts.add(new Contact(valueBreak[0], valueBreak[1]));

			k++;
		}
		boolean same = false;
		// Carers are added first, so a number stored both as a carer and as a contact returns the
		// carer's name.
		for (int c = 0; c < contacts.size(); c++) {

			if (PhoneNumberUtils.compare(contacts.get(c).getNumber(), number))
				same = true;
			else
				same = false;

			if (same) {
				cname = contacts.get(c).getName();
				return cname;
			}
		}

		// Reached when no stored number matched, including when both stores are empty and the loop
		// never ran.
		if (same == false) {
			cname = checkContactList(context, number);
			return cname;

		}

		return cname;
	}

	public static boolean isCarer(SharedPreferences settings, String number) {
		boolean isCarer = false;
		contacts = new ArrayList<Contact>();

		int count = 0;
		String carer = settings.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + count, "null");
		while (!carer.equals("null")) {
			String[] parts = carer.split("::");
			if (parts.length == 3)
				if (!parts[0].equals("null") && !parts[1].equals("null")) {
					if (PhoneNumberUtils.compare(parts[1], number)) {
						isCarer = true;
						break;
					}
				}
			carer = settings.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + (++count), "null");
		}


		return isCarer;
	}

	/**
	 * Builds the reverse of s one character at a time, so "abc" gives "cba" and an empty string
	 * gives an empty string.
	 */
	static String stringBack(String s) {
		String st = "";
		for (int i = s.length() - 1; i >= 0; i--) {
			st += s.charAt(i);
		}
		return st;

	}

	/**
	 * Looks up the encoded number through the PhoneLookup filter URI. It returns the first row's
	 * display name upper-cased in the default locale, or the number unchanged when no row matches.
	 */
	public static String checkContactList(Context ctx, String number) {

		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME, };
		Cursor cur = ctx.getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);

		try {
			if (cur.moveToFirst()) {
				number = cur.getString(2).toUpperCase(Locale.getDefault());
				return number;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return number;

	}

}
