package si.torvenia.library;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;

import me.fenvoza.standin.StandInServer;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash reports reach the report server named by the reportserver setting (the stand-in here). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	@Test
	public void crashReportGoesToTheReportServerSetting() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInServer server = new StandInServer(0);
		try {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reportserver", server.url()).commit();
			app.onCreate(); // the setting is read when the application starts
			ErrorReporter.getInstance().handleException(new IllegalStateException("report me"));
			List<Map<String, String>> reports = server.reports();
			for (long end = System.currentTimeMillis() + 20000; reports.isEmpty() && System.currentTimeMillis() < end; reports = server.reports()) {
				Thread.sleep(100);
			}
			assertTrue(reports.toString(), reports.get(0).get("STACK_TRACE").contains("report me"));
		} finally {
			server.stop();
		}
	}
}
