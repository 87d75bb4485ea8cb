package cz.dorvezo.app;

/**
 * The app's in-call service. The system binds it while it is enabled, which the app does only
 * while at least one account exists (see {@link Application#setComponentEnabled}); the
 * framework's own handling of the bound calls is used.
 */
public class InCallService extends android.telecom.InCallService
{
}
