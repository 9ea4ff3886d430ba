package sms;

/**
 * Told by SmsSender how a send goes; every call comes from the sender's own thread.
 */
public interface SmsListener
{
	/**
	 * Game does nothing here; only the outcome calls change its view.
	 */
	public void onSendStart();

	public void onSendComplete();

	public void onSendError();
}
