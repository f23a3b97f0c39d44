// Stand-in for Google Play services Analytics (Tracker): hits are only written to the log, nothing goes over the network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "hit " + hit);
    }
}
