/*
 * Static helpers for a phone launcher app: theme button drawables, checks on running services,
 * installed packages, network and the default home screen, launcher button slots kept in shared
 * preferences, and a contacts table in an SQLite file under external storage. Most contact methods
 * first apply the same gate: if the battery reports USB charging, they probe file access with
 * checkFileAccess, otherwise they go ahead. Each database call opens the file, runs its statements
 * and closes it again, so no connection is shared. checkContactsDatabase creates the table and
 * migrates the preference-based contacts from getOldContactList, so it has to run before the other
 * contact reads. Launcher buttons and predefined messages are stored under keys numbered from 0,
 * and their loaders stop at the first missing number, so the numbering must stay contiguous.
 */
package me.fenvoza.simplephone.generic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.LongClickHelp;
import me.fenvoza.library.gui.SetTheme;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Holder of static helpers only; the private constructor below keeps it from being instantiated.
 */
@TargetApi(11)
public class SimpleUtil {
	public static final int TEXTSIZE_SMALL = 22;
	public static final int TEXTSIZE_MEDIUM = 30;
	public static final int TEXTSIZE_BIG = 52;
	/**
	 * Folder name appended to the external storage root; Contacts.sqlite and the temporary probe
	 * database are created inside it.
	 */
	public static final String ApplicationHomeDir = "SimplePhone";

	private SimpleUtil() {

	}

	/**
	 * Maps 0, 1, 2 and 3 to the green, yellow, blue and red button attributes of the current
	 * theme; any other index, negative ones included, falls back to the placeholder attribute. For
	 * example, index 2 resolves R.attr.btnblue through c.getTheme().
	 */
	public static int getDrawableFromIndex(int index, Context c) {
		return index==0?SetTheme.getAttributeID(c.getTheme(), R.attr.btngreen)
				:(index==1?SetTheme.getAttributeID(c.getTheme(), R.attr.btnyellow)
				:(index==2?SetTheme.getAttributeID(c.getTheme(), R.attr.btnblue)
				:(index==3?SetTheme.getAttributeID(c.getTheme(), R.attr.btnred)
				:SetTheme.getAttributeID(c.getTheme(), R.attr.btnplaceholder))));
	}

