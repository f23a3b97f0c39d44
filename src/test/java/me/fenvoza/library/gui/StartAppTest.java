package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.library.Launcher2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Starts the simple phone as Android does (launcher intent → Splash) and follows where it leads. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstStartLeadsToQuickStart() {
		Intent next = startSplash();
		assertEquals(QuickStartActivity.class.getName(), next.getComponent().getClassName());
		Activity quickStart = Robolectric.buildActivity(QuickStartActivity.class, next).setup().get();
		show("next screen", quickStart);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_first_start", false));
	}

	@Test
	public void laterStartLeadsHome() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_first_start", false).commit();
		grantAllPermissions();
		HostProviders.install();
		// Android always holds a sticky battery broadcast; the home screen reads it.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Intent next = startSplash();
		assertEquals(app.getPackageName() + ".START", next.getAction());
		ResolveInfo home = app.getPackageManager().resolveActivity(next, 0);
		assertEquals(Launcher2.class.getName(), home.activityInfo.name);
		show("next screen", Robolectric.buildActivity(Launcher2.class, next).setup().get());
	}

	/** The user has granted every permission that the manifest asks for. */
	private void grantAllPermissions() {
		try {
			String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(app).grantPermissions(requested);
			ShadowSettings.setCanDrawOverlays(true);
			// A device's shared storage exists; the phone keeps its contacts there.
			Environment.getExternalStorageDirectory().mkdirs();
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Launches Splash from the launcher intent, lets its timer run and returns the intent it started. */
	private Intent startSplash() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		show("first screen", splash);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static void show(String what, Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println(what + ": " + activity.getClass().getSimpleName() + " " + texts);
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE
				&& ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
