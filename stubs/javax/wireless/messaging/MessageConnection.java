// Stands in for the Wireless Messaging API (JSR 120) interface
// javax.wireless.messaging.MessageConnection, which no package registry serves; only what
// SmsSender calls. No implementation is supplied: nothing answers sms:// here.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
