package me.fenvoza.library.gui;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application of the simple phone: sets up crash reporting (ACRA, configured as in
 * si.torvenia.library.Application, since @ReportsCrashes is read from this class) and hands out
 * the analytics tracker.
 */
@ReportsCrashes(
    customReportContent = { ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
    		ReportField.STACK_TRACE, ReportField.LOGCAT, 
    		ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.DEVICE_ID },
    formUri = "http://crashreports.example/acra_reporting/getBugReport.php",
    logcatArguments = { "-t", "100", "-v", "long", "ACRA:S" } 
)
public class MyApplication extends android.app.Application {

	/**
	 * Analytics property id (no real id is in the tree).
	 */
	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		ACRA.init(this);
		//Pass the package name as custom data, so it is easily distinguished in email message.
		ErrorReporter.getInstance().putCustomData("packageName", this.getPackageName());
		super.onCreate();
	}

	/**
	 * The tracker of that name, made on the first request.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
