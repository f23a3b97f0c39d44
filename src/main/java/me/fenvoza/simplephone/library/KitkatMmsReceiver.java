/*
 * Broadcast receiver that only logs. Each broadcast writes a debug line, and a non-null intent
 * also logs its action and extras; it does no other work.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KitkatMmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SimplePhone.KitkatMmsReceiver", "Kitkat MMS Receiver onReceive.");
        if (intent != null) {
            Log.d("SimplePhone.KitkatMmsReceiver", "got " + intent.getAction());
            Log.d("SimplePhone.KitkatMmsReceiver", "got extras " + intent.getExtras());
        }
    }
}
