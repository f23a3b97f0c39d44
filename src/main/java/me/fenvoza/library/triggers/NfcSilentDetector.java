/*
 * Lets an NFC trigger switch the app into in-car mode without showing any screen. onCreate
 * registers a package-scoped receiver, then, if InCarTriggerService is running, broadcasts a
 * request for the service's NFC trigger status. NfcStatusReceiver reads the reply and either calls
 * startInCarMode or finishes the activity. If the service is not running, the activity finishes at
 * once. The receiver lives from onCreate to onDestroy.
 */
package me.fenvoza.library.triggers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;

public class NfcSilentDetector extends Activity {

	private NfcStatusReceiver nfcStatusReceiver;
	private SharedPreferences sharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SimplePhone", "NfcSilentDetector onCreate called!");
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The receiver is registered before the status request goes out, so a reply that arrives
		// right away is not missed.
		if(nfcStatusReceiver == null){
			nfcStatusReceiver = new NfcStatusReceiver(this);
			IntentFilter nfcFilter = new IntentFilter(
					getApplicationContext().getPackageName() + ".ACTION_NFC_DETECTOR_COMMAND");
			// RECEIVER_NOT_EXPORTED exists from API 33 on and keeps broadcasts from other apps out
			// of this receiver; older versions use the two-argument overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(nfcStatusReceiver, nfcFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(nfcStatusReceiver, nfcFilter);
			}
		}

		// Without the service no status reply would arrive, so the activity closes instead of
		// waiting.
		if (isTriggerServiceWorking()) {
			Intent i = new Intent(
					"me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE");
			i.putExtra(getApplicationContext().getPackageName() + ".EXTRA_PUBLISH_NFC_TRIGGER_STATUS",
					true);
			sendBroadcast(i);
			Log.d("SimplePhone", "broadcast for NFC status sent!");
		} else {
			finish();
		}
	}

	/**
	 * Marks in-car mode in the preferences, starts the package's START action with a flag saying
	 * it came from an external source, then closes this activity.
	 */
	private void startInCarMode() {
		Log.e("SimplePhone", "starting in-car mode from NFC trigger...");

		// set that we are in incar mode
		sharedPrefs.edit().putInt("toggle_application_mode", 1).commit();
		// commit() writes synchronously, so both values are stored before the start intent below
		// is sent.
		sharedPrefs.edit().putBoolean("incar_is_incar_mode", true).commit();

		// start incar
		final Intent intent = new Intent(getApplicationContext().getPackageName() + ".START");
		intent.putExtra(getApplicationContext().getPackageName() + ".Extra.FromExternalSrc", 2);
		// CLEAR_TASK together with NEW_TASK clears the target task, so in-car mode starts on an
		// empty back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared after unregistering, so a second pass here does not unregister the
		// same receiver again.
		if (nfcStatusReceiver != null) {
			unregisterReceiver(nfcStatusReceiver);
			nfcStatusReceiver = null;
		}
	}

	private static class NfcStatusReceiver extends BroadcastReceiver {

		/**
		 * A weak reference keeps the registered receiver from holding the activity in memory.
		 */
		private WeakReference<NfcSilentDetector> activityRef;

		public NfcStatusReceiver(NfcSilentDetector activity) {
			this.activityRef = new WeakReference<NfcSilentDetector>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the activity has been collected, the broadcast is ignored.
			if (activityRef.get() != null) {
				NfcSilentDetector detector = activityRef.get();
				Log.e("SimplePhone", "got NFC status(in receiver)!");

				if (intent.hasExtra(context.getPackageName() + ".EXTRA_NFC_DETECTOR_ENABLED")) {
					Log.d("SimplePhone", "nfc: "
							+ intent.getBooleanExtra(context.getPackageName()+ ".EXTRA_NFC_DETECTOR_ENABLED",	false) + ", in launcher? "
							+ intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP",false));

					// In-car mode starts only when the detector-enabled extra is true and the
					// in-app extra is false. A missing in-app extra defaults to true and counts as
					// "in app". For example, enabled=true with no in-app extra leads to finish().
					if ((intent.getBooleanExtra(context.getPackageName() + ".EXTRA_NFC_DETECTOR_ENABLED",false)) && (!intent.getBooleanExtra("me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP",true))) {
						detector.startInCarMode();
					}else
						detector.finish();
				}else
					detector.finish();

			}
		}

	}

	/**
	 * Looks through all running services (the Integer.MAX_VALUE limit) for one whose class name
	 * equals InCarTriggerService and stops at the first match.
	 */
	private boolean isTriggerServiceWorking() {
		boolean working = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {

			if (InCarTriggerService.class.getName()
					.equals(service.service.getClassName())) {
				working = true;
				break;
			}
		}

		return working;
	}

}
