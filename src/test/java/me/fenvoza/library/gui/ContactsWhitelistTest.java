package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.fenvoza.library.core.WhitelistContact;
import me.fenvoza.simplephone.library.EnterContactData;
import me.fenvoza.simplephone.library.SettingsSubscreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import si.torvenia.library.mobilisuperlibrary.R;

/** The carers whitelist (P31): ManageCarersScreen and its contact editor with query counts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsWhitelistTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final String pkg = app.getPackageName();
	private final SharedPreferences store = app.getSharedPreferences(pkg + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE);

	@Before
	public void phone() {
		Environment.getExternalStorageDirectory().mkdirs();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@Test
	public void addAWhitelistedCarerFromPhoneSettings() {
		SettingsSubscreen phone = start(SettingsSubscreen.class, new Intent(app, SettingsSubscreen.class)
				.putExtra(SettingsSubscreen.EXTRA_SETTINGS_SUBSCREEN, SettingsSubscreen.SUBSCREEN_PHONE));
		phone.findViewById(R.id.footer_btn_0).performClick();
		Button carers = button(phone, "layout_four_button_settings_", 0);
		assertEquals(app.getString(R.string.carers).toUpperCase(), carers.getText().toString());
		carers.performClick();
		Intent open = shadowOf(phone).getNextStartedActivity();
		assertEquals(ManageCarersScreen.class.getName(), open.getComponent().getClassName());
		ActivityController<ManageCarersScreen> screen = Robolectric.buildActivity(ManageCarersScreen.class, open).setup();
		assertEquals("[" + app.getString(R.string.add_new_contact_plus).toUpperCase() + "]", buttonTexts(screen.get()));

		button(screen.get(), "layout_four_button_", 0).performClick();
		DefineContactActivity define = start(DefineContactActivity.class, shadowOf(screen.get()).getNextStartedActivity());
		assertEquals("5", text(define, R.id.wc_et_queries));
		enterData(define, R.id.wc_et_name, "ann");
		enterData(define, R.id.wc_et_number, "041 123 456");
		enterData(define, R.id.wc_et_queries, "many");
		assertEquals("5", text(define, R.id.wc_et_queries));
		enterData(define, R.id.wc_et_queries, "3");
		define.findViewById(R.id.footer_btn_0).performClick();

		assertTrue(define.isFinishing());
		assertEquals("ANN::041 123 456::3", store.getString(pkg + "whitelistContact_0", null));
		screen.pause().resume();
		assertEquals("[ANN, " + app.getString(R.string.add_new_contact_plus).toUpperCase() + "]", buttonTexts(screen.get()));

		// a text from that number uses up one query
		app.sendBroadcast(new Intent(pkg + ManageCarersScreen.GOT_SMS_TO_WHITELIST_ACTION)
				.putExtra(pkg + ManageCarersScreen.GOT_SMS_TO_WHITELIST_NUMBER_EXTRA, "041123456"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ANN::041 123 456::2", store.getString(pkg + "whitelistContact_0", null));
	}

	@Test
	public void whitelistLoadsUpToTheFirstGapAndDeleteRepacks() {
		store.edit().putString(pkg + "whitelistContact_0", "A::1::3").putString(pkg + "whitelistContact_1", "broken")
				.putString(pkg + "whitelistContact_2", "B::2::4").putString(pkg + "whitelistContact_4", "C::3::5").commit();
		List<String> loaded = new ArrayList<String>();
		for (WhitelistContact c : ManageCarersScreen.loadWhitelist(app)) {
			loaded.add(c.toString());
		}
		assertEquals("[A::1::3, B::2::4]", loaded.toString());

		// editing the second entry shows it; deleting it rewrites the keys from 0
		ManageCarersScreen screen = Robolectric.buildActivity(ManageCarersScreen.class).setup().get();
		button(screen, "layout_four_button_", 1).performClick();
		DefineContactActivity define = start(DefineContactActivity.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("B 2 4", text(define, R.id.wc_et_name) + " " + text(define, R.id.wc_et_number) + " "
				+ text(define, R.id.wc_et_queries));
		define.findViewById(R.id.footer_btn_1).performClick();
		assertEquals("{" + pkg + "whitelistContact_0=A::1::3}", store.getAll().toString());
	}

	/** Taps a field, types on the data screen the editor opens as <pkg>.EnterData, saves and hands the result back. */
	private void enterData(Activity caller, int field, String typed) {
		caller.findViewById(field).performClick();
		Intent asked = shadowOf(caller).getNextStartedActivity();
		assertEquals(pkg + ".EnterData", asked.getAction());
		EnterContactData data = start(EnterContactData.class, asked);
		((TextView) data.findViewById(R.id.single_line_text_area)).setText(typed);
		data.findViewById(R.id.footer_btn_2).performClick();
		assertTrue(data.isFinishing());
		shadowOf(caller).receiveResult(asked, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		String target = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(type.getName(), target);
		return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
	}

	private static Button button(Activity a, String prefix, int i) {
		return (Button) a.findViewById(a.getResources().getIdentifier(prefix + i, "id", a.getPackageName()));
	}

	private static String buttonTexts(Activity a) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			Button b = button(a, "layout_four_button_", i);
			if (b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
				texts.add(b.getText().toString());
			}
		}
		return texts.toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
