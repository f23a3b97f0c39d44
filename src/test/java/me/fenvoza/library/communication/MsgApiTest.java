package me.fenvoza.library.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.library.MsgJobsTest;
import me.fenvoza.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import si.torvenia.library.mobilisuperlibrary.R;
import si.torvenia.senseview.library.SenseViewServiceAndroid;

/**
 * Carer commands: MessageReceiver on the MQTT service's broadcasts, and MessageAPI's keyword
 * receive and send over SMS, MSG and MAIL.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgApiTest {

	private static final String RECEIVER_ACTION = "me.fenvoza.simplephone.library.messaging.receiver";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> ran = new ArrayList<String>();

	@Before
	public void phone() throws Exception {
		new MsgJobsTest().phone();
	}

	@Test
	public void positionRequestIsAnsweredWithTheLastAndTheNextFix() {
		HomeDevice.home();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, HomeDevice.fix(46.05, 14.5));
		mqtt("@position refresh|ann-topic|phone-topic|0");
		assertEquals("@position 14.5;46.05;10.0|phone-topic|ann-topic|0", sent("ann-topic").get(0));
		assertTrue(sent("ann-topic").get(1).startsWith("@received  refresh |phone-topic|ann-topic|0"));

		shadowOf(lm).simulateLocation(HomeDevice.fix(46.1, 14.6));
		ShadowLooper.idleMainLooper();
		assertEquals("@position 14.6;46.1;10.0|phone-topic|ann-topic|0", last(sent("ann-topic")));

		mqtt("@position refresh|bob-topic|phone-topic|0"); // not a contact: acknowledged only
		assertEquals(1, sent("bob-topic").size());
	}

	@Test
	public void monitorRequestOpensASessionStartsTheSensorsAndAnswers() throws Exception {
		StandInServer server = new StandInServer(0);
		HomeDevice.prefs().edit().putBoolean("use_rabbit", true)
				.putString("me.fenvoza.simplephone.library.rabbit.username", "grandma")
				.putString("me.fenvoza.simplephone.library.rabbit.password", "pw")
				.putString("sensordataserver", server.url()).commit();
		try {
			HomeDevice.home();
			mqtt("@monitor AccelerometerX@Android;Light@Android|ann-topic|phone-topic|0");
		} finally {
			server.stop();
		}
		assertEquals("pw", server.users().get("grandma"));
		assertEquals(1, HomeDevice.prefs()
				.getInt(app.getString(R.string.preference_key_sensordata_session_id), -1));
		Intent sensors = shadowOf(app).getNextStartedService();
		assertEquals(SenseViewServiceAndroid.class.getName(), sensors.getComponent().getClassName());
		assertTrue(sensors.getBooleanExtra("si.torvenia.senseview.DataAccelerometerX@Android", false));
		assertTrue(sensors.getBooleanExtra("si.torvenia.senseview.DataLight@Android", false));
		Intent transfer = shadowOf(app).getNextStartedService();
		assertEquals(1L, transfer.getLongExtra("si.torvenia.senseview.SessionExtra", -1));
		assertEquals("@monitor 1|phone-topic|ann-topic|0", sent("ann-topic").get(0));

		mqtt("@monitor stop|ann-topic|phone-topic|0");
		assertEquals("si.torvenia.senseview.CommandStopServices", last(broadcasts("si.torvenia.senseview.ConnectServiceCommand"))
				.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType"));
	}

	/** Every 20 s the MQTT service is asked whether it is online; no answer restarts it, "offline" reconnects it. */
	@Test
	public void mqttLinkIsKeptAlive() {
		HomeDevice.home();
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertEquals("isOnline", last(broadcasts("MQTTReceiver")).getStringExtra("MQTTCommand"));
		app.sendBroadcast(new Intent(RECEIVER_ACTION).putExtra("MQTTCommand", "isOnline").putExtra("message", false));
		ShadowLooper.idleMainLooper();
		assertEquals("reconnect", last(broadcasts("MQTTReceiver")).getStringExtra("MQTTCommand"));

		ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS); // asked again, no answer
		assertEquals("Disconnect", last(broadcasts("MQTTReceiver")).getStringExtra("MQTTCommand"));
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals("si.senlab.mqttservice.MQTTService", restart.getComponent().getClassName());
		assertEquals(RECEIVER_ACTION, restart.getStringExtra("broadcastReceiver"));
	}

	/** receive(): the word after "@" picks the runnable; "msg|sender|receiver|severity" fills in who sent it. */
	@Test
	public void keywordAndPipeFieldsReachTheRunnable() {
		MessageAPI api = api();
		assertTrue(api.receive("@position refresh", "+38640111222", MessageAPI.Transport.SMS));
		assertTrue(api.receive("@monitor a;b|ann|me|3", "", MessageAPI.Transport.MSG));
		assertTrue(api.receive("@position x|y", "+38640111222", MessageAPI.Transport.SMS)); // < 4 fields: kept whole
		assertEquals("[position: refresh/+38640111222/, monitor: a;b/ann/me, position: x|y/+38640111222/]", ran.toString());
		// only MSG is acknowledged, to the sender's topic
		assertEquals(1, broadcasts("MQTTReceiver").size());
		assertEquals("@received  a;b |me|ann|3", sent("ann").get(0));
	}

	@Test
	public void messagesWithoutAKnownKeywordOrWithABadSeverityRunNothing() {
		MessageAPI api = api();
		assertFalse(api.receive("no keyword here", "+38640111222", MessageAPI.Transport.SMS));
		assertTrue(api.receive("@weather today", "+38640111222", MessageAPI.Transport.SMS));
		assertFalse(api.receive("@position x|ann|me|high", "", MessageAPI.Transport.MSG));
		assertTrue(ran.isEmpty());
	}

	/** Incoming SMS: a keyword message goes to receive(), any other to receiveNormalMsg(); nothing after unregister(). */
	@Test
	public void smsReachesTheApiUntilItUnregisters() {
		MessageAPI api = api();
		app.sendBroadcast(HomeDevice.sms("+38640111222", "@position refresh"));
		app.sendBroadcast(HomeDevice.sms("+38640111222", "Hello"));
		ShadowLooper.idleMainLooper();
		api.unregister();
		app.sendBroadcast(HomeDevice.sms("+38640111222", "@monitor"));
		ShadowLooper.idleMainLooper();
		assertEquals("[position: refresh/+38640111222/, normal: Hello/+38640111222]", ran.toString());
	}

	/** send(MAIL) goes to the mail server the settings name (here an SMTP server on loopback). */
	@Test
	public void mailIsSentThroughTheConfiguredServer() throws Exception {
		final ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final StringBuilder session = new StringBuilder();
		Thread server = new Thread(() -> serveOneMail(smtp, session));
		server.start();
		HomeDevice.prefs().edit()
				.putString("me.fenvoza.simplephone.library.mail.server", "127.0.0.1")
				.putString("me.fenvoza.simplephone.library.mail.port", "" + smtp.getLocalPort())
				.putString("me.fenvoza.simplephone.library.mail.username", "phone@example.org").commit();
		new MessageAPI(app).send("Ann is fine", "carer@example.org", MessageAPI.Transport.MAIL);
		server.join(5000);
		smtp.close();
		String s = session.toString();
		assertTrue(s, s.contains("RCPT TO:<carer@example.org>"));
		assertTrue(s, s.contains("Subject: Automated Simplephone mail"));
		assertTrue(s, s.contains("Ann is fine"));
	}

	// --- helpers ---

	/** What the MQTT service hands over for a message that arrived on the phone's topic. */
	private void mqtt(String message) {
		app.sendBroadcast(new Intent(RECEIVER_ACTION).putExtra("message", message));
		ShadowLooper.idleMainLooper();
	}

	private MessageAPI api() {
		MessageRunnable record = new MessageRunnable() {
			@Override
			public void run() {
				ran.add(getKeyword() + ":" + getMessage() + "/" + getSender() + "/" + getReceiver());
			}
		};
		return new MessageAPI(new MessageRunnable[] { record, record }, app, new String[] { "monitor", "position" }, null) {
			@Override
			public void receiveNormalMsg(String message, String sender, Transport transportType) {
				ran.add("normal: " + message + "/" + sender);
			}
		};
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	/** Messages handed to the MQTT service for one topic. */
	private List<String> sent(String topic) {
		List<String> found = new ArrayList<String>();
		for (Intent i : broadcasts("MQTTReceiver")) {
			if ("SendMessage".equals(i.getStringExtra("MQTTCommand")) && topic.equals(i.getStringExtra("topic"))) {
				found.add(i.getStringExtra("message"));
			}
		}
		return found;
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	/** A plain SMTP server for one mail: records the session, accepts everything. */
	private static void serveOneMail(ServerSocket smtp, StringBuilder session) {
		try (Socket s = smtp.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			out.write("220 loopback\r\n".getBytes(StandardCharsets.US_ASCII));
			boolean data = false;
			for (String line; (line = in.readLine()) != null;) {
				session.append(line).append('\n');
				String reply = null;
				if (data) {
					if (line.equals(".")) {
						data = false;
						reply = "250 queued";
					}
				} else if (line.startsWith("EHLO") || line.startsWith("HELO")) {
					reply = "250 loopback";
				} else if (line.equals("DATA")) {
					data = true;
					reply = "354 go on";
				} else if (line.equals("QUIT")) {
					out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
					break;
				} else {
					reply = "250 ok";
				}
				if (reply != null) {
					out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
				}
			}
		} catch (java.io.IOException e) {
			session.append(e);
		}
	}
}
