/*
 * Turns call-state callbacks into start, update and stop commands for CustomCallScreenService.
 * onCallStateChanged keeps the caller's number in a field across callbacks. While ringing it
 * starts the service with both buttons. Off hook it sends answer-hidden flags both as a start
 * command and as a local broadcast. When idle it stops the service and forgets the number.
 */
package me.fenvoza.simplephone.customcallscreen;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import me.fenvoza.simplephone.customcallscreen.service.CustomCallScreenService;

public class CustomPhoneStateListener extends PhoneStateListener {
    private Context context;
    /**
     * Number of the current call, or null between calls. It comes from the constructor or from the
     * first non-blank callback value, and is cleared on CALL_STATE_IDLE.
     */
    private String incomingNumber = null;

    public CustomPhoneStateListener(Context context, String incomingNumber) {
        Log.d("SimplePhone", "CustomPhoneStateListener constructor");
        this.context = context;
        this.incomingNumber = incomingNumber;
    }

    @Override
    public void onCallStateChanged(int state, String _incomingNumber) {
        Log.d("SimplePhone", "onCallStateChanged to state " + state + " with incomingNumber being " + _incomingNumber + " with length " + _incomingNumber.length() + ", incomingNumber member is " + incomingNumber);

        // The callback's number is adopted only when none is held, so the first number seen stays
        // for the whole call. For example, a held "" with a callback "123" gives "123", while a
        // held "555" with a callback "" keeps "555".
        if(incomingNumber == null || incomingNumber.trim().equals("")) {
            incomingNumber = _incomingNumber;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Intent serviceIntent = new Intent(context, CustomCallScreenService.class);
                Log.d("SimplePhone", "stop service because idle");
                context.stopService(serviceIntent);

                // we're idle so reset the member incomingNumber
                incomingNumber = null;

                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("SimplePhone", "sendBroadcast because offhook");
                // Off hook hides answer and keeps dismiss. The start command reaches
                // onStartCommand. The broadcast reaches the receiver that the service registers
                // only after handling a start command.
                startCallScreenService(incomingNumber, false, true);
                sendCallScreenOffhookBroadcast(incomingNumber);
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("SimplePhone", "start service because ringing");
                // Ringing shows both answer and dismiss.
                startCallScreenService(incomingNumber, true, true);
                break;
        }
    }

    /**
     * Sends an explicit intent with the button flags and number. Starting an already running
     * service delivers another onStartCommand to the same instance rather than creating a new one.
     */
    private void startCallScreenService(String incomingNumber, boolean showAccept, boolean showDismiss) {
        Intent serviceIntent = new Intent(context, CustomCallScreenService.class);
        serviceIntent.putExtra(CustomCallScreenService.SHOW_ANSWER_BUTTON_EXTRA, showAccept);
        serviceIntent.putExtra(CustomCallScreenService.SHOW_DISMISS_BUTTON_EXTRA, showDismiss);
        serviceIntent.putExtra(CustomCallScreenService.PHONE_NUMBER_EXTRA, incomingNumber);
        context.startService(serviceIntent);
    }

    /**
     * Sends an in-process broadcast on PHONE_STATE_CHANGE_ACTION. It has an effect only while the
     * service's callStateChangeReceiver is registered.
     */
    private void sendCallScreenOffhookBroadcast(String incomingNumber) {
        Intent serviceIntent = new Intent(CustomCallScreenService.PHONE_STATE_CHANGE_ACTION);
        serviceIntent.putExtra(CustomCallScreenService.SHOW_ANSWER_BUTTON_EXTRA, false);
        serviceIntent.putExtra(CustomCallScreenService.SHOW_DISMISS_BUTTON_EXTRA, true);
        serviceIntent.putExtra(CustomCallScreenService.PHONE_NUMBER_EXTRA, incomingNumber);
        LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
    }
}
