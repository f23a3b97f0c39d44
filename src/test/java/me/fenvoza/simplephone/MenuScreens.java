package me.fenvoza.simplephone;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import si.torvenia.library.mobilisuperlibrary.R;

/** Starts the menu/settings screens as Android would and reads what they show (tests of issue 8). */
public final class MenuScreens {

	private MenuScreens() {
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the activity that an intent resolves to through the manifest. */
	@SuppressWarnings("unchecked")
	public static Activity startResolved(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("nothing resolves " + intent, info);
		try {
			return start((Class<Activity>) Class.forName(info.activityInfo.name), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity the screen started, as its class name or action. */
	public static String nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
	}

	/** Text of the latest toast: the phone's own toast view or a plain one. */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		if (view != null && view.findViewById(R.id.simple_phone_toast_text) != null) {
			return ((TextView) view.findViewById(R.id.simple_phone_toast_text)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	public static void type(Activity screen, int editId, String text) {
		((TextView) screen.findViewById(editId)).setText(text);
	}
}
