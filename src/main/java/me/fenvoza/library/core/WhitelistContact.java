package me.fenvoza.library.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A whitelisted contact with its number of remaining queries. Stored as toString()
 * ("name::number::queries") under package + "whitelistContact_" + index in the preferences
 * file package + ".Prefs.WhitelistContacts".
 */
public class WhitelistContact {

	private String name;
	private String number;
	private int queries;
	private Context context;

	public WhitelistContact(String name, String number, int queries, Context context) {
		this.name = name;
		this.number = number;
		this.queries = queries;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public int getQueries() {
		return queries;
	}

	/**
	 * Lowers the number of queries by one and saves it over the stored entry of this contact.
	 */
	public void subtractQuery() {
		String stored = toString();
		queries--;

		String pkg = context.getPackageName();
		SharedPreferences sp = context.getSharedPreferences(pkg + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE);
		String s = "null";
		int i = 0;
		while (!sp.getString(pkg + "whitelistContact_" + i, s).equals(s)) {
			if (sp.getString(pkg + "whitelistContact_" + i, s).equals(stored)) {
				sp.edit().putString(pkg + "whitelistContact_" + i, toString()).commit();
				break;
			}
			i++;
		}
	}

	@Override
	public String toString() {
		return name + "::" + number + "::" + queries;
	}
}
