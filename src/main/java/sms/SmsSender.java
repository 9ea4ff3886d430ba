package sms;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SmsSender is a simple SMS sender.
 * 
 * It can be easily integrated into J2ME application.
 * Together with 'SmsListener' this class can be used to
 * send and control sending of SMS messages.
 */
public final class SmsSender implements Runnable
{
	/** Address to send SMS. */
	private String address;
	
	/** Message text to send. */
	private String text;

	/** Connection for SMS sending. */
	private MessageConnection connection = null;

	private SmsListener listener;
	
	private boolean splitLong;

	/** Sends whose thread has not yet run, oldest first: address, text and split flag each. */
	private Vector queue = new Vector();

	public SmsSender(SmsListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Sends SMS message with a specified text to the given address.
	 * 
	 * @param address Address to send the message.
	 * @param text Message text to send.
	 */
	public final synchronized void send(String address, String text, boolean split)
	{
		// The WMA URL scheme is prefixed here, so callers pass a bare number. Each call queues its
		// message and starts its own thread, while run() is synchronized, so queued sends go out
		// one at a time, each with its own address and text.
		queue.addElement(new Object[] {"sms://" + address, text, new Boolean(split)});
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * The code here actually sends SMS with help of WMA.
	 */
	public final synchronized void run()
	{
		// Takes the oldest queued send.
		Object[] next = (Object[]) queue.elementAt(0);
		queue.removeElementAt(0);
		address = (String) next[0];
		text = (String) next[1];
		splitLong = ((Boolean) next[2]).booleanValue();
		try
		{
			// Open connection.
			connection = (MessageConnection) Connector.open(address);

			// Create message.
			TextMessage out = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			out.setAddress(address);

			// Signal to send.
			listener.onSendStart();
			// The listener is notified before any part is sent, and completion or error is
			// reported later from the worker thread.
			Thread.sleep(200);

			final int maxLength = splitLong ? 456 : 198;
			// If text is too long, split it.
			final int l = text.length();
			// maxLength is always positive here. The check only guards the split against a zero or
			// negative limit.
			if (maxLength > 0 && l > maxLength)
			{
				// Repeat until the part count no longer changes once the "i/n>" prefixes are counted in.
				int n = 0;
				int prev = 0;
				// The overhead is 4 characters per part for up to 9 parts, and 6 characters per
				// part minus 9 beyond that. For example, with max 198 and 400 characters: 400
				// needs 3 parts, 412 still needs 3, so the loop stops at n=3.
				for (int m = l; m != prev; m = l + ((n > 1) ? ((n > 9) ? (6 * n - 9) : (4 * n)) : 0)) {
					prev = m;
					n = m / maxLength + ((m % maxLength) > 0 ? 1 : 0);
				}
				int j = 0;
				final int k = (n > 9) ? 4 : 3;
				for (int i = 1; i <= n; ++i)
				{
					// The "/n>" part takes k characters and the digits of i add 1 or 2. With n=3,
					// each part carries 194 text characters, so 400 splits into 194, 194 and 12.
					int taken = maxLength - (k + ((i > 9) ? 2 : 1));
					int e = j + taken;
					if (e > l) e = l;
					out.setPayloadText(String.valueOf(i) + '/' + String.valueOf(n) + '>' + text.substring(j, e));
					connection.send(out);
					j = e;
				}
			} else {
				// Message is short enough, send it at once.
				out.setPayloadText(text);
				connection.send(out);
			}

			if (connection != null) connection.close();
		} catch (Exception e) {
			// Any failure ends the send without onSendComplete. Parts already sent stay sent, and
			// the connection is closed.
			try { if (connection != null) connection.close(); } catch (Exception ce) { }
			listener.onSendError();
			return;
		}
		
		listener.onSendComplete();
	}
}
