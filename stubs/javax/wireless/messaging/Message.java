// Stands in for the Wireless Messaging API (JSR 120) interface javax.wireless.messaging.Message,
// which no package registry serves; only what SmsSender uses (the type itself).
package javax.wireless.messaging;

public interface Message {
}
