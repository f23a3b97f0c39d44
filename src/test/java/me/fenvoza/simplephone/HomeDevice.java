package me.fenvoza.simplephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.Splash;
import me.fenvoza.simplephone.generic.SimpleUtil;
import me.fenvoza.simplephone.library.EnterContactData;
import me.fenvoza.simplephone.library.Launcher2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * A phone as the user has it (permissions granted, shared storage, a SIM, the sticky battery broadcast,
 * SMS/call-log/contacts providers and the app's Contacts.sqlite), and how the tests start its screens
 * as Android would, press them and read them.
 */
public final class HomeDevice {

	private HomeDevice() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	public static Application prepare() {
		Application app = app();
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
		// The home screen makes the contacts store on its first start.
		SimpleUtil.checkContactsDatabase(app);
		return app;
	}

	public static void battery(int percent, int status) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	/** Stores a contact as DefineContactActivity does and returns it as stored. */
	public static Contact contact(String name, String number, boolean carer, boolean active, String rabbitId) {
		SimpleUtil.saveContact(app(), new Contact(-1, 0, name, number, carer, active, "", rabbitId));
		return SimpleUtil.getContact(app(), number, name);
	}

	private static long when = 1600000000000L;

	/** Adds a call-log row as the phone app does, each a minute after the one before. */
	public static void call(String number, int type, boolean isNew) {
		ContentValues row = new ContentValues();
		row.put(CallLog.Calls.NUMBER, number);
		row.put(CallLog.Calls.TYPE, type);
		row.put(CallLog.Calls.DATE, when += 60000);
		row.put(CallLog.Calls.NEW, isNew ? 1 : 0);
		app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
	}

	/** An incoming SMS as the radio hands it over: one 3GPP SMS-DELIVER PDU, text in UCS-2 (up to 70 characters). */
	public static Intent sms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String swapped = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < swapped.length(); i += 2) {
			pdu.write(Integer.parseInt("" + swapped.charAt(i + 1) + swapped.charAt(i), 16));
		}
		pdu.write(0); // protocol
		pdu.write(0x08); // UCS-2
		for (int b : new int[] { 0x42, 0x10, 0x51, 0x21, 0, 0, 0 }) {
			pdu.write(b); // 2024-01-15 12:00
		}
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}

	/** Sets which location providers are on and the last fix each holds (null: none). */
	public static void location(Location gps, boolean gpsOn) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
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

	/** The device camera: Robolectric's camera, which hands over a real JPEG when a picture is taken. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject
		private Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(jpeg(), camera);
		}
	}

	/** The SMS service: Robolectric's SmsManager, which divides a text into parts as the phone does. */
	@Implements(SmsManager.class)
	public static class DividingSmsManager extends ShadowSmsManager {
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			return SmsMessage.fragmentText(text);
		}
	}

	public static byte[] jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	// ---- starting screens as Android does ----

	/** Launches Splash from the package's launcher intent, shows its screen, lets its timer run and returns what it started. */
	public static Intent splash() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		show("first screen", splash);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/** The home screen, past its first start, started as Android starts it. */
	public static ActivityController<Launcher2> home() {
		prefs().edit().putBoolean("app_first_start", false).commit();
		return Robolectric.buildActivity(Launcher2.class, new Intent(app().getPackageName() + ".START")).setup();
	}

	/** The intent a launcher starts a screen with, from its MAIN/LAUNCHER entry in the manifest. */
	public static Intent launcherIntent(Class<? extends Activity> screen) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		boolean declared = false;
		for (ResolveInfo r : app().getPackageManager().queryIntentActivities(launch, 0)) {
			declared |= r.activityInfo.name.equals(screen.getName());
		}
		assertTrue(screen.getName() + " is a launcher entry", declared);
		return launch.setClassName(app(), screen.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** A screen started without an intent of its own. */
	public static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Starts the screen that an intent names, by its class or through the manifest. */
	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent() != null ? intent.getComponent().getClassName()
				: app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(screen, new Intent(intent)).setup().get();
	}

	/** Starts the activity that an intent resolves to through the manifest. */
	public static Activity startResolved(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("nothing resolves " + intent, info);
		try {
			return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the button captioned {@code button} and starts the screen of type it opens. */
	public static <T extends Activity> T open(Class<T> type, Activity from, String button) {
		click(from, button);
		return start(type, shadowOf(app()).getNextStartedActivity());
	}

	/** An intent's target: its class name or its action. */
	public static String target(Intent i) {
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	/** The next activity the screen started, as its class name or action. */
	public static String nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : target(next);
	}

	/** Types text on the data screen the activity started for a result, saves, and hands the result back. */
	public static void enterData(Activity caller, String typed) {
		Intent asked = shadowOf(caller).getNextStartedActivity();
		EnterContactData data = start(EnterContactData.class, asked);
		((TextView) data.findViewById(R.id.single_line_text_area)).setText(typed);
		data.findViewById(R.id.footer_btn_2).performClick();
		assertTrue(data.isFinishing());
		shadowOf(caller).receiveResult(asked, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
	}

	// ---- pressing and reading screens ----

	/** Text of the latest toast: the phone's own toast view or a plain one. */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		if (view != null && view.findViewById(R.id.simple_phone_toast_text) != null) {
			return ((TextView) view.findViewById(R.id.simple_phone_toast_text)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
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

	public static void type(Activity screen, int editId, String text) {
		((TextView) screen.findViewById(editId)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static Button button(Activity a, String prefix, int i) {
		return (Button) a.findViewById(a.getResources().getIdentifier(prefix + i, "id", a.getPackageName()));
	}

	/** The captions of the four buttons prefix0..3 that are shown, up to the last one with a caption. */
	public static String buttonTexts(Activity a, String prefix) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			Button b = button(a, prefix, i);
			if (b.getVisibility() == View.VISIBLE) {
				texts.add(b.getText().toString());
			}
		}
		while (!texts.isEmpty() && texts.get(texts.size() - 1).isEmpty()) {
			texts.remove(texts.size() - 1);
		}
		return texts.toString();
	}

	/** Whether the screen shows {@code text} (ignoring case). */
	public static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	/** The texts the screen shows, trimmed. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	/** Prints the texts a screen shows. */
	public static void show(String what, Activity activity) {
		System.out.println(what + ": " + activity.getClass().getSimpleName() + " " + texts(activity));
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
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
