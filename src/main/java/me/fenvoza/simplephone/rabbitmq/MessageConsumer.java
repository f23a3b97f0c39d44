/*
 * Subscribes to a RabbitMQ exchange through a durable queue of its own and hands each delivered
 * message body to a registered callback on the handler thread. connectToRabbitMQ lets the base
 * class open the connection and channel. On the first success it also declares the queue and binds
 * it; on every success it registers a QueueingConsumer and posts mConsumeRunner. That runner
 * starts a background thread that blocks on deliveries while the shared Running flag is true,
 * posts each body to the OnReceiveMessageHandler through mMessageHandler, and acknowledges it on
 * the channel it arrived on. setOnReceiveMessageHandler must be called before messages arrive,
 * because the callback is invoked without a null check.
 */
package me.fenvoza.simplephone.rabbitmq;

import android.os.Handler;
import android.util.Log;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MessageConsumer extends RabbitMQConnection{

	/**
	 * Both handlers bind to the Looper of the thread that constructs this object, so it must be
	 * constructed on a Looper thread; the callback and the consume-thread start both run there.
	 */
	private Handler mMessageHandler = new Handler();
	private Handler mConsumeHandler = new Handler();

	/**
	 * Replaced on every successful connect; Consume snapshots it, so each consume thread keeps
	 * reading the consumer it was started with.
	 */
	private QueueingConsumer MySubscription;


	/**
	 * Appended to "test-" to form the queue name, so each distinct value gets its own queue.
	 */
	private String UUID;
	
	/**
	 * Stays null until the first successful declare; connectToRabbitMQ uses null to choose between
	 * full setup and re-subscribing.
	 */
	private String mQueue;
	
	private String TAG = "RabbitMQConnection";

	//Interface
	private OnReceiveMessageHandler mOnReceiveMessageHandler;

	public MessageConsumer(String server, String exchange, String exchangeType, String UUID) {
		super(server, exchange, exchangeType);
		this.UUID = UUID;

	}

	public void setOnReceiveMessageHandler(OnReceiveMessageHandler handler)
	{
		mOnReceiveMessageHandler = handler;
	}

	//OVERRIDE
	@Override
	public boolean connectToRabbitMQ(boolean persistant) {
		Log.d(TAG, "connectToRabbitMQ()");
		boolean success = super.connectToRabbitMQ(persistant);
		if (success) {		
			// Queue setup runs once; a later reconnect with mQueue set skips declaring and binding,
			// and only registers a consumer on the new channel and starts its consume loop.
			if (mQueue == null) {
				try {
					Map<String, Object> args = new HashMap<String, Object>();
					// The broker drops messages that wait in the queue longer than 60000 ms (one
					// minute).
					args.put("x-message-ttl", 60000);
					// Durable, non-exclusive and not auto-deleted, so the queue outlives this
					// connection and a reconnect can consume from it again.
					mQueue = mModel.queueDeclare("test-"+UUID, true, false, false, args).getQueue();
					MySubscription = new QueueingConsumer(mModel);
					// autoAck is false: each delivery stays unacknowledged until the basicAck in
					// Consume.
					mModel.basicConsume(mQueue, false, MySubscription);
					Log.d(TAG, "mModel basicConsume");
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				// Only a fanout exchange is bound here, with an empty routing key; for any other
				// type the caller must bind through AddBinding with its own keys after connecting.
				if ("fanout".equals(MyExchangeType))
					AddBinding("");
				
				// Set before posting, so the loop condition is already true when the consume
				// thread starts.
				Running = true;
				mConsumeHandler.post(mConsumeRunner);
			} else {
				try {
					MySubscription = new QueueingConsumer(mModel);
					mModel.basicConsume(mQueue, false, MySubscription);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				Running = true;
				mConsumeHandler.post(mConsumeRunner);
			}
		}
		return success;
	}

	/**
	 * Posting this to mConsumeHandler means the thread is started from that handler's Looper
	 * thread.
	 */
	final Runnable mConsumeRunner = new Runnable() {
		public void run() {
			Consume();
		}
	};


	/**
	 * Needs a prior successful connect so that mQueue and mModel are set; a null channel is only
	 * logged, and the NullPointerException from queueBind is caught below, so the call returns
	 * without binding. IO errors and a closed channel are likewise only logged.
	 */
	public void AddBinding(String routingKey) {
		try {
			if (mModel == null)
			{
				Log.w(TAG, "mModel NULL in addbinding");
			}
			mModel.queueBind(mQueue, mExchange, routingKey);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npex) {
			npex.printStackTrace();
		} catch (AlreadyClosedException closedEx) {
			closedEx.printStackTrace();
		}

	}

	/**
	 * Unlike AddBinding, an AlreadyClosedException is not caught here and reaches the caller.
	 */
	public void RemoveBinding(String routingKey) {
		try {
			mModel.queueUnbind(mQueue, mExchange, routingKey);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npex) {
			npex.printStackTrace();
		}
	}

	// Thread
	private void Consume() {
		// Snapshots both fields, because a later reconnect replaces them and this thread must keep
		// reading and acknowledging on the channel its consumer belongs to.
		final QueueingConsumer subscription = MySubscription;
		final Channel model = mModel;
		Thread thread = new Thread() {
			@Override
			public void run() {
				while(Running) {
					try {
							// Blocks until a message arrives or the channel shuts down.
							QueueingConsumer.Delivery delivery = subscription.nextDelivery();
							final byte[] body = delivery.getBody();
							final long tag = delivery.getEnvelope().getDeliveryTag();
							final WeakReference<Channel> ref = new WeakReference<Channel>(model);
							mMessageHandler.post(new Runnable() {
								public void run() {
									mOnReceiveMessageHandler.onReceiveMessage(body, ref, tag);
								}
							});
							try {
								// Acknowledged right after posting, without waiting for the
								// callback to run.
								model.basicAck(tag, false);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						} catch (ShutdownSignalException sse) {
							sse.printStackTrace();
							break;
						}
				}
			}
		};
		thread.start();
	}


	/**
	 * Only clears the flag: the thread sees it after its blocking nextDelivery returns, and the
	 * connection stays open until the base class's Dispose is called.
	 */
	public void dispose() {
		Running = false;
	}

	// ------ Interface -------//
	public interface OnReceiveMessageHandler
	{
		/**
		 * Receives the raw body, a weak reference to the channel and the delivery tag; the consume
		 * loop acknowledges that tag on its own.
		 */
		public void onReceiveMessage(byte[] message, WeakReference<Channel> consumerRef, long deliveryTag);
	}
}
