import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message on its own thread. Status: 0 idle, 4 sending, 1 sent, 2 failed,
 * 3 not possible (no sms:// connection); ready is set after the status.
 */
public final class SmsSender implements Runnable {

	private String number;
	private String content;
	private volatile byte status;
	private volatile boolean ready;

	public void setNumber(String number) {
		this.number = number;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void run() {
		status = 4;
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + number);
		} catch (Throwable e) {
			// conn stays null here, so the send block is skipped and status keeps 3.
			status = 3;
		}
		if (conn != null) {
			try {
				TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(content);
				conn.send(msg);
				status = 1;
			} catch (Throwable e) {
				status = 2;
			}
			try {
				// Closing runs after success or failure, and its errors are ignored so the send's
				// status stands.
				conn.close();
			} catch (Throwable e) {
			}
		}
		// Both fields are volatile and ready is written last, so a reader that sees ready true
		// also sees the final status.
		ready = true;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
