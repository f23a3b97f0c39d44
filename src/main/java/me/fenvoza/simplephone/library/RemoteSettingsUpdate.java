/*
 * Handles one remote settings-change command per start: the intent extras carry the message, the
 * sender and a transport code. The sender must be a carer. The message is split into keyword and
 * value tokens, and each recognised pair is staged as an edit to the default preferences, to the
 * predefined-message store or to a list of new contacts. Only when every token parses and the
 * sender is a carer are all staged changes committed together. A success or error reply then goes
 * back to the sender over answerMethod. Mail-transport messages are only shown as a toast, and the
 * service stops itself after every command.
 */
package me.fenvoza.simplephone.library;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Process saving of an altered preferences
 */
public class RemoteSettingsUpdate extends Service {

	/**
	 * Transport used by sendConfirm and sendFailed for the reply. It must be set in onStartCommand
	 * before either is called. It starts as the incoming transport and is switched to MAIL when
	 * the sender contains "@".
	 */
	public MessageAPI.Transport answerMethod = null;
	/**
	 * Reset to false for each parsed command and set true when the sender contains "@".
	 */
	public boolean isMail;

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("RemoteSettingsUpdate", "service started");

		Bundle bund = intent.getExtras();
		if (bund != null) {
			String mess = bund.getString("message");
			String send = bund.getString("sender");
			// getInt returns 0 when the key is absent, so a missing transport code is treated as
			// SMS.
			int transInt = bund.getInt("transType");

			// SMS is kept as the default for any code other than 0, 1 or 2.
			MessageAPI.Transport trans = MessageAPI.Transport.SMS;
			switch (transInt) {
			case 0:
				trans = MessageAPI.Transport.SMS;
				break;
			case 1:
				trans = MessageAPI.Transport.MAIL;
				break;
			case 2:
				trans = MessageAPI.Transport.MSG;
				break;

			}

			if (send != null && mess != null) {
				Log.i("RemoteSettingsUpdate", "debug: message-" + mess
						+ "; sender-" + send);

				// MAIL messages never reach the parser. Those from the configured routing-key
				// sender are toasted with prefix "1:" and all others with "2s:". Both paths stop
				// the service without sending a reply.
				if (trans == MessageAPI.Transport.MAIL
						&& send.equalsIgnoreCase(getString(R.string.default_routing_key_rabbit))) {
					Toast.makeText(getApplicationContext(), "1:" + mess,
							Toast.LENGTH_LONG).show();
					stopSelf();
					return START_NOT_STICKY;
				}
				else if(trans == MessageAPI.Transport.MAIL)
				{
					Toast.makeText(getApplicationContext(), "2s:" + mess,
							Toast.LENGTH_LONG).show();
					stopSelf();
					return START_NOT_STICKY;
				}
				
				// Collects the outcome of all checks. Once it is false nothing is committed, and
				// sendFailed replies with the current errorMess.
				boolean canCommit = true;
				isMail = false;
				answerMethod = trans;
				String errorMess=getResources().getString(R.string.default_error);
				// Only SMS and MSG reach this point. A sender containing "@" is answered by mail
				// even though the command arrived over another transport.
				if (send.contains("@")) {
					isMail = true;
					answerMethod = MessageAPI.Transport.MAIL;
					Log.i("RemoteSettingsUpdate", "mail");
				}

				// check if sender isCarer: by number, or over MSG by the messaging id
				Contact msgSender = trans == MessageAPI.Transport.MSG ? SimpleUtil.getContactFromRabbitId(this, send) : null;
				// Over MSG, a sender id with no matching contact counts as not a carer. A
				// non-carer does not stop parsing. It only blocks the commit, and a later token
				// error replaces the no-carer message in errorMess.
				boolean senderIsCarer = trans == MessageAPI.Transport.MSG ? msgSender != null && msgSender.isCarer()
						: SimpleUtil.isCarer(this, send);
				if (!senderIsCarer) {
					canCommit = false;
					errorMess=getResources().getString(R.string.change_settings_sms_noCarer_error);
				}

				Log.i("RemoteSettingsUpdate", "sms");
				// Splits on runs of spaces after trimming, so "  A  1   B 0 " becomes
				// ["A","1","B","0"]. Tabs and newlines are not separators.
				String[] messSplitted = mess.trim().split(" +");

				SharedPreferences defaultSharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				

				// All changes are staged on editors and written only at the end, so one bad token
				// discards the valid pairs that came before it.
				SharedPreferences.Editor editor = defaultSharedPreferences.edit();
				SharedPreferences predefinedMessagesSharedPreferences = getSharedPreferences(
						"me.fenvoza.simplephone.preferences.PredefinedMessages",
						MODE_PRIVATE);
				SharedPreferences.Editor predefinedMessagesEditor = predefinedMessagesSharedPreferences
						.edit();

				// contacts and carers to store, added to the contacts database on commit
				ArrayList<Contact> newContacts = new ArrayList<Contact>();

				// trim any redundant spaces
				for (int i = 0; i < messSplitted.length; i++) {
					messSplitted[i] = messSplitted[i].trim();
				}

				// First slot index to search for the next predefined message. Staged puts are not
				// visible through getString before commit, so without this a second message in the
				// same command would find the same free slot and overwrite the first.
				int nextPredefSlot = 0;
				for (int i = 0; i < messSplitted.length; i++) {
					// Tokens starting with "@" are skipped without any check.
					if (!messSplitted[i].startsWith("@")) {
						
						// A keyword matches only when another token follows it, so a keyword in
						// the last position falls through to the final branch and is rejected.
						// After a match i is not advanced past the value. The next iteration sees
						// the bare "0" or "1", and the final branch accepts it silently.
						if (messSplitted[i].equals(getResources().getString(
								R.string.change_settings_sms_vibrate))
								&& i != messSplitted.length - 1) { // not to
																	// process
																	// incomplete
																	// arguments
							if (messSplitted[i + 1].equals("0")) {
								editor.putBoolean(
										getString(R.string.preference_key_settings_vibrate), false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putBoolean(getString(R.string.preference_key_settings_vibrate),
										true);
							} else {
								Log.e("RemoteSettingsUpdate",
										"error: wrong vibrate arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_vibrate_error);
								canCommit = false;
								// The break ends token processing at the first invalid value,
								// leaving errorMess set to this keyword's error.
								break;
							}
						} else if (messSplitted[i].equals(getResources()
								.getString(R.string.change_settings_sms_sound))
								&& i != messSplitted.length - 1) { // not to
																	// process
																	// incomplete
																	// arguments
							if (messSplitted[i + 1].equals("0")) {
								editor
										.putBoolean(
												getString(R.string.preference_key_settings_sound),
												false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor
										.putBoolean(
												getString(R.string.preference_key_settings_sound),
												true);
							} else {
								Log.e(
										"RemoteSettingsUpdate",
										"error: wrong sound arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_sound_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i]
								.equals(getResources()
										.getString(
												R.string.change_settings_sms_speakerphone))
								&& i != messSplitted.length - 1) { // not to
																	// process
																	// incomplete
																	// arguments
							if (messSplitted[i + 1].equals("0")) {
								editor.putBoolean(
										"speakerphone_on_off", false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putBoolean(
										"speakerphone_on_off", true);
							} else {
								Log
										.e(
												"RemoteSettingsUpdate",
												"error: wrong speakerphone arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_speakerphone_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i].equals(getResources()
								.getString(R.string.change_settings_sms_advanced))
								&& i != messSplitted.length - 1) {
							// The advanced keyword sets three preferences at once. A compose or
							// dialer keyword later in the same message overrides the toggle it
							// shares, because the later put wins on commit.
							if (messSplitted[i + 1].equals("0")) {
								editor.putString(
										"toggle_simple_advanced_version", "0");
								editor.putBoolean(
										"toggle_display_compose_manual_msg",
										false);
								editor.putBoolean(
										"toggle_display_enter_phone_number",
										false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putString(
										"toggle_simple_advanced_version", "1");
								editor.putBoolean(
										"toggle_display_compose_manual_msg",
										true);
								editor.putBoolean(
										"toggle_display_enter_phone_number",
										true);
							} else {
								Log
										.e(
												"RemoteSettingsUpdate",
												"error: wrong advanced arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_advanced_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i]
								.equals(getResources()
										.getString(
												R.string.change_settings_sms_password))
								&& i != messSplitted.length - 1) { // not to
																	// process
																	// incomplete
																	// arguments
							if (messSplitted[i + 1].equals("0")) {
								editor.putBoolean(
										"password_protection_on_off", false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putBoolean(
										"password_protection_on_off", true);
							} else {
								Log
										.e(
												"RemoteSettingsUpdate",
												"error: wrong password arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_password_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i]
								.equals(getResources()
										.getString(
												R.string.change_settings_sms_autostart))
								&& i != messSplitted.length - 1) {
							if (messSplitted[i + 1].equals("0")) {
								editor
										.putBoolean(
												"general_toggle_autostart",
												false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putBoolean(
												"general_toggle_autostart",
												true);
							} else {
								Log
										.e(
												"RemoteSettingsUpdate",
												"error: wrong autostart arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_autostart_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i].equals(getResources()
								.getString(R.string.change_settings_sms_sensors))
								&& i != messSplitted.length - 1) {
							if (messSplitted[i + 1].equals("0")) {
								editor.putBoolean("sensor_onoff", false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putBoolean("sensor_onoff", true);
							} else {
								Log.e("RemoteSettingsUpdate",
										"error: wrong sensor arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_sensors_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i].equals(getResources()
								.getString(R.string.change_settings_sms_compose))
								&& i != messSplitted.length - 1) {
							if (messSplitted[i + 1].equals("0")) {
								editor.putBoolean(
										"toggle_display_compose_manual_msg",
										false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putBoolean(
										"toggle_display_compose_manual_msg",
										true);
							} else {
								Log.e("RemoteSettingsUpdate",
										"error: wrong compose arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_compose_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i]
								.equals(getResources()
										.getString(
												R.string.change_settings_sms_autoreply))
								&& i != messSplitted.length - 1) {
							if (messSplitted[i + 1].equals("0")) {
								editor.putBoolean("sendreplysms_on_off",
										false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putBoolean("sendreplysms_on_off",
										true);
							} else {
								Log
										.e(
												"RemoteSettingsUpdate",
												"error: wrong autoreply arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_autoreply_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i]
								.equals(getResources()
										.getString(
												R.string.change_settings_sms_default))
								&& i != messSplitted.length - 1) {
							if (messSplitted[i + 1].equals("0")) {
								editor
										.putBoolean(
												"replace_caller_with_custom_activity",
												false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor
										.putBoolean(
												"replace_caller_with_custom_activity",
												true);
							} else {
								Log
										.e(
												"RemoteSettingsUpdate",
												"error: wrong default arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_default_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i].equals(getResources()
								.getString(R.string.change_settings_sms_dialer))
								&& i != messSplitted.length - 1) {
							if (messSplitted[i + 1].equals("0")) {
								editor.putBoolean(
										"toggle_display_enter_phone_number",
										false);
							} else if (messSplitted[i + 1].equals("1")) {
								editor.putBoolean(
										"toggle_display_enter_phone_number",
										true);
							} else {
								Log.e("RemoteSettingsUpdate",
										"error: wrong dialer arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_dialer_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i].equals(getResources()
								.getString(R.string.change_settings_sms_add_predef_msg))
								&& i != messSplitted.length - 1) {
							// The value must start with a quote. parsePredefMsg then joins tokens
							// up to the one that ends with a quote.
							if (messSplitted[i + 1].startsWith("\"")) {
								String[] newPredefMsgOut = parsePredefMsg(
										messSplitted, i + 1);
								if (newPredefMsgOut == null) { // an error
									// happened while
									// parsing
									// predefined message
									Log
											.e(
													"RemoteSettingsUpdate",
													"error: wrong predefmsg arguments");
									errorMess=getResources().getString(R.string.change_settings_sms_add_predef_msg_error);
									canCommit = false;
									break;
								}
								// i becomes the index of the closing-quote token, and the loop's
								// i++ continues after it. For tokens [K, "\"hi", "there\"", X], i
								// becomes 2 and processing resumes at X.
								i = Integer.parseInt(newPredefMsgOut[1]);
								String newPredefMsg = newPredefMsgOut[0];

								String nullMarker = "null";
								// Scans upward from nextPredefSlot until a key is absent, where
								// getString returns the marker. With slots 0 and 1 stored, the
								// first new message goes to slot 2 and nextPredefSlot becomes 3,
								// so a second message starts its search at 3.
								int j = nextPredefSlot;
								while (!predefinedMessagesSharedPreferences
										.getString(
												"me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_"
														+ j, nullMarker)
										.equals(nullMarker)) { // find next
									// free PredefinedMessage slot
									j++;
								}
								predefinedMessagesEditor
										.putString(
												"me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_"
														+ j, newPredefMsg);
								nextPredefSlot = j + 1;
							} else {
								Log.e("RemoteSettingsUpdate",
										"error: wrong predefmsg arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_add_predef_msg_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i]
								.equals(getResources()
										.getString(
												R.string.change_settings_sms_add_contact))
								&& i != messSplitted.length - 1
								&& i != messSplitted.length - 2) {
							// check phoneNumber
							if (PhoneNumberUtils
									.isGlobalPhoneNumber(messSplitted[i + 2])) {
								// The name and the number are each a single token, so names cannot
								// contain spaces. Only the number is validated, and i += 2 skips
								// both tokens.
								newContacts.add(new Contact(messSplitted[i + 1], messSplitted[i + 2]));
								i += 2;
							} else {

								Log.e("RemoteSettingsUpdate",
										"error: wrong add contact arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_add_contact_error);
								canCommit = false;
								break;
							}
						} else if (messSplitted[i]
								.equals(getResources()
										.getString(
												R.string.change_settings_sms_add_carer))
								&& i != messSplitted.length - 1
								&& i != messSplitted.length - 2) {
							// check phoneNumber
							if (PhoneNumberUtils
									.isGlobalPhoneNumber(messSplitted[i + 2])) {
								// Same syntax and validation as adding a contact, but the new
								// contact is flagged as a carer before it is queued.
								Contact carer = new Contact(messSplitted[i + 1], messSplitted[i + 2]);
								carer.setCarer(true); // added inactive
								newContacts.add(carer);
								i += 2;
							} else {

								Log.e("RemoteSettingsUpdate",
										"error: wrong add carer arguments");
								errorMess=getResources().getString(R.string.change_settings_sms_add_carer_error);
								canCommit = false;
								break;
							}
						} else if (!messSplitted[i].equals("0")
								&& !messSplitted[i].equals("1")) {
							// it's not 0 nor 1 -> reject
							Log.e("RemoteSettingsUpdate", "error: wrong arguments "
									+ messSplitted[i]);
							// Any other token except a bare "0" or "1" is rejected, and the
							// offending token is appended to the generic error text.
							errorMess=getResources().getString(R.string.change_settings_sms_error)+" "+messSplitted[i];
							canCommit = false;
							break;
						}

					}
				}
				Log.i("RemoteSettingsUpdate", "canCommit " + canCommit);
				if (canCommit) {
					// Commits run in order: default preferences, then predefined messages, then
					// one SimpleUtil.insertContact call per queued contact.
					editor.commit();
					predefinedMessagesEditor.commit();
					for (Contact c : newContacts) {
						SimpleUtil.insertContact(this, c);
					}

					// check top activity and send broadcast
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					// Only the top task is inspected. A broadcast is sent only when
					// ContactSelectionActivity is on top, and the two preference screens are left
					// untouched.
					List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
					if (!taskInfo.isEmpty()) {
					Log.d("RemoteSettingsUpdate", "CURRENT top Activity ::"
							+ taskInfo.get(0).topActivity.getClassName());

					if (taskInfo
							.get(0)
							.topActivity
							.getClassName()
							.equalsIgnoreCase(
									"me.fenvoza.simplephone.library.SetPreferences2")
							|| taskInfo
									.get(0)
									.topActivity
									.getClassName()
									.equalsIgnoreCase(
											"me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity")) {
						// leave it as it is
					} else if (taskInfo
							.get(0)
							.topActivity
							.getClassName()
							.equalsIgnoreCase(
									"me.fenvoza.simplephone.library.ContactSelectionActivity")) {
						Intent broadcastIntent = new Intent();

						broadcastIntent
								.setAction("me.fenvoza.simplephone.library.MESSAGE_PROCESSED_CARER");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendBroadcast(broadcastIntent);
					}
					}
					
					// The success reply is sent only after all commits.
					sendConfirm(send, mess);
				} else {
					sendFailed(send, mess, errorMess);
				}
			} else {
				Log.w("RemoteSettingsUpdate", "warning: sender or message is null");
			}
		} else {
			Log.w("RemoteSettingsUpdate", "warning: extra is null");
		}
		// Reached after a processed command and when the extras, sender or message are missing.
		// The missing-data cases log a warning and send no reply.
		stopSelf();
		return START_NOT_STICKY;

	}

	/**
	 * Returns {text, index of the last token used as a decimal string} or null. For ["\"hi\""] at
	 * pos 0 it returns {"hi","0"}. For ["\"a","b","c\""] it returns {"a b c","2"}, with the tokens
	 * joined by single spaces. It returns null when pos is out of range, when the token is empty
	 * or is exactly "\"\"", when the token lacks an opening quote, or when no later token ends
	 * with a quote.
	 */
	private String[] parsePredefMsg(String[] strings, int pos) {
		String[] res = new String[2];

		if (pos >= strings.length) { // out of range
			res = null;
		} else if (strings[pos] == null) { // empty value
			res = null;
		} else if (strings[pos].length() == 0 || strings[pos].equals("\"\"")) { // empty value
			res = null;
		} else if (!strings[pos].startsWith("\"")) { // first character is not \"
			res = null;
		} else if (strings[pos].length() > 1 && strings[pos].endsWith("\"")) { // predefined
			// message ending with "
			res[0] = strings[pos].substring(1, strings[pos].length() - 1);
			// The index is returned as a string, and the caller turns it back into an int with
			// Integer.parseInt.
			res[1] = "" + pos;
		} else { // predefined message not ending with "
			String output = "";
			output += strings[pos].substring(1);

			int i = pos + 1;
			if (i != strings.length) {
				while (true) {
					// The closing token contributes its text minus the trailing quote. A lone
					// opening quote token "\"" followed by "x\"" yields " x".
					if (strings[i].endsWith("\"")) {
						output += " "
								+ strings[i]
										.substring(0, strings[i].length() - 1);
						res[0] = output;
						res[1] = "" + i;
						break;
					} else {
						output += " " + strings[i];
						i++;
						if (i == strings.length) { // reached the end without
							// "
							return null;
						}
					}
				}
			} else {
				res = null;
			}
			if (output.length() == 0) { // empty value
				res = null;
			}
		}

		return res;
	}

	/**
	 * Sends the fixed success text to the sender over answerMethod, using a new MessageAPI bound
	 * to this service.
	 */
	private void sendConfirm(String receiver, String origMess) {
		new MessageAPI(this).send(getString(R.string.change_settings_sms_success), receiver, answerMethod);
	}

	/**
	 * Sends errMsg, the last error chosen during parsing, to the sender over answerMethod.
	 */
	private void sendFailed(String receiver, String origMess, String errMsg) {
		new MessageAPI(this).send(errMsg, receiver, answerMethod);
	}

	/**
	 * The service only supports starting, not binding.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		super.onDestroy();
		Log.i("RemoteSettingsUpdate", "service destroyed");
	}
}
