/*
 * On each phone-state broadcast, reads the call-screen preference and, when it is on, registers
 * one CustomPhoneStateListener for call-state changes.
 */
package me.fenvoza.simplephone.customcallscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import si.torvenia.library.mobilisuperlibrary.R;

public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean usingCustomCallScreen = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_settings_call_screen), context.getResources().getBoolean(R.bool.preference_default_call_screen));


        if (usingCustomCallScreen) {
            TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // The static field lets later broadcasts, which reach fresh receiver instances, see
            // that a listener already exists. Only the first broadcast's context and number go
            // into the listener.
            if (phoneStateListener == null) {
                phoneStateListener = new CustomPhoneStateListener(context, incomingNumber);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private static PhoneStateListener phoneStateListener;
}
