package me.fenvoza.library.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receiver of incoming text messages. Each broadcast is turned into its messages and handed to
 * parseTextMessages; execute runs only when that returns true.
 */
public abstract class SmsAbstractReceiver extends BroadcastReceiver {

	private Context onReceiveContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		onReceiveContext = context;
		onPreReceive();
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parseTextMessages(messages)) {
			execute();
		}
	}

	/**
	 * Called on each broadcast before the messages are parsed. Does nothing here.
	 */
	public void onPreReceive() {
	}

	/**
	 * @return true if execute() should run for these messages
	 */
	public abstract boolean parseTextMessages(SmsMessage[] messages);

	public abstract void execute();

	/**
	 * The context of the broadcast being handled.
	 */
	protected Context getOnReceiveContext() {
		return onReceiveContext;
	}
}
