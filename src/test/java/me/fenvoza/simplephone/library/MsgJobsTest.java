package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.HomeDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.generic.SimpleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import si.torvenia.library.mobilisuperlibrary.R;

/** Text messages, predefined messages, carer active/inactive and remote settings. */
@RunWith(RobolectricTestRunner.class)
public class MsgJobsTest {

	static final String CARER = "+38640111222", STRANGER = "+38640999888";
	private final Application app = RuntimeEnvironment.getApplication();

	/** The phone as the app finds it, with one carer "Ann". */
	@Before
	public void phone() {
		HomeDevice.prepare();
		HomeDevice.contact("Ann", CARER, true, false, "ann-topic");
	}

	@Test
	public void freeTextSmsGoesToThePickedRecipient() {
		MessageWriteAdvanced write = Robolectric.buildActivity(MessageWriteAdvanced.class).setup().get();
		write.findViewById(R.id.et_recipient).performClick();
		pickFirstContact(shadowOf(write).getNextStartedActivityForResult().intent);
		assertEquals("ANN", text(write, R.id.et_recipient));

		write.findViewById(R.id.et_message).performClick();
		AdvancedSmsSenderActivity sender = Robolectric.buildActivity(AdvancedSmsSenderActivity.class,
				shadowOf(write).getNextStartedActivity()).setup().get();
		sender.findViewById(R.id.btn_sms_keyboard_0_0).performClick();
		sender.findViewById(R.id.btn_sms_keyboard_1_1).performClick();
		String typed = text(sender, R.id.et_sms_input_text);
		assertEquals(2, typed.length());
		sender.findViewById(R.id.btn_sms_keyboard_2_3).performClick(); // done
		ShadowLooper.idleMainLooper();
		assertTrue(sender.isFinishing());
		assertEquals(typed, text(write, R.id.et_message));

		write.findViewById(R.id.footer_btn_0).performClick();
		assertSms(CARER, typed);
		assertTrue(write.isFinishing());
	}

	/** A number dialled in the advanced writer that belongs to a contact shows her name but is texted at the number. */
	@Test
	public void dialledContactNumberIsTextedAtTheNumber() {
		HomeDevice.contact("Bob", "040333444", false, false, null);
		app.getSharedPreferences("prefs.text.msgs.simple", 0).edit()
				.putString(TextMessagesAdvancedActivity.TEXT_MESSAGE, "On my way").commit();
		TextMessagesAdvancedActivity write = Robolectric.buildActivity(TextMessagesAdvancedActivity.class).setup().get();
		write.findViewById(R.id.btn_dialer).performClick();
		AdvancedDialerActivity dialer = Robolectric.buildActivity(AdvancedDialerActivity.class,
				shadowOf(write).getNextStartedActivity()).setup().get();
		for (char digit : "040333444".toCharArray()) {
			dialer.findViewById(dialer.getResources().getIdentifier("btn_dial_" + digit, "id", app.getPackageName())).performClick();
		}
		dialer.findViewById(R.id.btn_dial_call).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("BOB", text(write, R.id.et_recipient));

		write.findViewById(R.id.footer_btn_2).performClick();
		assertSms("040333444", "On my way");
	}

	@Test
	public void predefinedSmsIsPagedPickedAndSent() {
		ActivityController<MessagesWriteSimple> c = Robolectric.buildActivity(MessagesWriteSimple.class).setup();
		MessagesWriteSimple write = c.get();
		assertEquals("Please call me.", text(write, R.id.btn_msg1));
		assertEquals("I am fine.", text(write, R.id.btn_msg2));
		write.findViewById(R.id.btn_next).performClick();
		assertEquals("I am at home.", text(write, R.id.btn_msg1));
		write.findViewById(R.id.btn_msg2).performClick();

		write.findViewById(R.id.btn_recipient).performClick();
		c.pause();
		pickFirstContact(shadowOf(write).getNextStartedActivityForResult().intent);
		c.resume();
		assertEquals("Ann", text(write, R.id.btn_recipient));

		write.findViewById(R.id.btn_ok).performClick();
		assertSms(CARER, "I will be late.");
	}

	@Test
	public void inboxIsReadOneByOneMarkedReadAnsweredAndDeleted() {
		inbox(STRANGER, "Old news", 1700000000000L, 1);
		Uri fromCarer = inbox(CARER, "Dinner at six?", 1700000060000L, 0);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		ActivityController<MessagesRead> c = Robolectric.buildActivity(MessagesRead.class).setup();
		MessagesRead read = c.get();
		c.windowFocusChanged(true);
		waitFor(() -> text(read, R.id.text_area_title_index).equals("1/2"));

		TextView area = read.findViewById(R.id.text_area_field);
		assertEquals(Color.RED, area.getCurrentTextColor()); // shown unread
		assertEquals("ANN", text(read, R.id.text_area_title_name));
		assertTrue(pages(read).endsWith("\nDINNER AT SIX?"));
		assertEquals(1, column(fromCarer, "read"));
		assertSms(CARER, app.getString(R.string.auto_sms_reply_sms_read));

		read.findViewById(R.id.next_more_btn).performClick();
		assertEquals("2/2", text(read, R.id.text_area_title_index));
		assertTrue(pages(read).endsWith("\nOLD NEWS"));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()); // no reply: read already
		read.findViewById(R.id.footer_btn_1).performClick(); // delete (default SMS app)
		assertEquals("1/1", text(read, R.id.text_area_title_index));
		assertEquals(1, count(Uri.parse("content://sms/inbox")));

