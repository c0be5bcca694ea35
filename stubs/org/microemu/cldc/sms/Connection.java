/*
 * Stand-in for the device's SMS: MicroEmulator opens "sms://number" through this class. Instead of
 * sending, it prints the number and the text of each message.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Each connection keeps the opened name as its default address and prints each sent message
 * instead of transmitting it; newMessage ignores the type and always returns a text message, where
 * JSR-120 rejects unknown types.
 */
public class Connection implements MessageConnection, ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		return new TextMessage() {
			private String text;
			private String target = to;

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String data) {
				text = data;
			}

			public String getAddress() {
				return target;
			}

			public void setAddress(String addr) {
				target = addr;
			}

			public Date getTimestamp() {
				return null;
			}
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() {
		return null;
	}

	public void send(Message message) {
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
