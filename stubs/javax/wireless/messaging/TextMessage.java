// Stands in for the Wireless Messaging API (JSR 120) interface javax.wireless.messaging.TextMessage,
// which no package registry serves; only the method SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
