package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import java.util.concurrent.TimeUnit;

import me.fenvoza.library.core.GPSMessageService;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.HomeDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import si.torvenia.library.mobilisuperlibrary.R;

/** SOS and Locate, and the sensors' panic path into it. */
@RunWith(RobolectricTestRunner.class)
public class SosJobsTest {

	private ActivityController<Launcher2> home;

	@Before
	public void setUp() {
		HomeDevice.prepare();
		HomeDevice.contact("Ana", "5551", true, true, "ana-id");
		HomeDevice.contact("Bor", "5552", true, true, "bor-id");
		HomeDevice.contact("Cene", "5553", false, true, null);
	}

	/** Home SOS button → 10 s countdown → SOS text with the GPS link to every carer → result 150. */
	@Test
	public void sosCountsDownAndTextsTheLocationToEveryCarer() {
		HomeDevice.location(HomeDevice.fix(46.05, 14.5), true);
		IntentForResult started = press("SOS");
		assertEquals(150, started.requestCode);
		SosLocationScreen sos = Robolectric.buildActivity(SosLocationScreen.class, started.intent).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(HomeDevice.shows(sos, "Sending SOS in 6 seconds"));
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertTrue(sos.isFinishing());
		TextSmsParams sms = lastSms();
		assertEquals("5552", sms.getDestinationAddress()); // the last of the two carers; never Cene
		assertTrue(sms.getText(), sms.getText().startsWith("I have a problem. Please help me.\n\n"));
		assertTrue(sms.getText(), sms.getText().contains("q=46.05+14.5"));
		assertEquals(150, shadowOf(sos).getResultCode());
		shadowOf(home.get()).receiveResult(started.intent, 150, null);
		assertTrue(HomeDevice.shows(home.get(), "SOS message sent"));
	}

	/** GPS and network fixes of about the same age: the SOS text holds the more accurate GPS fix. */
	@Test
	public void sosTextsTheMoreAccurateOfTwoRecentFixes() {
		Location gps = HomeDevice.fix(46.05, 14.5);
		gps.setTime(gps.getTime() - 25000);
		Location net = HomeDevice.fix(46.2, 14.9);
		net.setAccuracy(1500);
		net.setTime(net.getTime() - 20000);
		HomeDevice.location(gps, true);
		LocationManager lm = (LocationManager) HomeDevice.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
		countDown(press("SOS"));
		assertTrue(lastSms().getText(), lastSms().getText().contains("q=46.05+14.5"));
	}

