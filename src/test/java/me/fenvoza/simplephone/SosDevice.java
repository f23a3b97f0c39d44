package me.fenvoza.simplephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.fenvoza.simplephone.library.Launcher2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** The phone as a user has set it up (test helper of the SOS, alarm, sensor and in-car tests). */
public final class SosDevice {

	private SosDevice() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Permissions granted, storage present, battery broadcast sticky, first start done. */
	public static void prepare() {
		Application app = app();
		try {
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		ShadowSettings.setCanDrawOverlays(true);
		new File(Environment.getExternalStorageDirectory(), "SimplePhone").mkdirs();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		HostProviders.install();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_first_start", false).commit();
	}

	/** A contact row of the phone's own contact list (Contacts.sqlite). */
	public static void addContact(String name, String number, boolean carer, String rabbitId) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				new File(Environment.getExternalStorageDirectory(), "SimplePhone/Contacts.sqlite"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, contactID INTEGER,"
				+ " contactName TEXT, contactNumber TEXT, isCarer INTEGER, isActive INTEGER, picPath TEXT, rabbitID TEXT)");
		db.execSQL("INSERT INTO contacts (contactID, contactName, contactNumber, isCarer, isActive, picPath, rabbitID)"
				+ " VALUES (0, ?, ?, ?, 1, '', ?)", new Object[] { name, number, carer ? 1 : 0, rabbitId });
		db.close();
	}

	/** Sets which location providers are on and the last fix each holds (null: none). */
	public static void location(Location gps, boolean gpsOn) {
		LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
	}

	public static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The home screen, started as Android starts it. */
	public static ActivityController<Launcher2> home() {
		Intent start = new Intent(app().getPackageName() + ".START");
		return Robolectric.buildActivity(Launcher2.class, start).setup();
	}

	/**
	 * Clicks the first shown view whose text is {@code text} (ignoring case), or, when a caption
	 * shows the text, the nearest clickable view around it (the button under it).
	 */
	public static void click(Activity activity, String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" in " + texts(activity));
		}
		while (!v.hasOnClickListeners()) {
			ViewGroup parent = (ViewGroup) v.getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i).hasOnClickListeners()) {
					parent.getChildAt(i).performClick();
					return;
				}
			}
			v = parent;
		}
		v.performClick();
	}

	/** Whether the screen shows {@code text} (ignoring case). */
	public static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
