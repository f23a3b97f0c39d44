/*
 * Publishes string messages to the exchange over the channel opened by the inherited
 * connectToRabbitMQ; that call must succeed first, otherwise mModel is null and publishMessage
 * throws NullPointerException.
 */
package me.fenvoza.simplephone.rabbitmq;

import com.rabbitmq.client.AMQP;

import java.io.IOException;

public class MessageProducer extends RabbitMQConnection {

	public MessageProducer(String server, String exchange, String exchangeType) {
		super(server, exchange, exchangeType);
		
		
	}

	public void publishMessage(String message, String routingKey) throws IOException, NullPointerException {
		// The builder keeps every setter, and the intermediate build() results are discarded, so
		// the final properties carry deliveryMode 2 (persistent), priority 0 and content type
		// text/plain, the later contentType call replacing the earlier one.
		AMQP.BasicProperties.Builder bob = new AMQP.BasicProperties.Builder();
		bob.build();
		bob.deliveryMode(2).build();
		bob.priority(0).contentType("application/octet-stream").build();

		AMQP.BasicProperties persistentTextPlain = bob.contentType("text/plain").build();

		// getBytes uses the platform default charset.
		mModel.basicPublish(mExchange, routingKey, persistentTextPlain, message.getBytes());
	}




}