	/** Locate without a fix: 850 → home starts GPSMessageService, which texts once a fix comes. */
	@Test
	public void locateWithoutFixSendsThroughGpsMessageServiceOnTheNextFix() throws Exception {
		HomeDevice.location(null, true);
		IntentForResult started = press("LOCATE");
		assertEquals(350, started.requestCode);
		SosLocationScreen locate = countDown(started);
		assertEquals(850, shadowOf(locate).getResultCode());
		assertNull(lastSms());
		shadowOf(home.get()).receiveResult(started.intent, 850, null);
		Intent retry = shadowOf(HomeDevice.app()).getNextStartedService();
		assertEquals(GPSMessageService.class.getName(), retry.getComponent().getClassName());
		assertEquals("5551", retry.getStringExtra("PhoneNum")); // first of the list: carers first
		ServiceController<GPSMessageService> gps = Robolectric.buildService(GPSMessageService.class, retry).create()
				.startCommand(0, 1);
		LocationManager lm = (LocationManager) HomeDevice.app().getSystemService(LocationManager.class);
		shadowOf(lm).simulateLocation(HomeDevice.fix(46.1, 14.6));
		ShadowLooper.idleMainLooper();
		TextSmsParams sms = lastSms();
		assertEquals("5551", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith("Please pick me up.\n\n Google Maps link:"));
		assertTrue(sms.getText(), sms.getText().contains("q=46.1+14.6"));
		// its sent report reaches the home screen's status text
		sms.getSentIntent().send(HomeDevice.app(), Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(HomeDevice.app().getString(R.string.sms_sent).toUpperCase(), HomeDevice.text(home.get(), R.id.layout_launcher_tv_info));
		gps.destroy();
	}

	/** Result codes without a usable fix, and cancelling. */
	@Test
	public void resultCodesWithoutFixAndOnCancel() {
		// SOS is sent at once with "unknown", then retried (750 → GPSMessageService with "SOS").
		HomeDevice.location(null, true);
		IntentForResult started = press("SOS");
		assertEquals(750, shadowOf(countDown(started)).getResultCode());
		assertEquals("I have a problem. Please help me.\n\nLocation unknown", lastSms().getText());
		shadowOf(home.get()).receiveResult(started.intent, 750, null);
		assertEquals("SOS", shadowOf(HomeDevice.app()).getNextStartedService().getStringExtra("Message"));
		assertEquals("", HomeDevice.prefs().getString(".sosLocationPhoneNum", null));
		// With GPS off there is nothing to wait for: locate gives 550 and sends nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		HomeDevice.location(null, false);
		HomeDevice.click(home.get(), "LOCATE");
		started = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(550, shadowOf(countDown(started)).getResultCode());
		assertNull(lastSms());
		shadowOf(home.get()).receiveResult(started.intent, 550, null);
		assertTrue(HomeDevice.shows(home.get(), "The location could not be found"));
		// Cancel during the countdown: 250 and no SMS.
		HomeDevice.click(home.get(), "SOS");
		started = shadowOf(home.get()).getNextStartedActivityForResult();
		SosLocationScreen sos = Robolectric.buildActivity(SosLocationScreen.class, started.intent).setup().get();
		HomeDevice.click(sos, "Cancel");
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals(250, shadowOf(sos).getResultCode());
		assertNull(lastSms());
	}

	/** With the messaging server on, each carer gets the SOS as a MSG to its messaging id. */
	@Test
	public void sosGoesAsMessagesWhenMessagingIsOn() {
		HomeDevice.prefs().edit().putBoolean("use_rabbit", true)
				.putString("me.fenvoza.simplephone.library.rabbit.username", "grandma").commit();
		HomeDevice.location(HomeDevice.fix(46.05, 14.5), true);
		countDown(press("SOS"));
		assertNull(lastSms());
		StringBuilder sent = new StringBuilder();
		for (Intent i : shadowOf(HomeDevice.app()).getBroadcastIntents()) {
			if ("MQTTReceiver".equals(i.getAction()) && "SendMessage".equals(i.getStringExtra("MQTTCommand"))) {
				String m = i.getStringExtra("message");
				assertTrue(m, m.startsWith("@message I have a problem. Please help me."));
				sent.append(i.getStringExtra("topic")).append(m.substring(m.indexOf('|'))).append(' ');
			}
		}
		assertEquals("ana-id|grandma|ana-id|0 bor-id|grandma|bor-id|0 ", sent.toString());
	}

	/** With the Peers sensor on the home screen, its button acts as SOS and a panic value from it opens the SOS countdown. */
	@Test
	public void peersPanicBroadcastOpensSos() {
		home = HomeDevice.home();
		Intent added = new Intent().putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", 4)
				.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP",
						new LauncherAppData(R.string.peers, "",
								0, 0, "si.torvenia.senseview.serviceblebeacons.START", "si.torvenia.senseview.serviceblebeacons"));
		home.pause();
		home.get().onActivityResult(100, 101, added); // as AppSelectionActivity returns it
		home.resume();
		assertEquals(HomeDevice.app().getString(R.string.peers).toUpperCase(), HomeDevice.text(home.get(), R.id.layout_launcher_button_3_tv));
		HomeDevice.click(home.get(), R.id.layout_launcher_button_3);
		assertEquals(150, shadowOf(home.get()).getNextStartedActivityForResult().requestCode);
		shadowOf(home.get()).clearNextStartedActivities();
		HomeDevice.app().sendBroadcast(new Intent("si.torvenia.senseview.DataBCNAPRTS")
				.putExtra("si.torvenia.senseview.DataBCNAPRTS", new double[] { 120 }));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(HomeDevice.app()).getNextStartedActivity());
		HomeDevice.app().sendBroadcast(new Intent("si.torvenia.senseview.DataBCNAPRPA")
				.putExtra("si.torvenia.senseview.DataBCNAPRPA", new double[] { 1 }));
		ShadowLooper.idleMainLooper();
		Intent sos = shadowOf(HomeDevice.app()).getNextStartedActivity();
		assertEquals(SosLocationScreen.class.getName(), sos.getComponent().getClassName());
		assertEquals("SOS", sos.getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT));
	}

	private SosLocationScreen countDown(IntentForResult started) {
		SosLocationScreen screen = Robolectric.buildActivity(SosLocationScreen.class, started.intent).setup().get();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertTrue(screen.isFinishing());
		return screen;
	}

	private IntentForResult press(String button) {
		home = HomeDevice.home();
		HomeDevice.click(home.get(), button);
		return shadowOf(home.get()).getNextStartedActivityForResult();
	}

	private static TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}
}
