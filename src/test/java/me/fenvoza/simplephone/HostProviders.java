package me.fenvoza.simplephone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * The phone's own SMS, call-log and contacts providers, which a device has and Robolectric lacks: each is
 * an SQLite table behind its content URIs (content://sms[/inbox|/sent|/id], content://call_log/calls[/id],
 * content://com.android.contacts/contacts[/id[/photo]] and /data[/phones], data rows joined to their contact;
 * the media store's images, content://media/external/images/media, when a test registers it for MediaStore.AUTHORITY).
 */
public class HostProviders extends ContentProvider {

	public static final int INBOX = 1, SENT = 2;

	private SQLiteDatabase db;

	/** Registers the SMS and call-log providers for the running test. */
	public static void install() {
		Robolectric.setupContentProvider(HostProviders.class, "sms");
		Robolectric.setupContentProvider(HostProviders.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(HostProviders.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person INTEGER, date INTEGER, date_sent INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, subject TEXT, body TEXT)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
				+ " duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER,"
				+ " numberlabel TEXT, is_read INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT,"
				+ " data15 BLOB)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT)");
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " _size INTEGER, date_added INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
			return "images";
		}
		if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
			return uri.getPathSegments().get(0);
		}
		return "sms".equals(uri.getAuthority()) ? "sms" : "calls";
	}

	/** The rows that a URI names: a box of the SMS provider, or one row by its id. */
	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		String own = null;
		if ("inbox".equals(last)) {
			own = "type=" + INBOX;
		} else if ("sent".equals(last)) {
			own = "type=" + SENT;
		} else if (last != null && TextUtils.isDigitsOnly(last)) {
			own = "_id=" + last;
		} else if (ContactsContract.Contacts.Photo.CONTENT_DIRECTORY.equals(last)) {
			own = "_id=" + uri.getPathSegments().get(1);
		} else if ("phones".equals(last)) {
			own = "mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
		}
		if (own == null) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String table = "data".equals(table(uri))
				? "(SELECT data.*, display_name, lookup, data15 FROM data JOIN contacts ON contacts._id = contact_id)"
				: table(uri);
		return db.query(table, projection, where(uri, selection), args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if ("inbox".equals(uri.getLastPathSegment()) && !row.containsKey("type")) {
			row.put("type", INBOX);
		}
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
