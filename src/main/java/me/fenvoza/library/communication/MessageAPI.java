package me.fenvoza.library.communication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import me.fenvoza.library.core.SmsAbstractReceiver;
import me.fenvoza.simplephone.installationID.Installation;
import me.fenvoza.simplephone.rabbitmq.MessageConsumer;
import me.fenvoza.simplephone.rabbitmq.MessageProducer;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * API for several protocol interaction (e.g. AMQP, SMS, mail)
 */
public class MessageAPI
{
	private boolean isEnabled = false;
	private ArrayList<MessageStatusObserver> observers;
	private String logging_exchange = "direct_logs";
	private String loggingRoutingKey = "logging";
	private String routingKey = "";
	private String defaultRouting = "";
	public interface MessageStatusObserver {
		public static final int STATUS_SUCCESS = 0;
		public static final int STATUS_FAILURE = 1;
		
		public void onMessageSent(int status);
	}
	public enum Transport
	{
		SMS, MAIL, MSG;
	}

	private Context cont;
	private String TAG = "MessageAPI";
	private SmsHandler smsHandler;
	private MailHandler mailHandler;
	private RabbitMessageHandler rabbithandler;
	private MessageConsumer mConsumer;
	private MessageProducer mProducer;
	private MessageRunnable[] runObj;
	private String[] keywords;
	private String server;

	public MessageAPI(Context m)
	{
		Log.i("MessageAPI", "created mAPI for sending only");
		this.cont = m;

		smsHandler = new SmsHandler();
		mailHandler = newMailHandler(false);
	}