		read.findViewById(R.id.footer_btn_0).performClick(); // reply
		Intent reply = shadowOf(read).getNextStartedActivity();
		assertEquals(MessageWriteAdvanced.class.getName(), reply.getComponent().getClassName());
		MessageWriteAdvanced write = Robolectric.buildActivity(MessageWriteAdvanced.class, reply).setup().get();
		assertEquals("ANN", text(write, R.id.et_recipient));
	}

	@Test
	public void predefinedMessagesAreEditedDeletedAndAdded() {
		ActivityController<PredefinedMessageSelectionActivity> c =
				Robolectric.buildActivity(PredefinedMessageSelectionActivity.class).setup();
		PredefinedMessageSelectionActivity list = c.get();
		assertEquals("Please call me.", text(list, R.id.layout_four_button_0));

		edit(c, R.id.layout_four_button_0, R.id.footer_btn_1); // edit: one key more, saved
		String edited = messages().get(0);
		assertTrue(edited, edited.startsWith("PLEASE CALL ME.") && edited.length() == 16);
		assertEquals(edited, text(list, R.id.layout_four_button_0));

		edit(c, R.id.layout_four_button_1, R.id.footer_btn_2); // delete "I am fine."
		assertEquals(6, messages().size());
		assertEquals("I am at home.", messages().get(1));

		list.findViewById(R.id.footer_btn_0).performClick(); // next page: 4, 5 and "add new"
		assertEquals(app.getString(R.string.add_new), text(list, R.id.layout_four_button_2));
		edit(c, R.id.layout_four_button_2, R.id.footer_btn_1);
		assertEquals(7, messages().size());
		assertEquals(1, messages().get(6).length());
	}

	@Test
	public void carerSetsHerselfActiveAndInactiveBySms() {
		app.sendBroadcast(HomeDevice.sms(CARER, "Active"));
		ShadowLooper.idleMainLooper();
		assertTrue(SimpleUtil.getContact(app, CARER).isActive()); // CarerActiveSmsReciever

		home();
		app.sendBroadcast(HomeDevice.sms(CARER, "@inactive"));
		ShadowLooper.idleMainLooper();
		run(CarerActiveStatus.class);
		assertFalse(SimpleUtil.getContact(app, CARER).isActive());
		assertSms(CARER, app.getString(R.string.change_active_success_inactive));

		app.sendBroadcast(HomeDevice.sms(STRANGER, "@active"));
		ShadowLooper.idleMainLooper();
		run(CarerActiveStatus.class);
		assertSms(STRANGER, app.getString(R.string.change_active_failed_no_carer));
	}

	@Test
	public void carerChangesSettingsBySms() {
		home();
		setTopActivity(ContactSelectionActivity.class);
		app.sendBroadcast(HomeDevice.sms(CARER, "@settings vibrate 0 sound 0 addcarer Cid +38640555666"));
		ShadowLooper.idleMainLooper();
		run(RemoteSettingsUpdate.class);
		SharedPreferences prefs = HomeDevice.prefs();
		assertFalse(prefs.getBoolean(app.getString(R.string.preference_key_settings_vibrate), true));
		assertFalse(prefs.getBoolean(app.getString(R.string.preference_key_settings_sound), true));
		Contact cid = SimpleUtil.getContact(app, "+38640555666");
		assertTrue(cid.isCarer() && !cid.isActive());
		assertSms(CARER, app.getString(R.string.change_settings_sms_success));
		assertTrue(sentActions().contains(ContactSelectionActivity.ResponseReceiverCarer.ACTION_RESP));

		app.sendBroadcast(HomeDevice.sms(CARER, "@settings addmsg \"Call me later\" addcontact Bob +38640333444"));
		ShadowLooper.idleMainLooper();
		run(RemoteSettingsUpdate.class);
		assertTrue(messages().contains("Call me later"));
		assertFalse(SimpleUtil.getContact(app, "+38640333444").isCarer());
	}

	/** Over the messaging service a carer is known by her messaging id, and is answered on it. */
	@Test
	public void carerChangesSettingsOverTheMessagingService() {
		home();
		app.sendBroadcast(new Intent("me.fenvoza.simplephone.library.messaging.receiver")
				.putExtra("message", "@settings vibrate 0|ann-topic|phone-topic|0"));
		ShadowLooper.idleMainLooper();
		run(RemoteSettingsUpdate.class);
		assertFalse(HomeDevice.prefs().getBoolean(app.getString(R.string.preference_key_settings_vibrate), true));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent answer = sent.get(sent.size() - 1);
		assertEquals("ann-topic", answer.getStringExtra("topic"));
		assertEquals(app.getString(R.string.change_settings_sms_success), answer.getStringExtra("message"));
	}

	/** A wrong value, or a sender who is no carer, changes nothing and is answered with the reason. */
	@Test
	public void remoteSettingsRejectWrongValuesAndStrangers() {
		SharedPreferences prefs = HomeDevice.prefs();
		runSettings(CARER, "@settings speakerphone 0 vibrate 2");
		assertFalse(prefs.contains(app.getString(R.string.preference_key_settings_speakerphone)));
		assertSms(CARER, app.getString(R.string.change_settings_sms_vibrate_error));

		runSettings(CARER, "@settings addmsg \"unterminated");
		assertSms(CARER, app.getString(R.string.change_settings_sms_add_predef_msg_error));

		runSettings(CARER, "@settings volume 1");
		assertSms(CARER, app.getString(R.string.change_settings_sms_error) + " volume");

		runSettings(STRANGER, "@settings password 1");
		assertFalse(prefs.contains(app.getString(R.string.preference_key_settings_password)));
		assertSms(STRANGER, app.getString(R.string.change_settings_sms_noCarer_error));
	}

	/** In simple mode a recipient picked from the advanced writer (opened by Reply) lands in the simple writer. */
	@Test
	public void recipientPickedInSimpleModeReachesTheSimpleWriter() {
		HomeDevice.prefs().edit()
				.putBoolean(app.getString(R.string.preference_key_settings_advanced_mode), false).commit();
		MessagesWriteSimple simple = Robolectric.buildActivity(MessagesWriteSimple.class).setup().get();
		MessageWriteAdvanced write = Robolectric.buildActivity(MessageWriteAdvanced.class).setup().get();
		write.findViewById(R.id.et_recipient).performClick();
		pickFirstContact(shadowOf(write).getNextStartedActivityForResult().intent);
		assertEquals("Ann", text(simple, R.id.btn_recipient));
	}

	// --- the phone's side ---

	private void home() {
		HomeDevice.home();
		setTopActivity(Launcher2.class);
	}

	/** The app's own task, as ActivityManager.getRunningTasks reports it. */
	private void setTopActivity(Class<?> top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, top);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	private void runSettings(String sender, String message) {
		setTopActivity(Launcher2.class);
		Robolectric.buildService(RemoteSettingsUpdate.class, new Intent(app, RemoteSettingsUpdate.class)
				.putExtra("message", message).putExtra("sender", sender).putExtra("transType", 0)).create()
				.startCommand(0, 1);
	}

	/** Runs the service the app last started, as Android would. */
	private void run(Class<? extends Service> service) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	private void pickFirstContact(Intent pick) {
		AdvancedCarerViewActivity picker = Robolectric.buildActivity(AdvancedCarerViewActivity.class, pick).setup().get();
		picker.findViewById(R.id.layout_four_button_0).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(picker.isFinishing());
	}

	/** Opens EnterPredefinedMessage from a list button, types one key and presses a footer button. */
	private void edit(ActivityController<PredefinedMessageSelectionActivity> c, int listButton, int footerButton) {
		c.get().findViewById(listButton).performClick();
		c.pause();
		EnterPredefinedMessage enter = Robolectric.buildActivity(EnterPredefinedMessage.class,
				shadowOf(c.get()).getNextStartedActivity()).setup().get();
		enter.findViewById(R.id.btn_sms_keyboard_0_0).performClick();
		enter.findViewById(footerButton).performClick();
		assertTrue(enter.isFinishing());
		c.resume();
	}

	private List<String> messages() {
		List<String> texts = new ArrayList<String>();
		for (PredefinedMessage m : SimpleUtil.getPredefinedMessages(app, false)) {
			texts.add(m.getData());
		}
		return texts;
	}

	/** The message shown, page after page ("more") until its last page. */
	private static String pages(MessagesRead read) {
		String shown = text(read, R.id.text_area_field);
		while (text(read, R.id.next_more_btn).equals(read.getString(R.string.more))) {
			read.findViewById(R.id.next_more_btn).performClick();
			shown += text(read, R.id.text_area_field);
		}
		return shown;
	}

	private Uri inbox(String from, String body, long date, int read) {
		ContentValues row = new ContentValues();
		row.put("address", from);
		row.put("body", body);
		row.put("date", date);
		row.put("read", read);
		return app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
	}

	private int column(Uri row, String column) {
		try (android.database.Cursor c = app.getContentResolver().query(row, new String[] { column }, null, null, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private int count(Uri uri) {
		try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	private List<String> sentActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	static void assertSms(String to, String text) {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(to, sms.getDestinationAddress());
		assertEquals(text, sms.getText());
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	static void waitFor(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
