package me.fenvoza.library.gui;

import static me.fenvoza.simplephone.HomeDevice.button;
import static me.fenvoza.simplephone.HomeDevice.buttonTexts;
import static me.fenvoza.simplephone.HomeDevice.start;
import static me.fenvoza.simplephone.HomeDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import me.fenvoza.library.core.WhitelistContact;
import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.library.SettingsSubscreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import si.torvenia.library.mobilisuperlibrary.R;

/** The carers whitelist: ManageCarersScreen and its contact editor with query counts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsWhitelistTest {

	private final Application app = HomeDevice.app();
	private final String pkg = app.getPackageName();
	private final SharedPreferences store = app.getSharedPreferences(pkg + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE);

	@Before
	public void phone() {
		HomeDevice.prepare();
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
		assertEquals("[" + app.getString(R.string.add_new_contact_plus).toUpperCase() + "]", buttonTexts(screen.get(), "layout_four_button_"));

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
		assertEquals("[ANN, " + app.getString(R.string.add_new_contact_plus).toUpperCase() + "]", buttonTexts(screen.get(), "layout_four_button_"));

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

		// a text from the second entry's number uses up one of its queries, saved over its own key
		ManageCarersScreen screen = Robolectric.buildActivity(ManageCarersScreen.class).setup().get();
		app.sendBroadcast(new Intent(pkg + ManageCarersScreen.GOT_SMS_TO_WHITELIST_ACTION)
				.putExtra(pkg + ManageCarersScreen.GOT_SMS_TO_WHITELIST_NUMBER_EXTRA, "2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("A::1::3", store.getString(pkg + "whitelistContact_0", null));
		assertEquals("B::2::3", store.getString(pkg + "whitelistContact_2", null));

		// editing the second entry shows it; deleting it rewrites the keys from 0
		button(screen, "layout_four_button_", 1).performClick();
		DefineContactActivity define = start(DefineContactActivity.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("B 2 3", text(define, R.id.wc_et_name) + " " + text(define, R.id.wc_et_number) + " "
				+ text(define, R.id.wc_et_queries));
		define.findViewById(R.id.footer_btn_1).performClick();
		assertEquals("{" + pkg + "whitelistContact_0=A::1::3}", store.getAll().toString());
	}

	/** Taps a field, types on the data screen the editor opens as <pkg>.EnterData, saves and hands the result back. */
	private void enterData(Activity caller, int field, String typed) {
		caller.findViewById(field).performClick();
		assertEquals(pkg + ".EnterData", shadowOf(caller).peekNextStartedActivity().getAction());
		HomeDevice.enterData(caller, typed);
	}
}
