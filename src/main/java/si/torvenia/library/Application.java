package si.torvenia.library;

import android.preference.PreferenceManager;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * This Application class is used for reporting crashes in application. Simply configure ACRA here with different types of configuration.
 * <br />
 * If this class is inherited, make sure to define the super.onCreate() in newly inherited application class.
 */
@ReportsCrashes(
    customReportContent = { ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
    		ReportField.STACK_TRACE, ReportField.LOGCAT, 
    		ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.DEVICE_ID },
    formUri = "https://crashreports.example/acra_reporting/getBugReport.php",
    logcatArguments = { "-t", "100", "-v", "long", "ACRA:S" } 
)
public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		ACRA.init(this);
		ACRA.getConfig().setFormUri(PreferenceManager.getDefaultSharedPreferences(this).getString("reportserver", "https://crashreports.example/acra_reporting/") + "getBugReport.php");
		//Pass the package name as custom data, so it is easily distinguished in email message.
		ErrorReporter.getInstance().putCustomData("packageName", this.getPackageName());
		super.onCreate();
	}
}
