package si.torvenia.senseview.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import me.fenvoza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import si.torvenia.library.Const;
import si.torvenia.library.Updater;

/** Updater asks the stand-in update server and downloads the APK it was handed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

	private static final String ZEPHYR = "si.torvenia.senseview.servicezephyr";
	private static final byte[] APK = "PK apk bytes".getBytes(StandardCharsets.UTF_8);

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("updateserver", server.url() + "downloads/").commit();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void managerDownloadCommandFetchesTheMissingService() throws Exception {
		server.setUpdate(ZEPHYR, "3.2", "zephyr-3", APK);
		// held here as Android holds a running service; its receivers reach it only weakly
		SenseViewServiceManager manager = Robolectric.buildService(SenseViewServiceManager.class).create().startCommand(0, 1).get();
		manager.sendBroadcast(new Intent("si.torvenia.senseview.ConnectServiceCommand")
				.putExtra("si.torvenia.senseview.ConnectServiceCommandType", "si.torvenia.senseview.CommandDownloadService")
				.putExtra("si.torvenia.senseview.ManagerCategoryClickedExtra", "ZephyrHxM"));
		shadowOf(Looper.getMainLooper()).idle();

		Intent done = last(Const.ACTION_DOWNLOAD_FINISHED);
		assertEquals(ZEPHYR, done.getStringExtra(Const.EXTRA_PACKAGE_NAME));
		assertEquals(ZEPHYR + ".apk", done.getStringExtra(Const.EXTRA_FILENAME));
		assertEquals("zephyr-3", done.getStringExtra(Const.EXTRA_VERSION_NAME));
		assertArrayEquals(APK, Files.readAllBytes(new File(manager.getFilesDir(), ZEPHYR + ".apk").toPath()));
	}

	@Test
	public void upgradeFoundAndDownloadedOnlyWhenTheServerHasANewerVersion() throws Exception {
		server.setUpdate(app.getPackageName(), "1.0.1", "g1", APK);
		new Updater(app).update(true, app.getPackageName());
		Intent found = last(Const.ACTION_UPDATE_FINISHED);
		assertEquals(true, found.getBooleanExtra(Const.EXTRA_HAVE_UPDATE, false));
		assertEquals("1.0", found.getStringExtra(Const.EXTRA_CURRENT_VERSION));
		assertEquals(app.getPackageName() + ".apk", found.getStringExtra(Const.EXTRA_FILENAME));

		shadowOf(app).clearBroadcastIntents();
		server.setUpdate(app.getPackageName(), "1.0", "g1", APK);
		new Updater(app).update(true, app.getPackageName());
		Intent none = last(Const.ACTION_UPDATE_FINISHED);
		assertFalse(none.getBooleanExtra(Const.EXTRA_HAVE_UPDATE, true));
		assertNull(none.getStringExtra(Const.EXTRA_FILENAME));
		assertEquals("g1", none.getStringExtra(Const.EXTRA_VERSION_NAME));
	}

	@Test
	public void missingApkFailsTheUpdate() throws Exception {
		server.setUpdate(app.getPackageName(), "1.0.1", "g1", null); // the server answers 404 for the APK
		new Updater(app).update(true, app.getPackageName());
		assertNotNull(last(Const.ACTION_UPDATE_FAILED).getSerializableExtra(Const.EXTRA_EXCEPTION));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> Const.ACTION_UPDATE_FINISHED.equals(i.getAction())));
		assertFalse(new File(app.getFilesDir(), app.getPackageName() + ".apk").exists());
	}

	@Test
	public void repliesOutOfFormatFailWithTheException() throws Exception {
		for (String reply : new String[] { "update\nhttp://x/a.apk\ng", "have update\nhttp://x/a.apk", "" }) {
			HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			bad.createContext("/", ex -> {
				byte[] b = reply.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});
			bad.start();
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("updateserver", "http://127.0.0.1:" + bad.getAddress().getPort() + "/").commit();
			shadowOf(app).clearBroadcastIntents();
			new Updater(app).update(true, app.getPackageName());
			bad.stop(0);

			Intent failed = last(Const.ACTION_UPDATE_FAILED);
			assertEquals(app.getPackageName(), failed.getStringExtra(Const.EXTRA_PACKAGE_NAME));
			assertNotNull(failed.getSerializableExtra(Const.EXTRA_EXCEPTION));
		}
	}

	private Intent last(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no " + action + " in " + sent);
	}
}
