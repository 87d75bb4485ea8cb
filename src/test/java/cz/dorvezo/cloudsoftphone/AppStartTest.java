/*
 * Starts the app under Robolectric as Android would and checks that the engine preferences and the
 * GUI context exist. It then launches HomeActivity and follows the status notification from the
 * no-accounts text to the account's title with the registered state once an enabled account is
 * saved in keepAwake mode. Finally it checks that InCallService is enabled.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.InCallService;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it, HomeActivity shows and the status notification follows the accounts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Package-visible, so StartApp reuses it. Idling the main looper first runs any notification
     * update still posted there, so the text read is current.
     */
    static String statusText(Context context) {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notification id 1 is read, and null is returned when none is posted; a posted
        // notification without text yields the string "null" through String.valueOf.
        Notification status = shadowOf(manager).getNotification(1);
        return status == null ? null : String.valueOf(status.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void startShowsHomeAndStatusNotification() {
        CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
        assertNotNull(Instance.preferences);
        assertNotNull(GuiContext.instance());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The freshly set-up home activity must be the one Activity.getLast reports.
        assertSame(home, Activity.getLast());
        assertEquals(app.getString(R.string.no_accounts), statusText(app));

        // keepAwake mode and an account with enabled "1" are the two conditions
        // Util.isAnyAccountKeepAwake checks.
        SoftphoneGuiContext.instance().incomingCallsMode.set("keepAwake");
        Instance.Registration.saveAccount(new AccountXml().set("title", "Work").set("username", "100")
                .set("host", "sip.example.test").set("enabled", "1"));
        assertEquals(app.getString(R.string.status_format, "Work", app.getString(R.string.registration_state_registered)), statusText(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, InCallService.class)));
    }
}
