package me.fenvoza.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.example.android.bitmapfun.util.ImageResizer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import me.fenvoza.library.communication.SslFunctions;
import me.fenvoza.library.gui.ManageCarersScreen;
import me.fenvoza.simplephone.installationID.Installation;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Rules of the classes that the jobs rest on: SMS parsing, whitelist store, installation id, posts, subsampling. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void smsReceiverParsesPdusAndExecutesOnlyWhenAccepted() {
		final List<String> seen = new ArrayList<String>();
		SmsAbstractReceiver receiver = new SmsAbstractReceiver() {
			@Override
			public boolean parseTextMessages(SmsMessage[] messages) {
				seen.add(messages[0].getOriginatingAddress() + ":" + messages[0].getMessageBody());
				return messages[0].getMessageBody().startsWith("GO");
			}

			@Override
			public void execute() {
				seen.add("execute " + (getOnReceiveContext() != null));
			}
		};
		app.registerReceiver(receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		app.sendBroadcast(sms("+38640123456", "hello"));
		app.sendBroadcast(sms("+38640123456", "GO now"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("+38640123456:hello", "+38640123456:GO now", "execute true"), seen);
	}

	@Test
	public void whitelistQueryCountIsSavedOverItsOwnEntry() {
		String pkg = app.getPackageName();
		app.getSharedPreferences(pkg + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE).edit()
				.putString(pkg + "whitelistContact_0", new WhitelistContact("Ana", "+386111", 5, app).toString())
				.putString(pkg + "whitelistContact_1", new WhitelistContact("Bor", "+386222", 3, app).toString())
				.commit();
		ManageCarersScreen.loadWhitelist(app).get(1).subtractQuery();
		List<WhitelistContact> reread = ManageCarersScreen.loadWhitelist(app);
		assertEquals("Ana::+386111::5", reread.get(0).toString());
		assertEquals("Bor::+386222::2", reread.get(1).toString());
	}

	@Test
	public void installationIdIsKeptInItsFile() throws Exception {
		ReflectionHelpers.setStaticField(Installation.class, "sID", null); // an earlier test's id may be cached
		String id = Installation.id(app);
		assertEquals(36, id.length());
		assertSame(id, Installation.id(app));
		ReflectionHelpers.setStaticField(Installation.class, "sID", null);
		assertEquals(id, Installation.id(app));
		assertEquals(id, new String(Files.readAllBytes(new File(app.getFilesDir(), "INSTALLATION").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void sslContextFallsBackAndPostsReturnTheBody() throws Exception {
		SSLContext fallback = SSLContext.getDefault();
		assertSame(fallback, SslFunctions.initialiseSslContext(app, "", "", ""));
		assertSame(fallback, SslFunctions.initialiseSslContext(app, "none.crt", "none.p12", "secret"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; ) {
				body.write(b);
			}
			byte[] reply = ("got " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 500, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("user", "ana b"),
					new BasicNameValuePair("pass", "x&y"));
			assertEquals("got user=ana+b&pass=x%26y", SslFunctions.postData(url, form));
			assertEquals("got user=ana+b&pass=x%26y", SslFunctions.postData(url, fallback, form));
			assertNull(SslFunctions.postData(url + "?fail", form));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void decodingSubsamplesByPowersOfTwoKeepingTheWantedSize() throws Exception {
		File file = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
		assertEquals(400, ImageResizer.decodeSampledBitmapFromFile(file.getPath(), 400, 300, null).getWidth());
		assertEquals(200, ImageResizer.decodeSampledBitmapFromFile(file.getPath(), 150, 150, null).getWidth());
		Bitmap quarter = ImageResizer.decodeSampledBitmapFromFile(file.getPath(), 60, 75, null);
		assertEquals(100, quarter.getWidth());
		assertEquals(75, quarter.getHeight());
		file.delete();
	}

	/** An SMS_RECEIVED broadcast as the radio delivers it: one GSM SMS-DELIVER PDU in 7-bit text. */
	private static Intent sms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC in the PDU
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = from.substring(1);
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		String even = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < even.length(); i += 2) {
			pdu.write(Integer.parseInt("" + even.charAt(i + 1) + even.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // GSM 7-bit
		byte[] stamp = {0x42, 0x10, 0x20, 0x01, 0x23, 0x45, 0x00};
		pdu.write(stamp, 0, stamp.length);
		pdu.write(text.length());
		int bits = 0, acc = 0;
		for (char c : text.toCharArray()) { // ASCII letters, digits and space share GSM 7-bit codes
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			pdu.write(acc & 0xff);
		}
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", SmsMessage.FORMAT_3GPP);
	}
}
