package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.HomeDevice.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.customcallscreen.service.CustomCallScreenService;
import me.fenvoza.simplephone.generic.SimpleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import si.torvenia.library.mobilisuperlibrary.R;

/** The home screen and calling. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	private static final String ANA = "+38640111222", BOR = "+38640333444", ZED = "+38640999000";
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = HomeDevice.prepare();
		prefs = HomeDevice.prefs();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private <T extends View> T view(Activity a, String name) {
		return a.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	private String text(Activity a, String name) {
		return ((TextView) view(a, name)).getText().toString();
	}

	private String up(int res) {
		return app.getString(res).toUpperCase();
	}

	private int shownRes(ImageView iv) {
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	private void unreadSms() {
		ContentValues sms = new ContentValues();
		sms.put("address", BOR);
		sms.put("body", "hello");
		sms.put("read", 0);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
	}

	@Test
	public void homeShowsCarersOperatorStatusAndIcons() {
		HomeDevice.contact("ANA", ANA, true, true, "");
		HomeDevice.contact("BOR", BOR, true, false, "");
		HomeDevice.contact("AAA", ZED, false, false, "");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Simobil");
		Launcher2 home = Robolectric.buildActivity(Launcher2.class).setup().get();
		assertEquals("Simobil", text(home, "layout_launcher_tv_operater"));
		assertEquals(View.VISIBLE, view(home, "layout_launcher_ll_operater").getVisibility());
		assertEquals(View.GONE, view(home, "layout_launcher_tv_info").getVisibility());
		assertEquals(R.drawable.bat_4, shownRes(view(home, "layout_launcher_iv_battery")));
		assertEquals(R.drawable.profile_pic_speaker, shownRes(view(home, "layout_launcher_iv_profile")));
		assertEquals(R.drawable.bluetooth_off, shownRes(view(home, "layout_launcher_iv_bt")));

		// carers bar: carers first, green when active, red when not; the non-carer gets no slot
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_show_network_operator), false).commit();
		ActivityController<Launcher2> controller = Robolectric.buildActivity(Launcher2.class).setup();
		home = controller.get();
		TextView first = view(home, "layout_launcher_tv_carer_0"), second = view(home, "layout_launcher_tv_carer_1");
		assertEquals("ANA", first.getText().toString());
		assertEquals(R.drawable.green_on, shadowOf(first.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals("BOR", second.getText().toString());
		assertEquals(R.drawable.red_off, shadowOf(second.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(View.INVISIBLE, view(home, "layout_launcher_tv_carer_2").getVisibility());

		// a new missed call, then unread texts: the status text takes the bar
		HomeDevice.call(ANA, CallLog.Calls.MISSED_TYPE, true);
		controller.pause().resume();
		assertTrue(text(home, "layout_launcher_tv_info").startsWith("MISSED CALL FROM ANA AT "));
		assertEquals(View.GONE, first.getVisibility());
		view(home, "layout_launcher_ll_statusbar_root").performClick();
		Intent diary = started();
		assertEquals(CallDiary.class.getName(), target(diary));
		assertTrue(diary.getBooleanExtra(CallDiary.MISSED_CALLS, false));
		unreadSms();
		controller.pause().resume();
		assertEquals(up(R.string.unread_texts), text(home, "layout_launcher_tv_info"));
		view(home, "layout_launcher_ll_statusbar_root").performClick();
		assertEquals(MessagesRead.class.getName(), target(started()));

		// charging shows the battery animation
		HomeDevice.battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		ShadowLooper.idleMainLooper();
		assertTrue(((ImageView) view(home, "layout_launcher_iv_battery")).getDrawable() instanceof AnimationDrawable);
	}

	@Test
	public void statusTextKeepsTheHigherPriorityMessage() {
		unreadSms();
		Launcher2 home = Robolectric.buildActivity(Launcher2.class).setup().get();
		String unread = up(R.string.unread_texts);
		assertEquals(unread, text(home, "layout_launcher_tv_info"));
		// low battery (alert) replaces the unread texts (info) and the background starts flashing
		HomeDevice.battery(4, BatteryManager.BATTERY_STATUS_DISCHARGING);
		ShadowLooper.idleMainLooper();
		assertEquals((app.getString(R.string.low_bat) + " (4%)").toUpperCase(), text(home, "layout_launcher_tv_info"));
		assertEquals(R.drawable.bat_0, shownRes(view(home, "layout_launcher_iv_battery")));
		// an SMS result (critical) replaces it, from the action every sender uses
		app.sendOrderedBroadcast(new Intent("me.fenvoza.simplephone.library.SmsMessage.SENT"), null, null, null,
				Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals(up(R.string.sms_sent), text(home, "layout_launcher_tv_info"));
		// a lower one does not
		HomeDevice.battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		ShadowLooper.idleMainLooper();
		assertEquals(up(R.string.sms_sent), text(home, "layout_launcher_tv_info"));
	}

	private LauncherAppData entry(int title, String titleStr, int drawable, String action) {
		return new LauncherAppData(title, titleStr, drawable, R.string.help_no_help_available, action, app.getPackageName());
	}

	/** Adds an entry as AppSelectionActivity hands it back to the home screen's add-app button. */
	private void add(ActivityController<Launcher2> c, LauncherAppData data, int index) {
		Intent result = new Intent()
				.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", index)
				.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", data);
		c.get().onActivityResult(100, 101, result);
	}

	private Button button(Activity a, int i) {
		return view(a, "layout_launcher_button_" + i);
	}

	@Test
	public void homeButtonsActOnTheirEntries() {
		ActivityController<Launcher2> c = Robolectric.buildActivity(Launcher2.class).setup();
		Launcher2 home = c.get();
		// defaults: call, text, locate, sos | add app; the apps button pages through them and wraps
		Button apps = view(home, "layout_launcher_btn_apps");
		assertEquals(up(R.string.call), text(home, "layout_launcher_button_0_tv"));
		assertEquals(up(R.string.sos), text(home, "layout_launcher_button_3_tv"));
		assertEquals(app.getString(R.string.apps), apps.getText().toString());
		apps.performClick();
		assertEquals(up(R.string.add_app), text(home, "layout_launcher_button_0_tv"));
		assertFalse(button(home, 1).isClickable() && button(home, 1).isEnabled());
		assertEquals(app.getString(R.string.home), apps.getText().toString());
		button(home, 0).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(AppSelectionActivity.class.getName(), target(pick.intent));
		assertEquals(4, pick.intent.getIntExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", -1));
		apps.performClick();
		assertEquals(up(R.string.call), text(home, "layout_launcher_button_0_tv"));
		assertEquals(app.getString(R.string.apps), apps.getText().toString());

		shadowOf(home).clearNextStartedActivities();
		button(home, 0).performClick();
		Intent call = started();
		assertEquals(AdvancedCarerViewActivity.class.getName(), target(call));
		assertTrue(call.getBooleanExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false));
		button(home, 1).performClick();
		assertEquals(MessageWriteAdvanced.class.getName(), target(started()));
		button(home, 2).performClick();
		assertNull(started());
		assertEquals(app.getString(R.string.no_contacts_defined), HomeDevice.lastToast());

		HomeDevice.contact("ANA", ANA, true, true, "");
		c.pause().resume();
		button(home, 2).performClick();
		ShadowActivity.IntentForResult locate = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SosLocationScreen.class.getName(), target(locate.intent));
		assertEquals(350, locate.requestCode);
		button(home, 3).performClick();
		assertEquals(150, shadowOf(home).getNextStartedActivityForResult().requestCode);

		// entries picked through the add-app button, placed before "add app"
		add(c, entry(R.string.profile, "", R.drawable.launcher_app_icon_profile, "Launcher2.profile"), 4);
		add(c, entry(R.string.wifi, "", R.drawable.launcher_app_icon_wifi, "Launcher2.wifi"), 5);
		add(c, entry(R.string.bluetooth, "", R.drawable.launcher_app_icon_bluetooth, "Launcher2.bluetooth"), 6);
		add(c, entry(0, "ANA", R.drawable.call_launcher, "Launcher2.selectedCall:" + ANA), 7);
		add(c, entry(R.string.music, "", R.drawable.play_launcher, "Launcher2.music"), 8);
		view(home, "layout_launcher_btn_apps").performClick();
		assertEquals(up(R.string.profile), text(home, "layout_launcher_button_0_tv"));
		// the contact without a picture has its name on the button and no caption left from the page before
		assertEquals("ANA", button(home, 3).getText().toString());
		assertEquals("", text(home, "layout_launcher_button_3_tv"));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		button(home, 0).performClick();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(R.drawable.profile_pic_vibrate, shownRes(view(home, "layout_launcher_iv_profile")));
		button(home, 0).performClick();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		button(home, 0).performClick();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		boolean wifiWas = wifi.isWifiEnabled();
		button(home, 1).performClick();
		assertEquals(!wifiWas, wifi.isWifiEnabled());
		button(home, 2).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		button(home, 3).performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + ANA, dial.getDataString());

		view(home, "layout_launcher_btn_apps").performClick();
		shadowOf(app).checkActivities(true);
		button(home, 0).performClick();
		assertEquals("APP NOT INSTALLED!", HomeDevice.lastToast());
	}

	/** A button of an approved app that was uninstalled since. */
	@Test
	public void approvedAppButtonOfAGoneAppSaysSo() {
		ActivityController<Launcher2> c = Robolectric.buildActivity(Launcher2.class).setup();
		add(c, entry(0, "CLOCK", 0, "Launcher2.outer_approved_app:com.example.clock"), 4);
		view(c.get(), "layout_launcher_btn_apps").performClick();
		button(c.get(), 0).performClick();
		assertEquals("APP NOT INSTALLED!", HomeDevice.lastToast());
	}

	/** "Active" from a number of no contact is no text to show. */
	@Test
	public void activeSmsFromAStrangerShowsNoStatusText() {
		Launcher2 home = Robolectric.buildActivity(Launcher2.class).setup().get();
		app.sendBroadcast(HomeDevice.sms(ZED, "Active"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, view(home, "layout_launcher_tv_info").getVisibility());
	}

	@Test
	public void contactListCallsSearchesAndAdds() {
		HomeDevice.contact("ANA", ANA, true, true, "");
		for (int i = 0; i < 8; i++) {
			HomeDevice.contact("Z" + i, "+3864050000" + i, false, false, "");
		}
		HomeDevice.call(BOR, CallLog.Calls.INCOMING_TYPE, false);
		ActivityController<AdvancedCarerViewActivity> c = Robolectric.buildActivity(AdvancedCarerViewActivity.class,
				new Intent().putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", true)).setup();
		AdvancedCarerViewActivity list = c.get();
		assertEquals("ANA", text(list, "layout_four_button_0"));
		((Button) view(list, "layout_four_button_0")).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ANA, call.getDataString());
		assertEquals(PhoneNumberUtils.formatNumber(ANA),
				prefs.getString(AdvancedCarerViewActivity.PREFS_CUSTOM_CALLER_OUTGOING_PHONE_NUM, null));
		view(list, "footer_btn_1").performClick();
		assertEquals(AdvancedDialerActivity.class.getName(), target(started()));
		view(list, "footer_btn_2").performClick();
		assertEquals(CallDiary.class.getName(), target(started()));

		// search by name through the name-entry screen
		view(list, "header_button_1").performClick();
		ShadowActivity.IntentForResult search = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(EnterContactData.class.getName(), target(search.intent));
		EnterContactData enter = Robolectric.buildActivity(EnterContactData.class, search.intent).setup().get();
		((TextView) view(enter, "single_line_text_area")).setText("z3");
		view(enter, "footer_btn_2").performClick();
		assertEquals(AdvancedCarerViewActivity.RESULT_NAME, shadowOf(enter).getResultCode());
		c.pause();
		shadowOf(list).receiveResult(search.intent, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
		c.resume();
		assertEquals("Z3", text(list, "layout_four_button_0"));
		assertEquals(app.getString(R.string.add_new), text(list, "layout_four_button_1"));

		view(list, "header_button_2").performClick();
		Intent add = started();
		assertEquals(DefineContactActivity.class.getName(), target(add));
		assertEquals(-1, add.getIntExtra(AdvancedCarerViewActivity.DEFINE_CARER_INDEX, 0));

		// the dialer setting, as the settings screen stores it, hides the number button
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_show_dialer), false).commit();
		c.pause().resume();
		assertFalse(view(list, "footer_btn_1").isEnabled());
	}

	private AdvancedDialerActivity dialer(String screen, String text, String digits) {
		Intent i = new Intent(app, AdvancedDialerActivity.class);
		if (text != null) {
			i.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", screen)
					.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", text);
		}
		AdvancedDialerActivity d = Robolectric.buildActivity(AdvancedDialerActivity.class, i).setup().get();
		for (char digit : digits.toCharArray()) {
			view(d, "btn_dial_" + digit).performClick();
		}
		view(d, "btn_dial_call").performClick();
		return d;
	}

	@Test
	public void dialerCallsSendsAndPicksARecipient() {
		dialer(null, null, "040123");
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:040123", call.getDataString());

		AdvancedDialerActivity sos = dialer("SOS", "HELP ME", "041");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("041", sms.getDestinationAddress());
		assertEquals("HELP ME", sms.getText());
		assertEquals("me.fenvoza.simplephone.library.SmsMessage.SENT", shadowOf(sms.getSentIntent()).getSavedIntent().getAction());
		assertEquals(150, shadowOf(sos).getResultCode());
		assertTrue(sos.isFinishing());
		assertEquals(350, shadowOf(dialer("LOCATE", "WHERE", "042")).getResultCode());

		// back from the SOS dialer cancels and keeps the number as a draft
		AdvancedDialerActivity back = dialer("SOS", "HELP ME", "");
		view(back, "btn_dial_4").performClick();
		view(back, "imageBtnBack").performClick();
		assertEquals(250, shadowOf(back).getResultCode());
		assertEquals("4", prefs.getString("sms_sender_persistent_phone_num", null));
		prefs.edit().remove("sms_sender_persistent_phone_num").commit();

		// recipient mode stores the number, sends nothing and tells the message screen
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		AdvancedDialerActivity pick = dialer("SMS", "sms", "043");
		assertTrue(pick.isFinishing());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals("043", app.getSharedPreferences("prefs.text.msgs.simple", 0).getString("recepient_number", null));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> "get.recipient.dialer.data".equals(b.getAction())));
	}

	/** An SOS text with its location is longer than one SMS; it goes out in parts. */
	@Test
	public void dialerSendsALongTextInParts() {
		String text = "I have a problem. Please help me.\n\n Google Maps link: http://maps.google.com/maps?f=q&z=19&q=46.0512345678+14.5054321987"
				+ " at 15. 01. 2024, 12:00:00 in 12.345678m radius.";
		assertEquals(150, shadowOf(dialer("SOS", text, "041")).getResultCode());
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("041", sms.getDestinationAddress());
		assertEquals(2, sms.getParts().size());
		assertEquals(text, String.join("", sms.getParts()));
	}

	private int callCount() {
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void callLogListsMarksReadDeletesAndCallsBack() {
		HomeDevice.contact("BOR", BOR, false, false, "");
		HomeDevice.call(ANA, CallLog.Calls.OUTGOING_TYPE, false);
		HomeDevice.call(BOR, CallLog.Calls.INCOMING_TYPE, false);
		HomeDevice.call(ZED, CallLog.Calls.MISSED_TYPE, true);
		CallDiary diary = Robolectric.buildActivity(CallDiary.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("1/3", text(diary, "text_area_title_index"));
		assertTrue(text(diary, "text_area_field").startsWith(ZED));
		assertTrue(text(diary, "text_area_field").endsWith(up(R.string.missed_c)));
		// shown once: no longer new, and read
		Cursor row = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number=?", new String[] { ZED }, null);
		row.moveToFirst();
		assertEquals(0, row.getInt(row.getColumnIndex(CallLog.Calls.NEW)));
		assertEquals(1, row.getInt(row.getColumnIndex(CallLog.Calls.IS_READ)));
		row.close();

		view(diary, "footer_btn_2").performClick();
		assertEquals("2/3", text(diary, "text_area_title_index"));
		assertEquals("BOR", text(diary, "text_area_title_name"));
		view(diary, "footer_btn_1").performClick();
		assertEquals(2, callCount());
		assertEquals("2/2", text(diary, "text_area_title_index"));
		view(diary, "footer_btn_0").performClick();
		assertEquals("tel:" + ANA, started().getDataString());

		CallDiary missed = Robolectric.buildActivity(CallDiary.class,
				new Intent().putExtra(CallDiary.MISSED_CALLS, true)).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("1/1", text(missed, "text_area_title_index"));
	}

	/** Menu → Tools → Lock home screen sets this app as the default home, and clears it. */
	@Test
	public void lockSetsAndClearsTheDefaultHome() {
		Menu menu = HomeDevice.start(Menu.class);
		ToolsActivity tools = HomeDevice.open(ToolsActivity.class, menu, app.getString(R.string.tools));
		HomeDevice.click(tools, app.getString(R.string.lock_unlock));
		Intent open = started();
		assertEquals(LockscreenActivity.class.getName(), target(open));
		ActivityController<LockscreenActivity> c = Robolectric.buildActivity(LockscreenActivity.class, open).setup();
		LockscreenActivity lock = c.get();
		assertTrue(view(lock, "footer_btn_0").isEnabled());
		assertFalse(view(lock, "footer_btn_1").isEnabled());
		view(lock, "footer_btn_0").performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_MAIN, chooser.getAction());
		assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));

		// the user picks this app as the home screen in the system's chooser
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
				new ComponentName(app, Launcher2.class));
		c.pause().resume();
		assertFalse(view(lock, "footer_btn_0").isEnabled());
		assertTrue(view(lock, "footer_btn_1").isEnabled());

		view(lock, "footer_btn_1").performClick();
		assertFalse(SimpleUtil.isOurLauncherDefault(app));
		assertEquals(app.getString(R.string.lockscreen_toast_unlocked), HomeDevice.lastToast());
		assertTrue(view(lock, "footer_btn_0").isEnabled());
	}

	@Test
	public void onlyOtherScreensGoHomeAfterTwoIdleMinutes() {
		Launcher2 home = Robolectric.buildActivity(Launcher2.class).setup().get();
		CallDiary diary = Robolectric.buildActivity(CallDiary.class).setup().get();
		ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
		assertTrue(diary.isFinishing());
		assertFalse(home.isFinishing());
	}

	/** The system's PHONE_STATE broadcast, to the receivers that the manifest declares for it. */
	private void phoneState(String state, String number) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
				: TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK
				: TelephonyManager.CALL_STATE_IDLE, number);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		ShadowLooper.idleMainLooper();
	}

	private List<View> overlays() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** Records the answer that the call screen asks the system for. */
	@Implements(TelecomManager.class)
	public static class AnsweringTelecom extends ShadowTelecomManager {
		static boolean answered, ended;

		@Implementation
		@Override
		protected void acceptRingingCall() {
			answered = true;
		}

		@Implementation
		@Override
		public boolean endCall() {
			ended = true;
			return true;
		}
	}

	/** One call screen a call; it shows a carer, answers, and rejects other callers when carers-only is on. */
	@Test
	@Config(shadows = AnsweringTelecom.class)
	public void oneCallScreenShowsCarersAnswersAndRejectsOthers() {
		HomeDevice.contact("ANA", ANA, true, true, "");
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_call_screen), true)
				.putBoolean(app.getString(R.string.preference_key_settings_only_carers_calls), true)
				.putBoolean(app.getString(R.string.preference_key_settings_speakerphone), false).commit();
		int shown = overlays().size();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, ZED);
		assertEquals(shown, overlays().size());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, ANA);
		assertEquals(shown + 1, overlays().size());
		assertNull(shadowOf(app).getNextStartedService()); // no second call screen
		View overlay = overlays().get(shown);
		assertEquals("ANA", ((TextView) overlay.findViewById(R.id.tv_caller_calling)).getText().toString());
		assertEquals(up(R.string.calling), ((TextView) overlay.findViewById(R.id.header_textview)).getText().toString().toUpperCase());
		overlay.findViewById(R.id.btn_caller_answer).performClick();
		assertTrue(AnsweringTelecom.answered);

		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertFalse(overlay.findViewById(R.id.btn_caller_answer).isClickable());
		assertEquals(View.GONE, overlay.findViewById(R.id.btn_caller_dismiss).getVisibility());
		// the speakerphone setting (stored under its bare key) is off
		assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(shown, overlays().size());
	}

	/** With carers-only on, a stranger's ringing call is ended, but a call already off the hook is not. */
	@Test
	@Config(shadows = AnsweringTelecom.class)
	public void carersOnlyEndsRingingCallsButNoCallOffTheHook() {
		AnsweringTelecom.ended = false;
		ShadowSettings.setCanDrawOverlays(true);
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_call_screen), true)
				.putBoolean(app.getString(R.string.preference_key_settings_only_carers_calls), true).commit();
		CustomCallScreenService service = Robolectric.buildService(CustomCallScreenService.class).create().get();
		service.onStartCommand(new Intent().putExtra(CustomCallScreenService.SHOW_ANSWER_BUTTON_EXTRA, false)
				.putExtra(CustomCallScreenService.PHONE_NUMBER_EXTRA, ZED), 0, 1);
		assertFalse(AnsweringTelecom.ended);
		service.onStartCommand(new Intent().putExtra(CustomCallScreenService.PHONE_NUMBER_EXTRA, ZED), 0, 2);
		assertTrue(AnsweringTelecom.ended);
	}

	/** The system restarts the sticky call screen with no intent; it keeps running without a screen. */
	@Test
	public void callScreenRestartedWithoutIntentKeepsRunning() {
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_call_screen), true).commit();
		int shown = overlays().size();
		CustomCallScreenService service = Robolectric.buildService(CustomCallScreenService.class).create().get();
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		assertEquals(shown, overlays().size());
	}
}
