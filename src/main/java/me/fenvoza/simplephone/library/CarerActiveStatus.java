package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Started service that switches a stored carer active or inactive from the "message" and "sender"
 * extras. It answers the sender and stops after one request.
 */
public class CarerActiveStatus extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("CarerActiveStatus", "service started");
        String mess;
        String send;
        Bundle bund = intent.getExtras();

        if (bund != null) {

            mess = bund.getString("message");
            send = bund.getString("sender");

            // Carers are stored under consecutive keys Carer_0, Carer_1 and so on. The scan stops
            // at the first missing index, so entries after a gap are never reached.
            SharedPreferences sp = this.getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", 0);
            SharedPreferences.Editor spEditor = sp.edit();

            String key;
            String nullStr = "null";
            int carerID = -1;
            String carerName = "";
            String carerNumber = "";

            for (int i = 0; true; i++) {

                key = "me.fenvoza.simplephone.preferences.Carers.Carer_" + i;

                if (sp.getString(key, nullStr).equals(nullStr)) {
                    //end of the stored carers
                    break;
                }

                // For example, "name::number::active" gives three tokens. Only the first two
                // identify the carer.
                String[] tokens = sp.getString(key, nullStr).split("::");

                //carer exists
                if (tokens.length >= 2 && PhoneNumberUtils.compare(send, tokens[1])) {
                    carerName = tokens[0];
                    carerNumber = tokens[1];
                    carerID = i;
                    break;
                }
            }

            if (carerID != -1) {
                // The command is "@" plus the localized word, compared ignoring case. Rewriting
                // the entry replaces any earlier third field.
                if (mess.equalsIgnoreCase("@" + getResources().getString(R.string.change_active))) {
                    spEditor.putString("me.fenvoza.simplephone.preferences.Carers.Carer_" + carerID, carerName + "::" + carerNumber + "::active");
                    sendAnswer(send, mess, getResources().getString(R.string.change_active_success_active));
                } else if (mess.equalsIgnoreCase("@" + getResources().getString(R.string.change_inactive))) {
                    spEditor.putString("me.fenvoza.simplephone.preferences.Carers.Carer_" + carerID, carerName + "::" + carerNumber + "::inactive");
                    sendAnswer(send, mess, getResources().getString(R.string.change_active_success_inactive));
                } else {
                    Log.w("CarerActiveStatus", "warning: wrong message");
                    sendAnswer(send, mess, getResources().getString(R.string.change_active_failed_syntax_error));
                }
            } else
                sendAnswer(send, mess, getResources().getString(R.string.change_active_failed_no_carer));

            // Committed even when no entry was changed.
            spEditor.commit();
        } else {
            Log.w("CarerActiveStatus", "warning: sender or message is null");
        }

        stopSelf();
        // Not restarted if the process is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("CarerActiveStatus", "service destroyed");
    }

    private void sendAnswer(String receiver, String origMess, String answer) {
    }
}
