package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.library.Launcher2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.torvenia.library.mobilisuperlibrary.R;

/** Starts the simple phone as Android does (launcher intent → Splash), prints its screens and follows where it leads. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	/** The first start stores the first-run defaults and leads to the quick start. */
	@Test
	public void firstStartLeadsToQuickStart() {
		Application app = HomeDevice.app();
		Intent next = HomeDevice.splash();
		assertEquals(QuickStartActivity.class.getName(), next.getComponent().getClassName());
		HomeDevice.show("next screen", Robolectric.buildActivity(QuickStartActivity.class, next).setup().get());
		SharedPreferences prefs = HomeDevice.prefs();
		assertTrue(prefs.getBoolean("app_first_start", false));
		assertTrue(prefs.getBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false));
		// en-US: no temperature, keyboard from the resource default
		assertFalse(prefs.getBoolean("temperature_on_off", true));
		assertEquals(app.getResources().getBoolean(R.bool.preference_default_show_keyboard),
				prefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", false));
	}

	@Test
	public void laterStartLeadsHome() {
		Application app = HomeDevice.prepare();
		HomeDevice.prefs().edit().putBoolean("app_first_start", false).commit();
		Intent next = HomeDevice.splash();
		assertEquals(app.getPackageName() + ".START", next.getAction());
		assertEquals(Launcher2.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		HomeDevice.show("next screen", Robolectric.buildActivity(Launcher2.class, next).setup().get());
	}
}
