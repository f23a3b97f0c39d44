package me.fenvoza.library.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.installationID.Installation;
import me.fenvoza.simplephone.rabbitmq.MessageConsumer;

public class RabbitMQConsumerConnectionTask extends
        AsyncTask<String, Object, Object> {

    private String TAG = "RabbitMQConnection";
    private MessageConsumer mConsumer = null;
    private WeakReference<Context> ref;
    private String server = null;
    private String routingKey;

    public RabbitMQConsumerConnectionTask(Context con, MessageConsumer mConsumer,
                                          String server) {
        ref = new WeakReference<Context>(con);
        this.mConsumer = mConsumer;
        this.server = server;
        this.routingKey = Installation.id(ref.get());
    }

    public RabbitMQConsumerConnectionTask(Context con, MessageConsumer mConsumer,
                                          String server, String routingKey) {
        ref = new WeakReference<Context>(con);
        this.mConsumer = mConsumer;
        this.server = server;
        this.routingKey = routingKey;
    }

    @Override
    protected Object doInBackground(String... binding) {
        Log.i(TAG, "start doInBack Conn");
        if (mConsumer == null) {
            mConsumer = new MessageConsumer(server, "test-10", "direct", routingKey);
        }
        if (!mConsumer.isConnected())
            mConsumer.connectToRabbitMQ(true);

        if (binding != null && binding.length >= 1) {
            mConsumer.AddBinding(binding[0]);
        }
        Log.i(TAG, "stop doInBack Conn");

        return null;
    }

}
