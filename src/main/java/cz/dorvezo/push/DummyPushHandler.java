package cz.dorvezo.push;

/**
 * Used when push notifications are off or unavailable: nothing is ever registered.
 */
public class DummyPushHandler implements PushHandler
{
	@Override
	public boolean isRegistered()
	{
		return false;
	}
}
