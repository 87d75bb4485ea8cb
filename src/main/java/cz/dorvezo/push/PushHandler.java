package cz.dorvezo.push;

/**
 * Delivers push notifications that wake the app for incoming calls and messages.
 */
public interface PushHandler
{
	/**
	 * @return whether push notifications can reach this device
	 */
	boolean isRegistered();
}
