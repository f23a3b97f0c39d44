package me.fenvoza.library.communication;

import java.sql.Timestamp;

/**
 * Action run by MessageAPI for a received message with its keyword. MessageAPI fills in the
 * message details through the setters before run() is called.
 */
public abstract class MessageRunnable implements Runnable {

	private String message;
	private String sender;
	private String receiver;
	private String keyword;
	private String message_type;
	private int severity;
	private Timestamp time_received;
	private MessageAPI.Transport transport_type;

	public MessageRunnable() {
	}

	public MessageRunnable(String message, String sender) {
		this.message = message;
		this.sender = sender;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public void setTime_received(Timestamp time_received) {
		this.time_received = time_received;
	}

	public void setTransport_type(MessageAPI.Transport transport_type) {
		this.transport_type = transport_type;
	}

	public MessageAPI.Transport getTransport_type() {
		return transport_type;
	}
}
