package me.fenvoza.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.installationID.Installation;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Rules of the classes that the jobs rest on: SMS parsing, installation id, posts to the servers, subsampling. */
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
		app.sendBroadcast(HomeDevice.sms("+38640123456", "hello"));
		app.sendBroadcast(HomeDevice.sms("+38640123456", "GO now"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("+38640123456:hello", "+38640123456:GO now", "execute true"), seen);
	}

	@Test
	public void installationIdIsKeptInItsFile() throws Exception {
		ReflectionHelpers.setStaticField(Installation.class, "sID", null); // an earlier test's id may be cached
		String id = Installation.id(app);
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
}