	/**
	 * Passing Integer.MAX_VALUE lifts the cap on how many running services are returned. The loop
	 * compares each fully qualified service class name and does not stop early, so the result is
	 * true if any entry matches. serviceName must not be null, because equals is called on it.
	 */
	public static boolean isServiceRunning(Context c, String serviceName) {
		boolean returned = false;
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceName.equals(service.service.getClassName())) {
				returned = true;
			}
		}
		return returned;
	}

	/**
	 * A null package name yields true without asking the package manager. Otherwise the result is
	 * true only when getPackageInfo succeeds; for a name that is not installed,
	 * NameNotFoundException is caught and false is returned.
	 */
	public static boolean isInstalled(Context c, String packageName) {
		boolean returned = true;
		if (packageName!=null) {
			PackageManager packageManager = c.getPackageManager();
			returned = false;
			try {
				packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				returned = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return returned;
	}
	
	/**
	 * True whenever the system reports an active network entry at all; isConnected on that entry
	 * is not checked, so a network that is still connecting also counts.
	 */
	public static boolean isNetworkConnected(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni!=null);
	}

	/**
	 * Builds a MAIN plus HOME intent filter and asks the package manager which activities the user
	 * has chosen as preferred for it. The result is true only if one of them belongs to this app's
	 * package; when no preferred home screen has been chosen the list stays empty and the method
	 * returns false.
	 */
	public static boolean isOurLauncherDefault(Context c) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		filters.add(filter);
		final String myPackageName = c.getPackageName();
		List<ComponentName> activities = new ArrayList<ComponentName>();
		final PackageManager packageManager = c.getPackageManager();
		packageManager.getPreferredActivities(filters, activities, null);

		for (ComponentName activity : activities) {
			if (myPackageName.equals(activity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns each <app> element of R.xml.applications (tag name matched case-insensitively) into a
	 * LauncherAppData. The title, help and launcher_image attributes are resource names resolved
	 * with getIdentifier, so a name that does not exist gives ID 0. The title string is always
	 * empty here. Any parse failure is logged and the entries read up to that point are returned;
	 * the parser is closed in the finally block either way.
	 */
	public static ArrayList<LauncherAppData> getApps(Context c) {
		ArrayList<LauncherAppData> returnedList = new ArrayList<LauncherAppData>();
		XmlResourceParser xrp = c.getResources().getXml(R.xml.applications);
		try {
			// The first next() moves the parser off START_DOCUMENT, so the loop starts on the
			// first real event.
			xrp.next();
			int eventType = xrp.getEventType();
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				if (eventType==XmlPullParser.START_TAG) {
					if (xrp.getName().equalsIgnoreCase("app")) {
						String title = xrp.getAttributeValue(null, "title");
						int titleId = c.getResources().getIdentifier(title, "string", c.getPackageName());
						int resourceId = 0;
						String launcherImage = xrp.getAttributeValue(null, "launcher_image");
						resourceId = c.getResources().getIdentifier(launcherImage, "drawable", c.getPackageName());
						String help = xrp.getAttributeValue(null, "help");
						int helpId = c.getResources().getIdentifier(help, "string", c.getPackageName());
						String intentAction = xrp.getAttributeValue(null, "intent_action");
						String packageName = xrp.getAttributeValue(null, "package");
						returnedList.add(new LauncherAppData(titleId, "", resourceId, helpId, intentAction, packageName));
					}
				}
				eventType = xrp.next();
			}
		} catch (Exception e) {
			Log.e("SimplePhone","getApps() failed! " + e.getMessage());
			e.printStackTrace();
		} finally {
			xrp.close();
		}
		return returnedList;
	}

	/**
	 * Rewrites the whole LauncherSetApps preference file from the given list. The index only
	 * advances for kept entries, so skipping Launcher2.call and Launcher2.add_app leaves no gaps
	 * for loadLauncherAppList. For example, [call, text, add_app, locate] is saved as text at 0
	 * and locate at 1. Every entry needs a non-null intentAction, since equals is called on it.
	 * Returns the result of commit.
	 */
	public static boolean saveLauncherAppList(Context c, ArrayList<LauncherAppData> list) {
		SharedPreferences sp = c.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
		int index = 0;
		// The putDefaults flag lives in this same file, so it is read before clear() and written
		// back afterwards; otherwise the next putDefaultApps call would overwrite the saved
		// buttons with defaults.
		boolean putDefaults = sp.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", false);
		SharedPreferences.Editor e = sp.edit();
		e.clear();

		for (LauncherAppData lad : list) {
			if (!lad.intentAction.equals("Launcher2.call") && !lad.intentAction.equals("Launcher2.add_app")) {
				e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + index, lad.btnTitle);
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitleStr_" + index, lad.titleString);
				if (lad.drawableResId!=0) {
					// Stores the fully qualified resource name rather than the integer ID;
					// loadLauncherAppList turns it back into an ID with getIdentifier. The string
					// "0" marks an entry that has no drawable.
					e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + index, c.getResources().getResourceName(lad.drawableResId));
				} else {
					e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + index, "0");
				}
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + index, lad.intentAction);
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + index, lad.packageName);
				e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + index, lad.btnHelp);
				Log.e("SimplePhone", "SAVING title: " + lad.btnTitle + " titleStr: " + lad.titleString + ", action: " + lad.intentAction + ", resId: " + lad.drawableResId);
				index++;
			}
		}
		e.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", putDefaults);
		return e.commit();
	}


	/**
	 * Seeds three default buttons only while the putDefaults flag is false: text at slot 0, locate
	 * at slot 1, and at slot 2 either music (when toggle_application_mode is 1) or SOS (for any
	 * other value, including the missing-key default of -1). Setting the flag at the end makes
	 * every later call do nothing. No BtnTitleStr key is written, so loadLauncherAppList reads an
	 * empty title string for these slots.
	 */
	public static void putDefaultApps(Context c) {
		SharedPreferences sp = c.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		boolean putDefaults = sp.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", false);
		Log.e("SimplePhone", "putDefaults: " + putDefaults);
		if (!putDefaults) {
			// Wipes every existing slot first, so entries at index 3 or above from an earlier list
			// cannot survive next to the defaults. The same editor is then reused, and its later
			// puts are saved by the commit at the end.
			e.clear().commit();

			e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 0, R.string.text);
			// Only the entry name is stored here (getResourceEntryName), unlike the full name used
			// by saveLauncherAppList; getIdentifier in the loader resolves it against the drawable
			// type and this package.
			e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 0, c.getResources().getResourceEntryName(R.drawable.sms_launcher));
			e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 0, R.string.btn_help_sms);
			e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 0, "Launcher2.text");
			e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 0, c.getPackageName());

			e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 1, R.string.locate);
			e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 1, c.getResources().getResourceEntryName(R.drawable.locate_launcher));
			e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 1, R.string.btn_help_locate);
			e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 1, "Launcher2.locate");
			e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 1, c.getPackageName());

			final SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
			int simplePhoneModeNr = shprefs.getInt("toggle_application_mode", -1);

			if (simplePhoneModeNr!=1) {
				e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 2, R.string.sos);
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 2, c.getResources().getResourceEntryName(R.drawable.sos_launcher));
				e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 2, R.string.btn_help_sos);
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 2, "Launcher2.sos");
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 2, c.getPackageName());
			} else {
				e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 2, R.string.music);
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 2, c.getResources().getResourceEntryName(R.drawable.play_launcher));
				e.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 2, R.string.btn_help_music);
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 2, "Launcher2.music");
				e.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 2, c.getPackageName());
			}

			e.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", true);
			e.commit();
		}
		Log.d("SimplePhone", "putDefaults: " + putDefaults);
	}

	/**
	 * Walks indices 0, 1, 2 and so on until no IntentAction key exists for an index, then returns
	 * the buttons in slot order. The drawable name stored by either saver is resolved back to an
	 * ID, which is 0 when the name no longer matches a resource.
	 */
	public static ArrayList<LauncherAppData> loadLauncherAppList(Context c) {
		SharedPreferences sp = c.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
		ArrayList<LauncherAppData> apps = new ArrayList<LauncherAppData>();
		int index = 0;
		while (sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + index, null)!=null) {
			String title = c.getResources().getString(R.string.save);
			String action = sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + index, null);
			int titleResId = sp.getInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + index, 0);
			// For the text button the stored title ID is ignored and R.string.text is always used.
			if (action.equals("Launcher2.text")) titleResId = R.string.text;
			String titleStr = sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitleStr_" + index, "");
			String tmp = sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + index, null);
			int drawableResId = c.getResources().getIdentifier(tmp, "drawable", c.getPackageName());
			int helpResId = sp.getInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + index, 0);
			String packageName = sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + index, null);
			// A slot that has no package name is left out, but the index still advances, so later
			// slots are still loaded.
			if (title!=null&&action!=null&&packageName!=null) {
				apps.add(new LauncherAppData(titleResId, titleStr, drawableResId, helpResId, action, packageName));
			}
			index++;
		}
		for (LauncherAppData app : apps) {
			Log.d("SimplePhone", "LOADING title: " + app.btnTitle + " titleStr:" + app.titleString + ", action: " + app.intentAction + ", resId: " + app.drawableResId);
		}
		return apps;
	}

	// Check if the phone is connected via USB to the computer
	// returns true if phone is plugged in via USB
	// returns false if not
	public static boolean checkUSBconnected(Context c) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast just returns
		// the last battery intent without registering anything.
		Intent batteryStatus = c.registerReceiver(null, ifilter);
		// Extract charging status from batteryStatus
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A missing status or plug extra defaults to -1, which matches none of the constants, so
		// the method then reports false.
		boolean isCharging = status==BatteryManager.BATTERY_STATUS_CHARGING
				|| status==BatteryManager.BATTERY_STATUS_FULL;
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug==BatteryManager.BATTERY_PLUGGED_USB;
		// Return USB status, note that the phone still needs to be charging
		return usbCharge&&isCharging;
	}

	// Check if the application can access files on external storage
	// returns true if can access
	// returns false if not
	public static boolean checkFileAccess(Context c) {
		boolean access = false;
		// Access is probed by creating the folder if needed, then opening and deleting a throwaway
		// Contacts_temp.sqlite. The result of mkdir is not checked; if the folder cannot be made,
		// opening the database throws, and the catch block shows a toast and returns false.
		try {
			File dir = new File(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir);
			if(!dir.exists()){
				dir.mkdir();	
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts_temp.sqlite",  null);
			db.close();
			File dbFile = new File(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts_temp.sqlite");
			dbFile.delete();
			access = true;
		} catch (Exception e) {
			Toast.makeText(c, c.getResources().getString(R.string.db_error_file_system_locked), Toast.LENGTH_LONG).show();
			access = false;
		}
		return access;
	}

	// Creates the contacts database if missing and fills it from the old preference-based list;
	// returns true if the contacts were migrated
	public static boolean checkContactsDatabase(Context c) {
		boolean updateReq = false;
		boolean cansave = false;
		// The contacts database is only probed when the battery reports USB charging; otherwise
		// storage is assumed to be reachable and nothing is tested.
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				cansave = true;
			}
		} else {
			cansave = true;
		}
		if (cansave){
			File dir = new File(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir);
			if(!dir.exists()){
				dir.mkdir();	
			}
			File dbFile = new File(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite");
			// Migration runs only when Contacts.sqlite does not exist yet, and only that case
			// returns true. An existing file just gets the table ensured with CREATE TABLE IF NOT
			// EXISTS.
			if(!dbFile.exists()){
				updateReq = true;
				Toast.makeText(c, "Updating contacts", Toast.LENGTH_LONG).show();
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
				db.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, contactID INTEGER, contactName TEXT, contactNumber TEXT, isCarer INTEGER, isActive INTEGER, picPath TEXT, rabbitID TEXT);");
				// Carers come first, then other contacts. The insert leaves out rabbitID, so
				// migrated rows have it set to NULL.
				ArrayList<Contact> contacts = getOldContactList(c,true,true);
				for (int i=0;i<contacts.size();i++){
					db.execSQL("INSERT INTO contacts (contactID, contactName, contactNumber, isCarer, isActive, picPath) VALUES (?,?,?,?,?,?)",
							new Object[]{contacts.get(i).getContactID(), contacts.get(i).getName(), String.valueOf(contacts.get(i).getNumber()), (contacts.get(i).isCarer()?1:0), (contacts.get(i).isActive()?1:0), contacts.get(i).getPicPath()});
				}
				db.close();
			} else {
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
				db.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, contactID INTEGER, contactName TEXT, contactNumber TEXT, isCarer INTEGER, isActive INTEGER, picPath TEXT, rabbitID TEXT);");
				db.close();
			} 
		} 
		return updateReq;
	}

	/**
	 * Empties the table but keeps the file and the schema. There is no USB gate here, and the
	 * table must already exist, since DELETE on a missing table makes SQLite throw.
	 */
	public static void deleteContactsDatabase() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
		db.execSQL("DELETE FROM contacts");
		db.close();
	}

	/**
	 * Returns null when the gate fails or no row has this primary key. The int id is concatenated
	 * straight into the SQL.
	 */
	public static Contact getContact(Context c, int id) {
		Contact contact = null;
		// return null if cannot access the database file
		boolean canGet = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				canGet = true;
			} 
		} else {
			canGet = true;
		}
		if (canGet){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			Cursor cursor = db.rawQuery("SELECT * FROM contacts WHERE id="+id,null);
			if (cursor.moveToFirst()){
				long cid = cursor.getLong(cursor.getColumnIndex("contactID"));
				String name = cursor.getString(cursor.getColumnIndex("contactName"));
				String num = cursor.getString(cursor.getColumnIndex("contactNumber"));
				String pic = cursor.getString(cursor.getColumnIndex("picPath"));
				String rid = cursor.getString(cursor.getColumnIndex("rabbitID"));
				boolean isCarer;
				// Only a stored 1 counts as true; 0, NULL or any other number gives false. The
				// same rule is used for isActive and in every other reader below.
				if (cursor.getShort(cursor.getColumnIndex("isCarer"))==1){
					isCarer = true;
				} else {
					isCarer = false;
				}
				boolean isActive;
				if (cursor.getShort(cursor.getColumnIndex("isActive"))==1){
					isActive = true;
				} else {
					isActive = false;
				}
				Log.d("Contact name", name + "  " + num);
				contact = new Contact(id, cid, name, num, isCarer, isActive, pic,rid);
			}
			cursor.close();
			db.close();
		}
		return contact;
	}
	
	/**
	 * Matches rows by exact name and number. String.valueOf turns a null argument into the text
	 * "null", so a null only matches rows that store that literal. The returned Contact carries
	 * the caller's name and number, and the first row wins when there are duplicates.
	 */
	public static Contact getContact(Context c, String number, String name) {
		Contact contact = null;
		// return null if cannot access the database file
		boolean canGet = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				canGet = true;
			} 
		} else {
			canGet = true;
		}
		if (canGet){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			Cursor cursor = db.rawQuery("SELECT * FROM contacts WHERE contactName=? AND contactNumber=?",new String[]{String.valueOf(name), String.valueOf(number)});
			if (cursor.moveToFirst()){
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				long cid = cursor.getLong(cursor.getColumnIndex("contactID"));
				String pic = cursor.getString(cursor.getColumnIndex("picPath"));
				String rid = cursor.getString(cursor.getColumnIndex("rabbitID"));
				boolean isCarer;
				if (cursor.getShort(cursor.getColumnIndex("isCarer"))==1){
					isCarer = true;
				} else {
					isCarer = false;
				}
				boolean isActive;
				if (cursor.getShort(cursor.getColumnIndex("isActive"))==1){
					isActive = true;
				} else {
					isActive = false;
				}
				contact = new Contact(id, cid, name, number, isCarer, isActive, pic,rid);
			}
			cursor.close();
			db.close();
		}
		return contact;
	}

	/**
	 * Looks up the first row with this rabbitID. saveContact stores String.valueOf of the ID, so a
	 * contact saved with a null rabbitID holds "null" and is found by passing either null or
	 * "null" here, while migrated or inserted rows hold NULL and never match.
	 */
	public static Contact getContactFromRabbitId(Context c, String rabbitId) {
		Contact contact = null;
		// return null if cannot access the database file
		boolean canGet = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				canGet = true;
			} 
		} else {
			canGet = true;
		}
		if (canGet){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			Cursor cursor = db.rawQuery("SELECT * FROM contacts WHERE rabbitID=?",new String[]{String.valueOf(rabbitId)});
			if (cursor.moveToFirst()){
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("contactName"));
				String number = cursor.getString(cursor.getColumnIndex("contactNumber"));
				long cid = cursor.getLong(cursor.getColumnIndex("contactID"));
				String pic = cursor.getString(cursor.getColumnIndex("picPath"));
				String rid = cursor.getString(cursor.getColumnIndex("rabbitID"));
				boolean isCarer;
				if (cursor.getShort(cursor.getColumnIndex("isCarer"))==1){
					isCarer = true;
				} else {
					isCarer = false;
				}
				boolean isActive;
				if (cursor.getShort(cursor.getColumnIndex("isActive"))==1){
					isActive = true;
				} else {
					isActive = false;
				}
				contact = new Contact(id, cid, name, number, isCarer, isActive, pic,rid);
			}
			cursor.close();
			db.close();
		}
		return contact;
	}
	
	/**
	 * Counts rows whose contactID column equals the given value and reports true for a count of
	 * one or more. Returns false when the gate fails.
	 */
	public static boolean contactExists(Context c, long contactID){
		int num = 0;
		boolean exists = false;
		// return false if cannot access the database file
		boolean canGet = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				canGet = true;
			} 
		} else {
			canGet = true;
		}
		if (canGet){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			Cursor cursor = db.rawQuery("SELECT COUNT(id) as num FROM contacts WHERE contactID="+contactID,null);
			if (cursor.moveToFirst()){
				num = cursor.getInt(cursor.getColumnIndex("num"));
				if (num>0){
					exists = true;
				}
			}
			cursor.close();
			db.close();
		}
		return exists;
	}

	/**
	 * The count follows the same carer filter as getContactList; the ORDER BY clauses have no
	 * effect on a single COUNT row. Returns 0 when the gate fails.
	 */
	public static int numOfContacts(Context c, boolean includeCarers, boolean includeOtherContacts) {
		int num = 0;
		// return 0 if cannot access the database file
		boolean canGet = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				canGet = true;
			}
		} else {
			canGet = true;
		}
		if (canGet){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			String q = "";
			if (includeCarers && includeOtherContacts){
				q = "SELECT COUNT(id) as num FROM contacts ORDER BY isCarer DESC, contactName ASC";
			} else if (includeCarers){
				q = "SELECT COUNT(id) as num FROM contacts WHERE isCarer = 1 ORDER BY contactName ASC";
			} else if (includeOtherContacts){
				q = "SELECT COUNT(id) as num FROM contacts WHERE isCarer = 0 ORDER BY contactName ASC";
			}
			Cursor cursor = db.rawQuery(q,null);
			if (cursor.moveToFirst()){
				num = cursor.getInt(cursor.getColumnIndex("num"));
			}
			cursor.close();
			db.close();
		}
		return num;
	}
	
	/**
	 * This overload always applies the USB gate.
	 */
	public static ArrayList<Contact> getContactList(Context c, boolean includeCarers, boolean includeOtherContacts) {
		return getContactList(c,includeCarers, includeOtherContacts, true);
	}

    /**
     * When checkUsbConn is false the battery probe and access test are skipped entirely and the
     * database is opened directly; getContact(c, number, false) relies on this. Carers are listed
     * before other contacts (isCarer DESC), and each group is sorted by name.
     */
    public static ArrayList<Contact> getContactList(Context c, boolean includeCarers, boolean includeOtherContacts, boolean checkUsbConn) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// return empty list if cannot access the database file
		boolean canGet = false;
		if (checkUsbConn){
			if (checkUSBconnected(c)){
				if (checkFileAccess(c)){
					canGet = true;
				} 
			} else {
				canGet = true;
			}
		} else {
			canGet = true;
		}
		if (canGet){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			String q = "";
			if (includeCarers && includeOtherContacts){
				q = "SELECT * FROM contacts ORDER BY isCarer DESC, contactName ASC";
			} else if (includeCarers){
				q = "SELECT * FROM contacts WHERE isCarer = 1 ORDER BY contactName ASC";
			} else if (includeOtherContacts){
				q = "SELECT * FROM contacts WHERE isCarer = 0 ORDER BY contactName ASC";
			}
			Cursor cursor = db.rawQuery(q,null);
			// moveToFirst returns false on an empty result, so the list stays empty; otherwise
			// rows are read until the cursor moves past the last one.
			if (cursor.moveToFirst()){
				while (!cursor.isAfterLast()){
					int id = cursor.getInt(cursor.getColumnIndex("id"));
					long cid = cursor.getLong(cursor.getColumnIndex("contactID"));
					String name = cursor.getString(cursor.getColumnIndex("contactName"));
					String num = cursor.getString(cursor.getColumnIndex("contactNumber"));
					String pic = cursor.getString(cursor.getColumnIndex("picPath"));
					String rid = cursor.getString(cursor.getColumnIndex("rabbitID"));
					boolean isCarer;
					if (cursor.getShort(cursor.getColumnIndex("isCarer"))==1){
						isCarer = true;
					} else {
						isCarer = false;
					}
					boolean isActive;
					if (cursor.getShort(cursor.getColumnIndex("isActive"))==1){
						isActive = true;
					} else {
						isActive = false;
					}
					Log.d("Contact name", name + "  " + num);
					Contact con = new Contact(id, cid, name, num, isCarer, isActive, pic,rid);
					contacts.add(con);
					cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
		}
		return contacts;
	}
	
	/**
	 * Substring match on the name with LIKE. Single quotes are doubled so the SQL literal stays
	 * intact, for example O'Neil becomes O''Neil; % and _ in the filter still act as wildcards.
	 * filter must not be null, because replace is called on it.
	 */
	public static ArrayList<Contact> getFilteredList(Context c, boolean includeCarers, boolean includeOtherContacts, String filter){
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// return empty list if cannot access the database file
		boolean canGet = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				canGet = true;
			} 
		} else {
			canGet = true;
		}
		if (canGet){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			String q = "";
			if (includeCarers && includeOtherContacts){
				q = "SELECT * FROM contacts WHERE contactName LIKE '%"+filter.replace("'", "''")+"%' ORDER BY isCarer DESC, contactName ASC";
			} else if (includeCarers){
				q = "SELECT * FROM contacts WHERE isCarer = 1 AND contactName LIKE '%"+filter.replace("'", "''")+"%' ORDER BY contactName ASC";
			} else if (includeOtherContacts){
				q = "SELECT * FROM contacts WHERE isCarer = 0 AND contactName LIKE '%"+filter.replace("'", "''")+"%' ORDER BY contactName ASC";
			} 	
			Cursor cursor = db.rawQuery(q,null);
			if (cursor.moveToFirst()){
				while (!cursor.isAfterLast()){
					int id = cursor.getInt(cursor.getColumnIndex("id"));
					long cid = cursor.getLong(cursor.getColumnIndex("contactID"));
					String name = cursor.getString(cursor.getColumnIndex("contactName"));
					String num = cursor.getString(cursor.getColumnIndex("contactNumber"));
					String pic = cursor.getString(cursor.getColumnIndex("picPath"));
					String rid = cursor.getString(cursor.getColumnIndex("rabbitID"));
					boolean isCarer;
					if (cursor.getShort(cursor.getColumnIndex("isCarer"))==1){
						isCarer = true;
					} else {
						isCarer = false;
					}
					boolean isActive;
					if (cursor.getShort(cursor.getColumnIndex("isActive"))==1){
						isActive = true;
					} else {
						isActive = false;
					}
					Log.d("Contact name", name + "  " + num);
					Contact con = new Contact(id, cid, name, num, isCarer, isActive, pic,rid);
					contacts.add(con);
					cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
		}
		return contacts;
	}

	/**
	 * Reads the preference-based contacts. Each value is split on "::". Tokens 0 and 1 go into the
	 * Contact, token 2 marks a carer active when it equals "active", token 3 (if present) is
	 * passed as the fourth argument, and token 4 is parsed as a long. Carers come from the Carers
	 * file and other contacts from the Contacts file.
	 */
	public static ArrayList<Contact> getOldContactList(Context c, boolean includeCarers, boolean includeOtherContacts) {
		SharedPreferences sp = c.getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", Context.MODE_PRIVATE);
		String nullStr = "null";
		int index = 0;
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		if (includeCarers){
			// A missing key returns "null", which ends the loop, so the first gap in the numbering
			// stops reading.
			while (!sp.getString("me.fenvoza.simplephone.preferences.Carers.Carer_"+index, nullStr).equals(nullStr)) {
				String[] tokens = sp.getString("me.fenvoza.simplephone.preferences.Carers.Carer_"+index, nullStr).split("::");
				// Values with fewer than three tokens, or with "null" in the first two, are
				// skipped but the index still advances. For example, "A::123::active" has three
				// tokens and becomes an active carer with an empty fourth argument.
				if (tokens.length>=3){
					if (!tokens[0].equals(nullStr)&&!tokens[1].equals(nullStr)) {
						Contact con;
						if (tokens.length==3){
							con = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_"+index,tokens[0], tokens[1], "");
						} else if (tokens.length==4){
							con = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_"+index,tokens[0], tokens[1], tokens[3]);
						} else {
							// Five or more tokens use the long constructor; a non-numeric fifth
							// token throws NumberFormatException out of the method.
							con = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_"+index,tokens[0], tokens[1], tokens[3], Long.parseLong(tokens[4]));
						}
						con.setCarer(true);
						if (tokens[2].equals("active")){
				    		con.setActive(true);
				    	} 
						contacts.add(con);
					} 
				}
				index++;
			}
		}
		if (includeOtherContacts){
			sp = c.getSharedPreferences("me.fenvoza.simplephone.preferences.Contacts", Context.MODE_PRIVATE);
			index = 0;
			while (!sp.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_"+index, nullStr).equals(nullStr)) {
				String[] tokens = sp.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_"+index, nullStr).split("::");
				if (tokens.length>=3){
					if (!tokens[0].equals(nullStr)&&!tokens[1].equals(nullStr)) {
						Contact con;
						if (tokens.length==3){
							con = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_"+index,tokens[0], tokens[1], "");
						} else if (tokens.length==4){
							con = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_"+index,tokens[0], tokens[1], tokens[3]);
						} else {
							con = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_"+index,tokens[0], tokens[1], tokens[3], Long.parseLong(tokens[4]));
						}
						// Other contacts are never set active here; their third token is ignored.
						con.setCarer(false);
						contacts.add(con);
					} 
				}
				index++;
			}
		}
		return contacts;
	}
	
	@SuppressLint("InlinedApi")
	public static InputStream openDisplayPhoto(long contactId, Context c) {
	    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    Log.i("SimplePhone", "contact uri "+contactUri.getPath());
	    Uri displayPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
	    Log.i("SimplePhone", "photo uri "+displayPhotoUri.getPath());
	    try {
	        AssetFileDescriptor fd =
	            c.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
	        return fd.createInputStream();
	    } catch (IOException e) {
	        return null;
	    }
	}
	
	/**
	 * Reads the thumbnail blob from the contact's photo directory. Returns null when the query
	 * gives no cursor, no row or a null blob; the finally block closes the cursor even on the
	 * early return.
	 */
	public static InputStream openPhoto(long contactId, Context c) {
	   	Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	    Cursor cursor = c.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
	    if (cursor == null) {
	        return null;
	    }
	    try {
	        if (cursor.moveToFirst()) {
	            byte[] data = cursor.getBlob(0);
	            if (data != null) {
	                return new ByteArrayInputStream(data);
	            }
	        }
	    } finally {
	        cursor.close();
	    }
	    return null;
	}
	
	/**
	 * Inserts a new row with an autoincremented id, taking the same USB gate as the other writers.
	 * rabbitID is left out and stays NULL. The number is written with String.valueOf, so a null
	 * number is stored as "null".
	 */
	public static void insertContact(Context c,Contact contact){
		boolean cansave = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				cansave = true;
			} 
		} else {
			cansave = true;
		}
		if (cansave){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			// id is set to AutoIncrement, so it is not part of the insert
			db.execSQL("INSERT INTO contacts (contactID, contactName, contactNumber, isCarer, isActive, picPath) VALUES (?,?,?,?,?,?)",
					new Object[]{contact.getContactID(), contact.getName(), String.valueOf(contact.getNumber()), (contact.isCarer()?1:0), (contact.isActive()?1:0), contact.getPicPath()});
			db.close();
		} 
	}
	
	// If contact is new c.getID()=-1
	public static void saveContact(Context c,Contact contact){
		boolean cansave = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				cansave = true;
			} 
		} else {
			cansave = true;
		}
		if (cansave){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			// An id above -1 uses REPLACE, which overwrites the row with that primary key or
			// creates it with that id if absent. An id of -1 marks a new contact, and a plain
			// INSERT lets SQLite assign the next id. For example, a contact with id 5 replaces row
			// 5.
			if (contact.getID()>-1){
				db.execSQL("REPLACE INTO contacts (id, contactID, contactName, contactNumber, isCarer, isActive, picPath,rabbitID) VALUES (?,?,?,?,?,?,?,?)",
						new Object[]{contact.getID(), contact.getContactID(), contact.getName(), String.valueOf(contact.getNumber()), (contact.isCarer()?1:0), (contact.isActive()?1:0), contact.getPicPath(), String.valueOf(contact.getRabbitID())});
			} else {
				db.execSQL("INSERT INTO contacts (contactID, contactName, contactNumber, isCarer, isActive, picPath,rabbitID) VALUES (?,?,?,?,?,?,?)",
						new Object[]{contact.getContactID(), contact.getName(), String.valueOf(contact.getNumber()), (contact.isCarer()?1:0), (contact.isActive()?1:0), contact.getPicPath(), String.valueOf(contact.getRabbitID())});
			}
			db.close();
		} 
	}
	
	/**
	 * Deletes by primary key and returns true whenever the gate passed and the statement ran, even
	 * if no row had that id. Returns false only when the gate fails.
	 */
	public static boolean deleteContact(Context c, Contact contact){
		boolean success = false;
		boolean canSave = false;
		if (checkUSBconnected(c)){
			if (checkFileAccess(c)){
				canSave = true;
			} 
		} else {
			canSave = true;
		}
		if (canSave){
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString()+"/"+ApplicationHomeDir+"/Contacts.sqlite",  null);
			db.execSQL("DELETE FROM contacts WHERE id = "+contact.getID());
			db.close();
			success = true;
		}
		return success;
	}

	/**
	 * Reads PredefinedMessage_0, _1 and so on until a key is missing. When replyMSGs is true the
	 * list is copied in reverse, so [a, b, c] becomes [c, b, a].
	 */
	public static ArrayList<PredefinedMessage> getPredefinedMessages(Context c, boolean replyMSGs){

		SharedPreferences sp = c.getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE);
		ArrayList<PredefinedMessage> msgs = new ArrayList<PredefinedMessage>();
		int index = 0;
		String nullStr = "null";
		while(!sp.getString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + index, nullStr).equals(nullStr)) {
			String msg = sp.getString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + index, nullStr);
			msgs.add(new PredefinedMessage(msg));
			index++;
		}
		if (replyMSGs){
			ArrayList<PredefinedMessage> tmp = msgs;
			msgs = new ArrayList<PredefinedMessage>();
			for (int i=tmp.size()-1;i>=0;i--){
				msgs.add(tmp.get(i));
			}
		}
		return msgs;
	}

	/**
	 * Writes the predefined_sms_entries array into numbered keys, but only while the editedPrefs
	 * flag is unset. The flag is committed after the messages, so if writing stops between the two
	 * commits, the next call writes the defaults again.
	 */
	public static void putDefaultPredefinedMsgs(SharedPreferences sp, Resources res) {
		Log.d("SimplePhone","contains edited prefs? " + sp.contains("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs"));
		Log.d("SimplePhone","edited prefs? " + sp.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs",false));
		if (!sp.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs",false)) {
			SharedPreferences.Editor edit = sp.edit();
			String[] predefineMsgs = res.getStringArray(R.array.predefined_sms_entries);
			for (int i = 0; i<predefineMsgs.length; i++) {
				Log.e("SimplePhone", "putting string: " + predefineMsgs[i]);
				edit.putString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i, predefineMsgs[i]);
			}
			edit.commit();
			sp.edit().putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", true).commit();
		}
	}

	/**
	 * On API 23 and later, without the WRITE_SETTINGS grant, this only opens the system screen
	 * where the user grants it for this package; the requested value is not applied on that call,
	 * so the caller must call again after the grant. FLAG_ACTIVITY_NEW_TASK lets a non-activity
	 * context start that screen.
	 */
	@SuppressWarnings("deprecation")
	public static void prefsSoundEffect(Context context, boolean soundOn) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
			Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
			try {
				context.startActivity(settingsIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			ContentResolver cr = context.getContentResolver();
			if (soundOn) {
				// Sets the global touch sound setting to 1 for on or 0 for off.
				Settings.System.putInt(cr, Settings.System.SOUND_EFFECTS_ENABLED, 1);
			} else {
				Settings.System.putInt(cr, Settings.System.SOUND_EFFECTS_ENABLED, 0);
			}
		}
	}

	/**
	 * Same grant-or-write flow as prefsSoundEffect, applied to the haptic feedback setting.
	 */
	@SuppressWarnings("deprecation")
	public static void prefsVibrateEffect(Context context, boolean vibrateOn) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
			Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
			try {
				context.startActivity(settingsIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			ContentResolver cr = context.getContentResolver();
			if (vibrateOn) {
				Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
			} else {
				Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
			}
		}
	}

	/**
	 * Plain double recursion: any n of 1 or less, negatives included, is returned as is. For
	 * example, fib(5) = fib(4) + fib(3) = 3 + 2 = 5. The number of calls grows exponentially with
	 * n.
	 */
	public static int fib(final int n) {
		return n>1?fib(n - 1)+fib(n - 2): n;
	}

	/**
	 * Returns a listener that opens the help screen with the given text, or null when doSetHelp is
	 * false, so the caller can clear the long-click handler with it.
	 */
	public static View.OnLongClickListener setHelp(SimplePhoneActivity spActivity, String intentExtra, boolean doSetHelp) {
		return doSetHelp?new LongClickListener(spActivity, intentExtra):null;
	}

	/**
	 * Resolves the help text from a string resource ID. If the ID does not exist,
	 * NotFoundException is caught and the generic no-help text is kept.
	 */
	public static View.OnLongClickListener setHelp(SimplePhoneActivity spActivity, int intentExtra, boolean doSetHelp) {
		LongClickListener listener = null;
		if (doSetHelp) {
			String s = spActivity.getString(R.string.help_no_help_available);
			try {
				s = spActivity.getString(intentExtra);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			listener = new LongClickListener(spActivity, s);
		}
		return listener;
	}

	/**
	 * Searches the app's own contacts first, carers before others, using PhoneNumberUtils.compare
	 * so that formatting differences in the numbers are tolerated. Only when that fails and
	 * useStockContactList is true does it query the system phone filter URI. It never returns
	 * null: with no match it returns a Contact with a null name and the given number.
	 */
	public static Contact getContactFromNumber(Context c, String number, boolean useStockContactList) {
		ArrayList<Contact> contactList = getContactList(c, true, true);
		for (Contact contact : contactList) {
			if (PhoneNumberUtils.compare(contact.getNumber(), number))
				return contact;
		}

		if (useStockContactList) {
			try {
				Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
				String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
				Cursor cur = c.getContentResolver().query(uri, projection, null, null, null);
				if (cur!=null) {
					try {
						if (cur.moveToFirst()) {
							long id = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
							String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							// The returned contact keeps the caller's number, not the stored form
							// of the number; only the system contact ID and display name are taken
							// from the row.
							Contact contact = new Contact(name, number);
							contact.setContactID(id);
							return contact;
						}
					} finally {
						cur.close();
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return new Contact(null, number);
	}

	public static String getContactNameFromNumber(Context c, String number, boolean useStockContactList) {
		Contact contact = getContactFromNumber(c, number, useStockContactList);
		// Falls back to the number when the name is null or empty, for example for the unmatched
		// contact built at the end of getContactFromNumber.
		return TextUtils.isEmpty(contact.getName())?contact.getNumber():contact.getName();
	}

	/**
	 * This overload keeps the USB gate on.
	 */
	public static Contact getContact(Context c, String number) {
		return getContact(c, number, true);
	}

	/**
	 * Looks up a contact in the app's database by phone number.
	 *
	 * @param checkUsbConn if true, the database is only read when it is not locked by a USB connection
	 */
	public static Contact getContact(Context c, String number, boolean checkUsbConn) {
		// Returns the first match in carer-first, name-sorted order, or null when nothing matches
		// or the database could not be read.
		ArrayList<Contact> contactList = getContactList(c, true, true, checkUsbConn);
		for (Contact contact : contactList) {
			if (PhoneNumberUtils.compare(contact.getNumber(), number))
				return contact;
		}
		return null;
	}

	/**
	 * Only rows flagged as carers are compared with the number.
	 */
	public static boolean isCarer(Context c, String number) {
		ArrayList<Contact> contactList = getContactList(c, true, false);
		for (Contact contact : contactList) {
			if (PhoneNumberUtils.compare(contact.getNumber(), number))
				return true;
		}
		return false;
	}

	/**
	 * Asks for the best enabled provider twice with the same low-power, no-cost criteria, first
	 * with fine and then with coarse accuracy. The coarse result is preferred; if it is null the
	 * fine one is used, and if both are null the empty string is returned.
	 */
	public static String getBestProvider(LocationManager manager) {
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String providerFine = manager.getBestProvider(criteria, true);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String providerCoarse = manager.getBestProvider(criteria, true);
		if (providerCoarse==null)
			providerCoarse = providerFine!=null?providerFine:"";
		return providerCoarse;
	}

	/**
	 * Opens the help screen with the stored text on a long press. The activity is held through a
	 * WeakReference, so a listener attached to a view does not keep a finished activity alive;
	 * once it has been collected the press does nothing.
	 */
	private static class LongClickListener implements View.OnLongClickListener {
		private WeakReference<SimplePhoneActivity> reference;
		private String intentExtra;

		public LongClickListener(SimplePhoneActivity activity, String extra) {
			this.reference = new WeakReference<SimplePhoneActivity>(activity);
			this.intentExtra = extra;
		}

		@Override
		public boolean onLongClick(View v) {
			SimplePhoneActivity activity = this.reference.get();
			if (activity!=null) {
				Intent intent = new Intent(activity.getApplicationContext(), LongClickHelp.class);
				intent.putExtra("me.fenvoza.simplephone.LongClickHelp", this.intentExtra);
				activity.startActivity(intent);
			}
			// Returning false reports the long press as not consumed.
			return false;
		}
	}

	/**
	 * Base for click handlers that also work as a Runnable: onClick just calls run. Subclasses
	 * reach their activity through getReference().get(), which can return null after the activity
	 * has been collected, so run has to check for that.
	 */
	public static abstract class ClickListener<T extends SimplePhoneActivity> implements Runnable, View.OnClickListener {
		private WeakReference<T> reference;

		public ClickListener(T activity) {
			this.reference = new WeakReference<T>(activity);
		}

		protected WeakReference<T> getReference() {
			return this.reference;
		}

		@Override
		public void onClick(View v) {
			run();
		}

		@Override
		public abstract void run();
	}
}