	public MessageAPI(MessageRunnable[] run, Context m, String[] k, String server)
	{
		Log.i("MessageAPI", "created");
		this.runObj = run;
		this.cont = m;
		this.keywords = k;
		this.server = server;
		this.routingKey = Installation.id(cont);
		defaultRouting = m.getResources().getString(R.string.default_routing_key_rabbit);
		smsHandler = new SmsHandler();
		m.registerReceiver(smsHandler, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		mailHandler = newMailHandler(true);
		observers = new ArrayList<MessageAPI.MessageStatusObserver>();
	}

	public MessageAPI(MessageRunnable[] run, Context m, String[] k, String server,
			String routingKey)
	{

		Log.i("MessageAPI", "created");
		this.runObj = run;
		this.cont = m;
		this.keywords = k;
		this.server = server;
		this.routingKey = routingKey;
		defaultRouting = m.getResources().getString(R.string.default_routing_key_rabbit);
		smsHandler = new SmsHandler();
		m.registerReceiver(smsHandler, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		mailHandler = newMailHandler(true);
		observers = new ArrayList<MessageAPI.MessageStatusObserver>();

		
	}

	public MessageAPI(MessageRunnable[] run, Context m, String[] k, String server,
			String routingKey, boolean needConsumer)
	{
		Log.i("MessageAPI", "created");
		this.runObj = run;
		this.cont = m;
		this.keywords = k;
		this.server = server;
		this.routingKey = routingKey;
		defaultRouting = m.getResources().getString(R.string.default_routing_key_rabbit);
		smsHandler = new SmsHandler();
		m.registerReceiver(smsHandler, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		mailHandler = newMailHandler(true);
		observers = new ArrayList<MessageAPI.MessageStatusObserver>();
	}

	/**
	 * The mail transport, set up from the mail account settings. Only a receiving API polls the
	 * inbox, and only when a poll interval (ms) is set.
	 */
	private MailHandler newMailHandler(boolean receiving) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
		return new MailHandler(this, prefs.getString("me.fenvoza.simplephone.library.mail.server", ""),
				prefs.getString("me.fenvoza.simplephone.library.mail.port", "587"),
				prefs.getString("me.fenvoza.simplephone.library.mail.username", ""),
				prefs.getString("me.fenvoza.simplephone.library.mail.password", ""),
				receiving ? prefs.getInt("me.fenvoza.simplephone.library.mail.interval", -1) : -1);
	}

		public void setEnabled(boolean enabled) {
			this.isEnabled = enabled;
		}


	public boolean isServiceConnected() {
		return true;
	}


	public void setClassObj(MessageRunnable[] runObj) {
		this.runObj = runObj;
	}

	public void setCont(Context cont) {
		this.cont = cont;
	}

	public void setKeywords(String[] keywords) {
		this.keywords = keywords;
	}

	
	public void addObserver(MessageStatusObserver observer) {
		observers.add(observer);
	}
	
	public void removeObserver(MessageStatusObserver observer) {
		observers.remove(observer);
	}
	
	private void publishToObservers(int status) {
		for (MessageStatusObserver obs:observers) {
			obs.onMessageSent(status);
		}
	}
	
	public void unregister() {
		if (smsHandler != null)
		{
			try {
				cont.unregisterReceiver(smsHandler);
			} catch (Exception e) {
				Log.w(TAG, "handler never registered");
				e.printStackTrace();
			}
		}
		if (mailHandler != null) {
			try {
				mailHandler.cancelTimer();
			} catch (Exception e) {
				Log.w(TAG, "timer not cancelled");
				e.printStackTrace();
			}
		}
		disconnectFromRabbit();
	}

	public void disconnectFromRabbit() {
	}

	public boolean receive(String message, String sender,
			Transport transportType)
	{
		Log.i("MessageAPI", "message received");
		try {
			Date date = new Date();
			Timestamp arrivalTime = new Timestamp(date.getTime());
	
			String[] splittedM = message.split("@");
	
			for (int index = 1; index < splittedM.length; index++)
			{
				Log.d("MessageAPI", "splitted " + index + ":" + splittedM[index]);
			}
			boolean ok = false;
			int correctIndexOfKeywords = -1;
			String[] ss = new String[keywords.length];
			String[] keywordsCopy = keywords.clone();
			for (int count = 0; count < keywordsCopy.length; count++)
			{
				if (splittedM[1].startsWith(keywordsCopy[count]))
				{
					correctIndexOfKeywords = count;
					ok = true;
					break;
				}
			}
	
			if (ok) {
				String msg;
				int severity = -1;
				String receiver = "";
				String[] splittedM2 = message.split("\\|");
	
				if (splittedM2.length == 1)
				{
					msg = message;
				}
				else if (splittedM2.length >= 4)
				{
					msg = splittedM2[0];
					sender = splittedM2[1];
					receiver = splittedM2[2];
					severity = Integer.parseInt(splittedM2[3]);
				}
				else
				{
					msg = message;
				}
	
				Log.i("MessageAPI", "msg=" + msg);
				if (msg != null && keywordsCopy != null
						&& keywordsCopy[correctIndexOfKeywords] != null)
				{// extract control keyword
					msg = msg.replace("@" + keywordsCopy[correctIndexOfKeywords], "");
				}
				Log.i("MessageAPI", "after msg=" + msg);

					
	
				// select given runnable and run
	
				Log.i("MessageAPI", "given runnable started");
	
				this.runObj[correctIndexOfKeywords].setTime_received(arrivalTime);
				this.runObj[correctIndexOfKeywords].setTransport_type(transportType);
				this.runObj[correctIndexOfKeywords].setReceiver(receiver);
				this.runObj[correctIndexOfKeywords].setMessage_type(this.keywords[correctIndexOfKeywords]);
				this.runObj[correctIndexOfKeywords].setSeverity(severity);
				this.runObj[correctIndexOfKeywords].setMessage(msg);
				this.runObj[correctIndexOfKeywords].setKeyword(keywordsCopy[correctIndexOfKeywords]);
				this.runObj[correctIndexOfKeywords].setSender(sender);
				this.runObj[correctIndexOfKeywords].run();
	
				if (transportType == Transport.MSG) {
					if (!message.startsWith("@received")) {
						// acknowledge receipt to the sender
						send("@received "+msg+" |"+receiver+"|"+sender+"|"+severity, sender, Transport.MSG);
					}
				}
				return true;
			}
			return true;
		} catch (Exception e) { 
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Method to be overwritten to do specific actions to normal message (without keyword).
	 */
	public void receiveNormalMsg(String message, String sender,
			Transport transportType) {
	}




	/** Generic method for sending messages **/
	public void send(String message, String receiver, Transport method)
	{
		switch (method)
		{
		case SMS:
			smsHandler.sendSms(message, receiver);
			break;
		case MAIL:
			mailHandler.sendMail(message, receiver);
			break;
		case MSG:
			Intent iMQTT = new Intent("MQTTReceiver");
				iMQTT.putExtra("MQTTCommand", "SendMessage");
				iMQTT.putExtra("message", message);
				iMQTT.putExtra("topic", receiver);
			cont.sendBroadcast(iMQTT);
			break;
		}
	}

	/**
	 * Receives incoming SMS and hands keyword messages to receive(), others to receiveNormalMsg().
	 */
	public class SmsHandler extends SmsAbstractReceiver  {

		SmsHandler() {
		}

		@Override
		public void execute()
		{

		}

		@Override
		public void onPreReceive()
		{

		}

		@Override
		public boolean parseTextMessages(SmsMessage[] messages) {
			Log.i("MessageAPI", "parsing text message");
			for (int index = 0; index < messages.length; index++)
			{
				SmsMessage currMess = messages[index];
				if (currMess != null)
				{
					if (currMess.getMessageBody().startsWith("@")) {
						receive(currMess.getMessageBody(), currMess.getOriginatingAddress(), Transport.SMS);
					}
					else {
						receiveNormalMsg(currMess.getMessageBody(), currMess.getOriginatingAddress(), Transport.SMS);
					}
				}
			}
			return true;
		}
		
		public boolean sendSms(String message, String receiver)
		{
			boolean sent;
			try
			{
				Log.v("MessageAPI", "msg: " + message + " to:" + receiver);
				PendingIntent piSent = PendingIntent.getBroadcast(cont, 0, new Intent(
						"me.fenvoza.simplephone.library.SmsMessage.SENT"), PendingIntent.FLAG_IMMUTABLE);
				PendingIntent piDelivered = PendingIntent.getBroadcast(cont, 0, new Intent(
						"me.fenvoza.simplephone.library.SmsMessage.DELIVERED"), PendingIntent.FLAG_IMMUTABLE);

				SmsManager manager = SmsManager.getDefault();
				sendTextMessage(manager, receiver, message, piSent, piDelivered);
				sent = true;
			}
			catch (Exception e)
			{
				Log.e("MessageAPI", "failed to send msg: " + message + " to:" + receiver);
				e.printStackTrace();
				sent = false;
			}
			return sent;
		}
	}	



	/**
	 * Sends a text in one part, or in as many parts as it needs, each with the same sent and
	 * delivered intents.
	 */
	public static void sendTextMessage(SmsManager manager, String receiver, String message, PendingIntent piSent, PendingIntent piDelivered) {
		ArrayList<String> parts = manager.divideMessage(message);
		if (parts.size() > 1)
			manager.sendMultipartTextMessage(receiver, null, parts, new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), piSent)),
					new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), piDelivered)));
		else
			manager.sendTextMessage(receiver, null, message, piSent, piDelivered);
	}

	private class SendRabbitMsg extends AsyncTask<String, Object, Boolean> {

		private String routingKey;

		public SendRabbitMsg(String routingKey) {
			if (routingKey == null || routingKey.equalsIgnoreCase("")) {
				this.routingKey = defaultRouting;
			}
			else {
				this.routingKey = routingKey;
			}
		}
		
		@Override
		protected Boolean doInBackground(String... messages) {
			if (!isEnabled) {
				return false;
			}
			if (messages!=null) {
				Log.i(TAG, "started sending messages");
				for (int index=0;index<messages.length;index++) {
					// check if producer is created and running
					if (mProducer == null) {
						mProducer = new MessageProducer(server, "test-10", "direct");
					}
					Log.i(TAG, "checking connection for producer");
					if (!mProducer.isConnected()) {
						mProducer.connectToRabbitMQ(true);
					}
					if (mProducer != null && mProducer.isConnected()) {
						Log.i(TAG, "publishing:"+messages[index]+"; to:"+routingKey);
						try {
							mProducer.publishMessage(messages[index],routingKey);
							publishToObservers(MessageStatusObserver.STATUS_SUCCESS);
						} catch (NullPointerException e) {
							publishToObservers(MessageStatusObserver.STATUS_FAILURE);
							e.printStackTrace();
						} catch (IOException e) {
							publishToObservers(MessageStatusObserver.STATUS_FAILURE);
							e.printStackTrace();
						}
						MessageProducer logProducer = new MessageProducer(server, logging_exchange, "direct");
						logProducer.connectToRabbitMQ(false);
						Log.i(TAG, "publishing:"+messages[index]+"; to:"+loggingRoutingKey+" (for logging)");
						try {
							logProducer.publishMessage(messages[index],loggingRoutingKey);
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							if (messages.length > 1) {
								Thread.sleep(50);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						if (mProducer == null) {
							Log.i(TAG, "producer null.");
						}
						else {
							Log.i(TAG, "producer not connected.");
						}
						return false;
					}
				}
				return true;
			}
			return false;
		}

	}

	private class ConnectToRabbitProducer extends AsyncTask<String, Object, Object> {
		
		@Override
		protected Object doInBackground(String... url) {
			if (isEnabled) {
				if (mProducer == null) {
					mProducer = new MessageProducer(server, "test-10", "direct");
				}
				if (mProducer != null && !mProducer.isConnected()) {
					Log.i(TAG, "connecting to producer");
					mProducer.connectToRabbitMQ(true);
				}
			}
			return null;
		}
	}
}
