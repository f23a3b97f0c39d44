package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.HomeDevice.click;
import static me.fenvoza.simplephone.HomeDevice.lastToast;
import static me.fenvoza.simplephone.HomeDevice.nextStarted;
import static me.fenvoza.simplephone.HomeDevice.prefs;
import static me.fenvoza.simplephone.HomeDevice.start;
import static me.fenvoza.simplephone.HomeDevice.startResolved;
import static me.fenvoza.simplephone.HomeDevice.text;
import static me.fenvoza.simplephone.HomeDevice.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import me.fenvoza.library.gui.Feedback;
import me.fenvoza.library.gui.GetDocsActivity;
import me.fenvoza.library.gui.Info;
import me.fenvoza.library.gui.Links;
import me.fenvoza.library.gui.PasswordInputActivity;
import me.fenvoza.library.gui.QuickStartActivity;
import me.fenvoza.library.gui.RabbitRegistrationActivity;
import me.fenvoza.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTelephony;

import si.torvenia.library.mobilisuperlibrary.R;

/** Jobs of the simple phone's menu and settings, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	private static final int MENU_REQUEST = 268435456, EXIT = 16777217;
	private static final String SAVED_PASSWORD = "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword";
	private static final String RABBIT_USER = "me.fenvoza.simplephone.library.rabbit.username";
	private static final String RABBIT_PASSWORD = "me.fenvoza.simplephone.library.rabbit.password";

	/** Back opens the menu; its eight buttons open their screens; exit ends the opener. */
	@Test
	public void backOpensMenuWhoseButtonsOpenTheirScreens() {
		Info screen = start(Info.class);
		screen.onBackPressed();
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MENU_REQUEST, request.requestCode);
		Menu menu = (Menu) startResolved(request.intent);

		String[] opens = { ContactSelectionActivity.class.getName(), Settings.class.getName(),
				ToolsActivity.class.getName(), GetDocsActivity.class.getName(), Info.class.getName(),
				Feedback.class.getName(), Links.class.getName() };
		for (int i = 0; i < opens.length; i++) {
			click(menu, button(i));
			assertEquals(opens[i], nextStarted(menu));
		}
		assertFalse("exit is offered only to the home screen", menu.findViewById(button(7)).isEnabled());
		click(menu, R.id.footer_btn_0);
		assertEquals(QuickStartActivity.class.getName(), nextStarted(menu));
	}

	/** The home screen's way in: password, then the menu with exit, whose result ends both. */
	@Test
	public void passwordOpensMenuAndExitFinishesTheOpener() {
		prefs().edit().putBoolean("password_protection_on_off", true).putString(SAVED_PASSWORD, "rose").commit();
		Info screen = start(Info.class);
		screen.onBackPressed();
		Intent ask = shadowOf(screen).getNextStartedActivity();
		// Launcher2 adds the exit button to the same request.
		PasswordInputActivity password = (PasswordInputActivity) startResolved(ask.putExtra("exit_btn", true));
		type(password, R.id.et_enter_mac, "rose");
		click(password, R.id.btn_sms_keyboard_2_3);
		IntentForResult request = shadowOf(password).peekNextStartedActivityForResult();
		assertEquals(MENU_REQUEST, request.requestCode);

		Menu menu = (Menu) startResolved(request.intent);
		click(menu, button(7));
		assertTrue(menu.isFinishing());
		assertEquals(EXIT, shadowOf(menu).getResultCode());
		shadowOf(password).receiveResult(request.intent, EXIT, null);
		assertTrue(password.isFinishing());
		assertEquals(EXIT, shadowOf(password).getResultCode());
	}

	/** Menu → Settings → a subscreen toggle stores its key; Help explains it; Tools and advanced settings open. */
	@Test
	public void settingsSubscreensStoreTheirToggles() {
		Menu menu = start(Menu.class);
		click(menu, button(1));
		Settings settings = (Settings) startResolved(shadowOf(menu).getNextStartedActivity());
		clickEntry(settings, R.string.phone);
		Intent phone = shadowOf(settings).getNextStartedActivity();
		assertEquals("Phone", phone.getStringExtra(SettingsSubscreen.EXTRA_SETTINGS_SUBSCREEN));

		SettingsSubscreen subscreen = (SettingsSubscreen) startResolved(phone);
		clickEntry(subscreen, R.string.only_calls_from_carers);
		assertTrue(prefs().getBoolean("settings_only_carers_calls", false));
		click(subscreen, R.id.footer_btn_2);
		Activity help = startResolved(shadowOf(subscreen).getNextStartedActivity());
		assertTrue(text(help, R.id.helpText).contains(string(R.string.help_manage_contacts).toUpperCase()));

		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms"); // a phone's own SMS app
		SettingsSubscreen sms = start(SettingsSubscreen.class, subscreen("SMS"));
		clickEntry(sms, R.string.only_text_from_carers);
		assertTrue(prefs().getBoolean("settings_only_carers_messages", false));
		clickEntry(sms, R.string.default_sms_app);
		Intent role = shadowOf(sms).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, role.getAction());
		assertEquals(sms.getPackageName(), role.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		prefs().edit().putBoolean("screen_settings_advanced_setts", true).commit();
		click(menu, button(1));
		assertTrue(startResolved(shadowOf(menu).getNextStartedActivity()) instanceof AdvancedSettings);
	}

	/** On a phone with no default SMS app the SMS settings open and offer to make this app the default. */
	@Test
	public void smsSettingsOpenWithoutADefaultSmsApp() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
		SettingsSubscreen sms = start(SettingsSubscreen.class, subscreen("SMS"));
		clickEntry(sms, R.string.default_sms_app);
		assertEquals(sms.getPackageName(), shadowOf(sms).getNextStartedActivity()
				.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}

	/** Keys written by the toggles are the ones the other screens read. */
	@Test
	public void settingsTogglesReachTheScreensThatReadThem() {
		SettingsSubscreen ui = start(SettingsSubscreen.class, subscreen("UserInterface"));
		clickEntry(ui, R.string.show_help);
		clickEntry(ui, R.string.use_big_small_font);
		Info info = start(Info.class);
		assertEquals(22f, ((TextView) info.findViewById(R.id.tv_info_text)).getTextSize(), 0.5f);
		Menu menu = start(Menu.class);
		menu.findViewById(button(4)).performLongClick();
		assertNull(nextStarted(menu));

		prefs().edit().putString(SAVED_PASSWORD, "rose").commit();
		SettingsSubscreen other = start(SettingsSubscreen.class, subscreen("Other"));
		clickEntry(other, R.string.password_protection);
		info.onBackPressed();
		assertEquals(PasswordInputActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager()
						.resolveActivity(shadowOf(info).getNextStartedActivity(), 0).activityInfo.name);

		clickEntry(other, R.string.developers_mode);
		IntentForResult code = shadowOf(other).peekNextStartedActivityForResult();
		assertTrue(code.intent.getBooleanExtra("developers_mode", false));
		shadowOf(other).receiveResult(code.intent, 321654, null);
		assertTrue(prefs().getBoolean("settings_developers_mode", false));
	}

	/** The use_rabbit toggle signs in on the account server, registers a new user there, or turns off. */
	@Test
	public void rabbitToggleSignsInOrRegisters() throws Exception {
		StandInServer server = new StandInServer(0);
		try {
			prefs().edit().putString("accountserver", server.url()).commit();
			SettingsSubscreen sensors = start(SettingsSubscreen.class, subscreen("Sensor"));
			clickEntry(sensors, R.string.rabbit);
			SettingsSubscreen rabbit = (SettingsSubscreen) startResolved(shadowOf(sensors).getNextStartedActivity());
			clickEntry(rabbit, R.string.rabbit_use);
			assertEquals(RabbitRegistrationActivity.class.getName(), nextStarted(rabbit));

			prefs().edit().putString(RABBIT_USER, "gran").putString(RABBIT_PASSWORD, "s3cret").commit();
			clickEntry(start(SettingsSubscreen.class, subscreen("Rabbit")), R.string.rabbit_use);
			// the click returns at once; the server's answer is shown when it comes
			assertNotEquals(string(R.string.rabbit_authentication_successful).toUpperCase(), lastToast());
			awaitToast(string(R.string.rabbit_authentication_successful).toUpperCase());
			assertEquals("s3cret", server.users().get("gran"));
			assertEquals(string(R.string.rabbit_authentication_successful).toUpperCase(), lastToast());
			assertTrue(prefs().getBoolean("use_rabbit", false));
			clickEntry(rabbit = start(SettingsSubscreen.class, subscreen("Rabbit")), R.string.rabbit_use);
			assertFalse(prefs().getBoolean("use_rabbit", true));
			clickEntry(rabbit, R.string.rabbit_use);
			awaitToast(string(R.string.rabbit_authentication_successful).toUpperCase());
			assertTrue(prefs().getBoolean("use_rabbit", false));
			clickEntry(rabbit, R.string.rabbit_use);
			assertFalse(prefs().getBoolean("use_rabbit", true));
			assertEquals(string(R.string.rabbit_disconnected), lastToast());

			prefs().edit().putString(RABBIT_PASSWORD, "guess").commit();
			clickEntry(rabbit = start(SettingsSubscreen.class, subscreen("Rabbit")), R.string.rabbit_use);
			awaitToast(string(R.string.rabbit_authentication_failed).toUpperCase());
			assertEquals(string(R.string.rabbit_authentication_failed).toUpperCase(), lastToast());
			assertTrue(rabbit.isFinishing());
			assertEquals("[/authenticateUser.php, /addUser.php, /authenticateUser.php, /authenticateUser.php, /addUser.php]",
					server.requests().toString());
		} finally {
			server.stop();
		}
	}

	/** Settings → share settings lists the settings files; the unlocked one gets the phone's settings. */
	@Test
	public void shareSettingsWritesTheUnlockedFile() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "testExport");
		dir.mkdirs();
		new File(dir, "mum.xml").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		prefs().edit().putBoolean("show_help", false).commit();
		Settings settings = start(Settings.class);
		clickEntry(settings, R.string.share_settings);
		ShareSettingsActivity share = (ShareSettingsActivity) startResolved(shadowOf(settings).getNextStartedActivity());
		ListView files = (ListView) share.findViewById(R.id.listViewSettingXMLFiles);
		assertEquals(1, files.getAdapter().getCount());

		share.unlockedXML = "mum.xml"; // what the carer's edit_settings reply from "mum" sets
		shadowOf(files).performItemClick(0);
		String written = new String(Files.readAllBytes(new File(dir, "orig.xml").toPath()), "UTF-8");
		assertTrue(written, written.contains("<id>show_help</id>"));
		assertTrue(written, written.contains("<value>false</value>"));
		click(share, R.id.footer_btn_share_settings);
		assertTrue(share.isFinishing());
	}

	/** Runs what the server calls, made off the UI thread, hand back to it, until this toast shows. */
	private static void awaitToast(String toast) throws InterruptedException {
		for (int i = 0; i < 500 && !toast.equals(lastToast()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent subscreen(String which) {
		return new Intent(RuntimeEnvironment.getApplication(), SettingsSubscreen.class)
				.putExtra(SettingsSubscreen.EXTRA_SETTINGS_SUBSCREEN, which);
	}

	/** Pages through a settings list and clicks the entry with this title. */
	static void clickEntry(Activity list, int title) {
		int[] ids = { R.id.layout_four_button_settings_0, R.id.layout_four_button_settings_1,
				R.id.layout_four_button_settings_2, R.id.layout_four_button_settings_3 };
		for (int page = 0; page < 4; page++) {
			for (int id : ids) {
				Button b = (Button) list.findViewById(id);
				if (b.getVisibility() == View.VISIBLE && b.getText().toString().startsWith(string(title).toUpperCase())) {
					b.performClick();
					return;
				}
			}
			click(list, R.id.footer_btn_0);
		}
		throw new AssertionError("no entry " + string(title));
	}

	static int button(int i) {
		int[] ids = { R.id.layout_eight_button_0, R.id.layout_eight_button_1, R.id.layout_eight_button_2,
				R.id.layout_eight_button_3, R.id.layout_eight_button_4, R.id.layout_eight_button_5,
				R.id.layout_eight_button_6, R.id.layout_eight_button_7 };
		return ids[i];
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
