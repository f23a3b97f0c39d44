package me.fenvoza.simplephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.generic.SimpleUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * A phone as the home-screen tests find it: permissions granted, shared storage, a SIM, the sticky
 * battery broadcast, SMS/call-log providers and the app's Contacts.sqlite.
 */
public final class HomeDevice {

	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		ShadowSettings.setCanDrawOverlays(true);
		Environment.getExternalStorageDirectory().mkdirs();
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		HostProviders.install();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		SimpleUtil.checkContactsDatabase(app);
		return app;
	}

	public static void battery(int percent, int status) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	/** Stores a contact as DefineContactActivity does. */
	public static void contact(String name, String number, boolean carer, boolean active) {
		SimpleUtil.saveContact(RuntimeEnvironment.getApplication(),
				new Contact(-1, 0, name, number, carer, active, "", null));
	}

	private static long when = 1600000000000L;

	/** Adds a call-log row as the phone app does, each a minute after the one before. */
	public static void call(String number, int type, boolean isNew) {
		ContentValues row = new ContentValues();
		row.put(CallLog.Calls.NUMBER, number);
		row.put(CallLog.Calls.TYPE, type);
		row.put(CallLog.Calls.DATE, when += 60000);
		row.put(CallLog.Calls.NEW, isNew ? 1 : 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
	}

	/** Text of the latest toast, plain or in the app's own toast layout. */
	public static String toast() {
		if (ShadowToast.getLatestToast() == null) {
			return null;
		}
		View view = ShadowToast.getLatestToast().getView();
		return view == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) view.findViewById(R.id.simple_phone_toast_text)).getText().toString();
	}
}
