package si.torvenia.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.regex.Pattern;

public class Util {

	/**
	 * The name of the device account that is an e-mail address. With several such accounts the
	 * last one is returned; with none, null.
	 */
	public static String getAccountEmail(Context context) {
		String possibleEmail = null;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail = account.name;
			}
		}
		return possibleEmail;
	}
}
