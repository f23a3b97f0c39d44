/*
 * A short-lived service that takes a "message" and a "sender" extra and, if the sender is a stored
 * carer, sets that carer active or inactive. It then replies by SMS with a success or error text.
 */
package me.fenvoza.simplephone.library;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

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
        // Getting the extras assumes a non-null intent. With no extras, nothing is changed and no
        // reply is sent.
        Bundle bund = intent.getExtras();

        if (bund != null) {

            mess = bund.getString("message");
            send = bund.getString("sender");

            // The sender must be a carer among the stored contacts, matched by number.
            Contact carer = SimpleUtil.getContact(this, send);

            if (carer != null && carer.isCarer()) {
                // The command is "@" plus the localized word, compared ignoring case.
                if (mess.equalsIgnoreCase("@" + getResources().getString(R.string.change_active))) {
                    carer.setActive(true);
                    SimpleUtil.saveContact(this, carer);
                    sendAnswer(send, mess, getResources().getString(R.string.change_active_success_active));
                } else if (mess.equalsIgnoreCase("@" + getResources().getString(R.string.change_inactive))) {
                    carer.setActive(false);
                    SimpleUtil.saveContact(this, carer);
                    sendAnswer(send, mess, getResources().getString(R.string.change_active_success_inactive));
                } else {
                    Log.w("CarerActiveStatus", "warning: wrong message");
                    sendAnswer(send, mess, getResources().getString(R.string.change_active_failed_syntax_error));
                }
            } else
                sendAnswer(send, mess, getResources().getString(R.string.change_active_failed_no_carer));
        } else {
            Log.w("CarerActiveStatus", "warning: sender or message is null");
        }

        // Each start handles one command and stops. START_NOT_STICKY means the service is not
        // restarted with a null intent if it is killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("CarerActiveStatus", "service destroyed");
    }

    /**
     * Sends the reply text back to the sender over SMS.
     */
    private void sendAnswer(String receiver, String origMess, String answer) {
        new MessageAPI(this).send(answer, receiver, MessageAPI.Transport.SMS);
    }
}
