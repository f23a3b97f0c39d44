package me.fenvoza.library.gui;

import static me.fenvoza.simplephone.HomeDevice.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.ImageView;

import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.library.Launcher2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.torvenia.library.mobilisuperlibrary.R;

/** Promotion, quick start and permissions. */
@RunWith(RobolectricTestRunner.class)
public class HomeFirstStartTest {

	private final Application app = HomeDevice.app();
	private final SharedPreferences prefs = HomeDevice.prefs();

	@Before
	public void setUp() {
		HomeDevice.prepare();
	}

	@Test
	public void promotionHidesGetsAppAndGoesOn() {
		// not hidden: Splash routes to the promotion
		prefs.edit().putBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false).commit();
		Intent shown = HomeDevice.splash();
		assertEquals(SensViewPromotion.class.getName(), target(shown));
		SensViewPromotion promo = Robolectric.buildActivity(SensViewPromotion.class, shown).setup().get();
		assertFalse(promo.isFinishing());

		promo.findViewById(R.id.button_hide_next_time).performClick();
		assertTrue(prefs.getBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false));
		promo.findViewById(R.id.checkbox_hidde_next_time).performClick();
		assertFalse(prefs.getBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, true));

		promo.findViewById(R.id.button_get_app).performClick();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=si.torvenia.senseview", market.getDataString());

		promo.findViewById(R.id.image_button_back).performClick();
		assertTrue(promo.isFinishing());
		assertEquals(QuickStartActivity.class.getName(), target(shadowOf(app).getNextStartedActivity()));

		// hidden and no longer the first start: straight home
		prefs.edit().putBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, true)
				.putBoolean("app_first_start", false).commit();
		assertTrue(Robolectric.buildActivity(SensViewPromotion.class).setup().get().isFinishing());
		assertEquals(app.getPackageName() + ".START", target(shadowOf(app).getNextStartedActivity()));
	}

	@Test
	public void quickStartStepsThroughItsImagesAndFinishes() {
		prefs.edit().putBoolean("app_first_start", true).commit();
		QuickStartActivity qs = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
		ImageView image = qs.findViewById(R.id.image_qs);
		Button next = qs.findViewById(R.id.footer_btn_2);
		for (int step = 1; step <= 11; step++) {
			int shown = shadowOf(image.getDrawable()).getCreatedFromResId();
			assertEquals("qs_image_" + step, app.getResources().getResourceEntryName(shown));
			if (step < 11) {
				assertEquals(app.getString(R.string.next), next.getText().toString());
				next.performClick();
			}
		}
		assertEquals(app.getString(R.string.finish), next.getText().toString());
		next.performClick();
		assertTrue(qs.isFinishing());
		assertFalse(prefs.getBoolean("app_first_start", true));
		assertEquals(app.getPackageName() + ".START", target(shadowOf(app).getNextStartedActivity()));
	}

	@Test
	public void permissionsRequestEachMissingOneAndFinishOnlyWhenAllGranted() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Launcher2 home = Robolectric.buildActivity(Launcher2.class).setup().get();
		assertTrue(home.isFinishing());
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), target(ask));

		PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
		Button camera = screen.findViewById(R.id.layout_four_button_settings_1);
		assertEquals("CAMERA ALLOWED", camera.getText().toString());
		camera.performClick();
		assertEquals(Manifest.permission.CAMERA,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
		shadowOf(app).clearNextStartedActivities(); // the system's permission dialog

		Button finish = screen.findViewById(R.id.footer_btn_2);
		finish.performClick();
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Enable all permissions to use the app", HomeDevice.lastToast());

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		screen.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		finish.performClick();
		assertTrue(screen.isFinishing());
		assertEquals(app.getPackageName() + ".START", target(shadowOf(app).getNextStartedActivity()));
	}
}
