package me.fenvoza.library.gui;

import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application of the simple phone: crash reporting as si.torvenia.library.Application sets it up
 * (the annotation is repeated because ACRA reads @ReportsCrashes from this class) and the
 * analytics tracker.
 */
@ReportsCrashes(
    customReportContent = { ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
    		ReportField.STACK_TRACE, ReportField.LOGCAT, 
    		ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.DEVICE_ID },
    formUri = "https://crashreports.example/acra_reporting/getBugReport.php",
    logcatArguments = { "-t", "100", "-v", "long", "ACRA:S" } 
)
public class MyApplication extends si.torvenia.library.Application {

	/**
	 * Analytics property id (no real id is in the tree).
	 */
	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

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
