package sms;

/**
 * A wrapper for SMS sender to make a clear distance
 * between client logic and SMS API. 
 */
public final class SmsSenderWrapper
{
	/** Internal sender */
	private SmsSender sender;

	/**
	 * Every send goes through a single sender, so both the listener and the one-send-at-a-time
	 * ordering are shared.
	 */
	public SmsSenderWrapper(SmsListener listener)
	{
		sender = new SmsSender(listener);
	}

	/**
	 * Sends SMS message with a specified text to the given address.
	 * 
	 * @param address Address to send the message.
	 * @param text Message text to send.
	 */
	public final synchronized void send(String address, String text, boolean split)
	{
		sender.send(address, text, split);
	}
}
