package me.fenvoza.library.gui;

import static me.fenvoza.simplephone.HomeDevice.click;
import static me.fenvoza.simplephone.HomeDevice.lastToast;
import static me.fenvoza.simplephone.HomeDevice.prefs;
import static me.fenvoza.simplephone.HomeDevice.start;
import static me.fenvoza.simplephone.HomeDevice.text;
import static me.fenvoza.simplephone.HomeDevice.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.fenvoza.standin.StandInServer;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import si.torvenia.library.mobilisuperlibrary.R;

/** Menu pages: password screen, info pages, feedback and the messaging account screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

	private static final String SAVED = "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword";
	private static final String ONLY_INPUT = "me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Rules: typed twice to create; a mismatch turns protection off; master and developers codes. */
	@Test
	public void passwordRules() {
		PasswordInputActivity create = start(PasswordInputActivity.class);
		enter(create, "rose");
		enter(create, "rosa");
		assertEquals(string(R.string.pwd_dont_match), lastToast());
		assertFalse(prefs().getBoolean("password_protection_on_off", true));
		assertNull(prefs().getString(SAVED, null));

		create = start(PasswordInputActivity.class);
		enter(create, "rose");
		assertEquals(string(R.string.pwd_commit), text(create, R.id.tv_mac_title));
		enter(create, "rose");
		assertTrue(create.isFinishing());
		assertEquals("rose", prefs().getString(SAVED, null));
		assertTrue(prefs().getBoolean("password_protection_on_off", false));

		PasswordInputActivity check = start(PasswordInputActivity.class, new Intent(app, PasswordInputActivity.class).putExtra(ONLY_INPUT, true));
		enter(check, "tulip");
		assertEquals(string(R.string.launcher_pw_menu_wrong_pw), lastToast());
		assertNull(shadowOf(check).peekNextStartedActivityForResult());
		enter(check, "<MASTER_PASSWORD>");
		assertEquals(app.getPackageName() + ".Menu", shadowOf(check).getNextStartedActivityForResult().intent.getAction());

		Intent developers = new Intent(app, PasswordInputActivity.class).putExtra(ONLY_INPUT, true).putExtra("developers_mode", true);
		PasswordInputActivity dev = start(PasswordInputActivity.class, developers);
		enter(dev, "rose");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dev).getResultCode());
		dev = start(PasswordInputActivity.class, developers);
		enter(dev, "1234");
		assertEquals(321654, shadowOf(dev).getResultCode());
		assertTrue(dev.isFinishing());
	}

	/** Turning the phone between typing the password and confirming it keeps the first entry. */
	@Test
	public void passwordSurvivesRotationBeforeConfirming() {
		ActivityController<PasswordInputActivity> create = Robolectric.buildActivity(PasswordInputActivity.class).setup();
		enter(create.get(), "rose");
		create.recreate();
		enter(create.get(), "rose");
		assertEquals(string(R.string.pwd_saved), lastToast());
		assertEquals("rose", prefs().getString(SAVED, null));
		assertTrue(prefs().getBoolean("password_protection_on_off", false));
	}

	/** Info shows the version, Links open their pages, help on long press, docs by mail, options menu → credits. */
	@Test
	public void infoPages() {
		Info info = start(Info.class);
		assertEquals("v1.0", text(info, R.id.tv_info_text));

		Links links = start(Links.class);
		click(links, R.id.layout_eight_button_5);
		Intent rate = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

		links.findViewById(R.id.layout_eight_button_4).performLongClick();
		Intent helpIntent = shadowOf(links).getNextStartedActivity();
		LongClickHelp help = start(LongClickHelp.class, helpIntent);
		assertEquals(string(R.string.btn_help_links_sm_apps).toUpperCase(),
				text(help, R.id.helpText));

		GetDocsActivity docs = start(GetDocsActivity.class);
		type(docs, R.id.et_email_input_text, "please send the manual");
		click(docs, R.id.footer_btn_2);
		Intent mail = shadowOf(docs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("please send the manual", mail.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(app).checkActivities(true);
		docs = start(GetDocsActivity.class);
		click(docs, R.id.footer_btn_2);
		assertEquals(string(R.string.no_email_app), lastToast());
		shadowOf(app).checkActivities(false);

		OptionsMenu menu = start(OptionsMenu.class);
		click(menu, R.id.btn_credits);
		ActivityController<Credits> credits = Robolectric.buildActivity(Credits.class,
				shadowOf(menu).getNextStartedActivity()).create();
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 80; i++) {
			longText.append("Thanks, helper ").append(i).append('\n');
		}
		((TextView) credits.get().findViewById(R.id.tv_credits_text)).setText(longText);
		credits.start().resume().visible();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(((ScrollView) credits.get().findViewById(R.id.sv_credits_scroller)).getScrollY() > 0);
	}

	/** With no app for the store link, the rate button leaves the Links page open. */
	@Test
	public void rateWithoutStoreAppKeepsLinksOpen() {
		shadowOf(app).checkActivities(true);
		Links links = start(Links.class);
		click(links, R.id.layout_eight_button_5);
		assertFalse(links.isFinishing());
	}

	/** The text written in WriteFeedback and the account mail go to the report server. */
	@Test
	public void feedbackIsSentAsReport() throws Exception {
		StandInServer server = new StandInServer(0);
		try {
			prefs().edit().putString("reportserver", server.url()).commit();
			restartApplication();
			shadowOf(AccountManager.get(app)).addAccount(new Account("gran@example.org", "com.google"));

			Feedback feedback = start(Feedback.class);
			click(feedback, R.id.footer_btn_2);
			assertEquals(string(R.string.no_feedback), lastToast());
			assertFalse(feedback.isFinishing());

			click(feedback, R.id.feedbackText);
			IntentForResult edit = shadowOf(feedback).peekNextStartedActivityForResult();
			assertEquals(Feedback.FEEDBACK_REQUEST_TEXT_CODE, edit.requestCode);
			WriteFeedback write = start(WriteFeedback.class, edit.intent);
			type(write, R.id.et_email_input_text, "The SOS button is great");
			click(write, R.id.footer_btn_2);
			assertEquals(Feedback.FEEDBACK_REQUEST_TEXT_OK, shadowOf(write).getResultCode());
			shadowOf(feedback).receiveResult(edit.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());

			((CheckBox) feedback.findViewById(R.id.sendMail)).setChecked(true);
			click(feedback, R.id.footer_btn_2);
			assertTrue(feedback.isFinishing());
			String custom = awaitReport(server).get("CUSTOM_DATA");
			assertTrue(custom, custom.contains("Feedback: = The SOS button is great"));
			assertTrue(custom, custom.contains("Email address: = gran@example.org"));
		} finally {
			server.stop();
		}
	}

	/** The messaging account screen keeps a complete username and password only. */
	@Test
	public void rabbitRegistrationStoresTheAccount() {
		RabbitRegistrationActivity account = start(RabbitRegistrationActivity.class);
		type(account, R.id.et_enter_rabbit_uname, "gran");
		click(account, R.id.btn_sms_keyboard_2_3);
		assertEquals(string(R.string.rabbit_uname_pass_nonempty).toUpperCase(), lastToast());
		assertFalse(account.isFinishing());
		type(account, R.id.et_rabbit_pass, "s3cret");
		click(account, R.id.btn_sms_keyboard_2_3);
		assertTrue(account.isFinishing());
		assertEquals("gran", prefs().getString("me.fenvoza.simplephone.library.rabbit.username", null));
		assertEquals("s3cret", prefs().getString("me.fenvoza.simplephone.library.rabbit.password", null));
	}

	private static void enter(Activity screen, String text) {
		type(screen, R.id.et_enter_mac, text);
		click(screen, R.id.btn_sms_keyboard_2_3);
	}

	/**
	 * Starts the application again with the current settings, as a new process would. ACRA keeps
	 * its first start in a static field, which outlives Robolectric's per-test application.
	 */
	private void restartApplication() throws Exception {
		Field started = ACRA.class.getDeclaredField("mApplication");
		started.setAccessible(true);
		started.set(null, null);
		app.onCreate();
	}

	private static Map<String, String> awaitReport(StandInServer server) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			List<Map<String, String>> reports = server.reports();
			if (!reports.isEmpty()) {
				return reports.get(0);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no report reached the server");
	}

	private String string(int id) {
		return app.getString(id);
	}
}
