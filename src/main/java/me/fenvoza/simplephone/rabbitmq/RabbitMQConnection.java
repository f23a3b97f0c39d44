/*
 * Holds the connection and channel state shared by the producer and consumer subclasses.
 * connectToRabbitMQ reuses an open connection or builds a new one for mServer with fixed
 * credentials and a 15-second heartbeat, then opens a channel, declares the exchange and attaches
 * a shutdown listener that only logs. Running is the flag subclasses use to keep background work
 * going; Dispose clears it and closes the connection.
 */
package me.fenvoza.simplephone.rabbitmq;

import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

public abstract class RabbitMQConnection {
	
	private String TAG = "RabbitMQConnection";
	
	public String mServer;
	public String mExchange;

	protected String MyExchangeType;
	protected Connection mConnection;
	protected Channel mModel = null;

	/**
	 * Volatile because it is written on the caller's thread and read by the consumer's background
	 * loop.
	 */
	protected volatile boolean Running;
	
	/**
	 * Only logs the cause and does not reconnect; callers must call connectToRabbitMQ again.
	 */
	private class MobiliShutdownListener implements ShutdownListener{
	    public MobiliShutdownListener(){
	    	
	    }
	    public void shutdownCompleted(ShutdownSignalException cause) {
	        Log.w(TAG, "------------connection shutdown detected------------");
	        cause.printStackTrace();
	        Log.w(TAG, "----------------------------------------------------");
	    }
	}

	public RabbitMQConnection(String server, String exchange, String exchangeType) {
		mServer = server;
		mExchange = exchange;
		MyExchangeType = exchangeType;

	}

	/**
	 * Errors are only logged and the fields are not cleared; afterwards isConnected reports false
	 * through isOpen, so a later connectToRabbitMQ builds a new connection and channel.
	 */
	public void Dispose(){
		Running = false;
		try {
			if (mConnection != null)
				mConnection.close();

			if (mModel != null)
				mModel.abort();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npex) {
			npex.printStackTrace();
		}
	}
	
	public boolean isConnected() {
		if (mConnection == null)
			return false;
		else {
			return mConnection.isOpen();
		}
	}

	/**
	 * Returns true without doing anything while the channel is open; persistant is passed to
	 * exchangeDeclare as the durable flag. Any exception, such as an unreachable host, failed
	 * login or a mismatched exchange declaration, makes the result false.
	 */
	public boolean connectToRabbitMQ(boolean persistant) {
		Log.d(TAG, "connectToRabbitMQ() super");
		boolean success = true;
		if (mModel == null || !mModel.isOpen()) {
			try {
				// With an open connection, only a new channel is created on it.
				if (this.isConnected()) {
					mModel = mConnection.createChannel();
					mModel.exchangeDeclare(mExchange, MyExchangeType, persistant);
					mModel.addShutdownListener(new MobiliShutdownListener());
					Log.d(TAG, "mModel declared");
				} else {
					 ConnectionFactory connectionFactory = new ConnectionFactory();
				     connectionFactory.setHost(mServer);
				     connectionFactory.setUsername("test");
					 connectionFactory.setPassword("YOUR_RABBITMQ_PASSWORD");
					 // Requests a 15-second heartbeat, so a silent dead link is noticed instead of
					 // hanging.
					 connectionFactory.setRequestedHeartbeat(15);
				     this.mConnection = connectionFactory.newConnection();
				     mModel = mConnection.createChannel();
					 mModel.exchangeDeclare(mExchange, MyExchangeType, persistant);
					 mModel.addShutdownListener(new MobiliShutdownListener());
					 Log.d(TAG, "mModel declared");
				}
			} catch (Exception e) {
				Log.e(TAG, "ERROR");
				success = false;
				e.printStackTrace();
			}
		}
		return success;
	}

}
