package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Tests only: MicroEmulator's Connector opens "sms://..." by instantiating this class and calling
 * ClosedConnection.open. It delivers only while a test sets {@link #deliver}; otherwise it answers
 * as if there were no sms:// connection. Each open waits for the test's {@link #pass()}.
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {

	public static volatile boolean deliver;
	public static volatile int delivered;
	private static final Semaphore opened = new Semaphore(0);
	private static final Semaphore go = new Semaphore(0);
	private static volatile Thread sender;

	public javax.microedition.io.Connection open(String name) throws IOException {
		// Recorded so that pass can join this thread.
		sender = Thread.currentThread();
		opened.release();
		try {
			// Without a pass, the wait ends after 5 s and the open goes on anyway.
			go.tryAcquire(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		if (!deliver) {
			throw new ConnectionNotFoundException(name);
		}
		// deliver is read only here, at open, not when the message is sent.
		return new Connection();
	}

	/** Lets the send waiting in open go on, then joins the sending thread. */
	public static void pass() throws InterruptedException {
		if (!opened.tryAcquire(5, TimeUnit.SECONDS)) {
			throw new IllegalStateException("no send started");
		}
		go.release();
		sender.join(5000);
	}

	public Message newMessage(String type) {
		return this;
	}

	public void setPayloadText(String data) {
	}

	public void send(Message msg) {
		// Counted on the sender thread; the test reads the count after pass has joined that
		// thread.
		delivered++;
	}

	public void close() {
	}
}
