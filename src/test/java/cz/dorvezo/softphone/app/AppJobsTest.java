/*
 * Checks the application's own jobs under Robolectric: engine events are driven through Remote and
 * the static Instance facade, and the outcome is read back from the shadowed NotificationManager,
 * toasts, dialogs and started services. Work that the application posts to the main looper runs
 * only in idle, so each step that changes state is followed by idle before its assertions.
 * FirebaseApp instances are cleared after every test, so a test sees one only if it creates one
 * itself. Tests set the settings they depend on themselves, such as the incoming calls mode,
 * rather than assuming a default.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.service.ExitService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's own jobs, each from the engine's side (Remote) through the started app. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /** The id the engine posts its status notification under. */
    private static final int STATUS_ID = 1;

    /**
     * The running application, cast to its concrete class so the tests can call its provisioning,
     * push, theme and reset methods.
     */
    private CloudphoneApplication app;
    private NotificationManager notifications;

    @Before
    public void start() {
        // Robolectric builds the application named in the manifest; the cast throws
        // ClassCastException if that is another class.
        app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs what the application queued on the main looper while starting, so every test begins
        // from a settled state.
        idle();
    }

    @After
    public void dropFirebase() {
        // Without this a FirebaseApp created in the push test would still exist in later tests and
        // change which push handler they get.
        FirebaseApp.clearInstancesForTest();
    }

    private static void idle() {
        // Robolectric holds posted main looper tasks until asked; this runs every task that is
        // due, so notification and setting reactions happen before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown(int id) {
        // Returns null when nothing is posted under the id or the notification was cancelled,
        // which the tests use to check that a notification went away.
        return shadowOf(notifications).getNotification(id);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing, so a wrong
        // notification fails as a plain mismatch.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Saving again under the same id a1 with enabled false gives a disabled copy of the account,
     * which the status test uses to reach the "some disabled" state.
     */
    private static void saveAccount(boolean enabled) {
        Instance.Registration.saveAccount(new AccountXml().set("id", "a1").set("title", "Work").set("username", "100")
                .set("host", "sip.example.test").set("enabled", enabled ? "1" : "0"));
    }

    @Test
    public void statusNotificationFollowsRegistrationAndSettings() {
        SoftphoneGuiContext settings = SoftphoneGuiContext.instance();
        // keepAwake mode makes the status notification report the registration state instead of
        // only "ready".
        settings.incomingCallsMode.set("keepAwake");
        saveAccount(true);
        idle();
        // For the account titled Work that has registered, the expected text is status_format
        // filled with "Work" and the registered state string.
        assertEquals(app.getString(R.string.status_format, "Work", app.getString(R.string.registration_state_registered)),
                text(shown(STATUS_ID)));
        // In keepAwake mode the status notification carries an Exit button as its first action.
        assertEquals(app.getString(R.string.exit), shown(STATUS_ID).actions[0].title.toString());

        // push mode without a registered push handler: calls can't come in, the app is only ready
        settings.incomingCallsMode.set("push");
        idle();
        assertEquals(app.getString(R.string.app_ready), text(shown(STATUS_ID)));
        // In push mode the notification has no buttons at all, so actions is null rather than an
        // empty array.
        assertNull(shown(STATUS_ID).actions);

        saveAccount(false);
        idle();
        // With a1 disabled the status switches to the "some accounts disabled" text.
        assertEquals(app.getString(R.string.accounts_some_disabled), text(shown(STATUS_ID)));

        Instance.Registration.deleteAccount("a1");
        idle();
        // After the last account is deleted the status reports that there are no accounts.
        assertEquals(app.getString(R.string.no_accounts), text(shown(STATUS_ID)));
    }

    @Test
    public void initialScreenIsLoadedOnce() {
        InitialScreen screen = app.getInitialScreen();
        assertNotNull(screen);
        // The second call returns the same object, so the initial screen is loaded once and then
        // kept.
        assertSame(screen, app.getInitialScreen());
    }

    @Test
    public void reprovisioningAppliesTheFileReloadsTheThemeAndTells() throws Exception {
        SoftphoneGuiContext settings = SoftphoneGuiContext.instance();
        settings.incomingCallsMode.set("keepAwake");
        // The provisioning file names two enabled accounts, p1 and p2, and four settings; it names
        // no incomingCallsMode, so that value must survive reprovisioning.
        Files.write(app.getProvisioningFile().toPath(), ("<provisioning><account id=\"p1\" title=\"Office\" username=\"200\""
                + " host=\"sip.example.test\" enabled=\"1\"/><account id=\"p2\" title=\"Home\" username=\"201\""
                + " host=\"sip.example.test\" enabled=\"1\"/><setting name=\"tabUrl\" value=\"http://tab.test/\"/>"
                + "<setting name=\"supportEmail\" value=\"help@example.test\"/><setting name=\"showAccountTitleInNotification\""
                + " value=\"true\"/><setting name=\"volumeBoostPlayback\" value=\"3\"/></provisioning>").getBytes(StandardCharsets.UTF_8));
        // A theme archive with one entry is placed in the application's private data directory;
        // reprovisioning is expected to unpack it under getThemePath.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getDir("data", Context.MODE_PRIVATE), "theme.zip")))) {
            zip.putNextEntry(new ZipEntry("colors/main.xml"));
            zip.write("<colors/>".getBytes(StandardCharsets.UTF_8));
        }

        app.reprovision();
        idle();

        assertEquals("Office", Instance.Registration.getAccount("p1").getString("title"));
        // Exactly two enabled accounts remain, p1 and p2 from the file.
        assertEquals(2, Instance.Registration.getEnabledAccounts().length);
        assertEquals("http://tab.test/", settings.tabUrl.get());
        assertEquals("help@example.test", settings.supportEmail.get());
        assertTrue(settings.showAccountTitleInNotification.get());
        // The setting returns a boxed value, so it is cast to int to pick the int overload of
        // assertEquals.
        assertEquals(3, (int) settings.volumeBoostPlayback.get());
        assertEquals("a setting the file doesn't name stays", "keepAwake", settings.incomingCallsMode.get());
        assertTrue(new File(app.getThemePath(), "colors/main.xml").isFile());
        // On success the user is told with a toast.
        assertEquals(app.getString(R.string.reprovisioning_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reprovisioningFailureIsASnackbarOverACoordinatorLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A CoordinatorLayout is set as the content view so that the snackbar has a layout to
        // attach to.
        CoordinatorLayout root = new CoordinatorLayout(activity);
        activity.setContentView(root);

        // With no provisioning file written, reprovisioning fails.
        app.reprovision();  // no provisioning file
        idle();

        // The snackbar's text view is found by the id the design support library gives it inside
        // the content.
        TextView snackbar = root.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.reprovisioning_fail), snackbar.getText().toString());
        // The failure is shown only as a snackbar; no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pushHandlerChoiceAndPushTest() {
        // started without a FirebaseApp: the dummy handler, and push is switched off
        assertTrue(app.getPushHandler() instanceof DummyPushHandler);
        // Push notifications are switched off when the application starts without a FirebaseApp.
        assertFalse(SoftphoneGuiContext.instance().pushNotificationsEnabled.get());

        SoftphoneGuiContext.instance().pushNotificationsEnabled.set(true);
        // Minimal FirebaseOptions are enough to create a FirebaseApp, after which
        // createPushHandler is called again so it can choose anew.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:100:android:1")
                .setApiKey("key").setGcmSenderId("100").build());
        PushHandler push = app.createPushHandler();
        assertTrue(push instanceof FirebasePushHandler);
        // With push enabled and a FirebaseApp present, the new handler is a Firebase handler and
        // reports itself registered.
        assertTrue(push.isRegistered());

        Remote.pushTestScheduled("a1", PushTestScheduleResult.Success);
        assertEquals(app.getString(R.string.push_test_scheduled), ShadowToast.getTextOfLatestToast());
        Remote.pushTestScheduled("a1", PushTestScheduleResult.NotRegistered);
        // On failure the name of the result, here NotRegistered, is put into the push_test_failed
        // message.
        assertEquals(app.getString(R.string.push_test_failed, "NotRegistered"), ShadowToast.getTextOfLatestToast());

        Remote.pushTestArrived("a1");
        assertEquals(app.getString(R.string.push_test_working), ShadowToast.getTextOfLatestToast());
        // An arrived push test gives both a toast and a notification under the missed call push
        // id.
        assertEquals(app.getString(R.string.push_test_arrived), text(shown(NotificationHandler.ID_MISSED_CALL_PUSH)));
    }

    @Test
    public void certificateFailureAsksOnceAtATimeAndTrustAddsTheException() {
        Remote.certificateFailure("sip.example.test", "h1");  // nothing in front: dropped
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With HomeActivity in front, certificate failures can now be shown to the user.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // An unknown host and fingerprint pair returns false, meaning not trusted, and opens a
        // dialog that names the host.
        assertFalse(Remote.certificateFailure("sip.example.test", "h1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.certificate_invalid, "sip.example.test"), shadowOf(dialog).getMessage().toString());
        Remote.certificateFailure("sip.example.test", "h2");
        // A second failure while the dialog is open opens no new dialog, so only one question is
        // open at a time.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // The positive button trusts the pair; afterwards the engine's check for host and h1
        // returns true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Remote.certificateFailure("sip.example.test", "h1"));

        // h2 was never accepted, so it is still refused, and a new dialog opens now that the first
        // one is closed.
        assertFalse(Remote.certificateFailure("sip.example.test", "h2"));
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, second);
        // The negative button does not trust h2, so the next failure asks again.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(Remote.certificateFailure("sip.example.test", "h2"));
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(second, third);
        // Dismissing with back presses no button, and it must still free the slot for the next
        // dialog.
        third.cancel(); // back, no button
        idle();
        Remote.certificateFailure("sip.example.test", "h2");
        // A new dialog appears after the cancel, so cancelling also ends the one-at-a-time lock.
        assertNotSame(third, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void removedTaskTerminatesTheApp() {
        // The application starts ExitService when it starts; its intent is reused below to build
        // and notify the service.
        Intent exitService = shadowOf(app).getNextStartedService();
        assertEquals(ExitService.class.getName(), exitService.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        saveAccount(true);
        // With a null account the call is expected to go to the one saved account, and answering
        // it posts the in-progress notification.
        CallEvent call = Remote.incomingCall(null, "300", "Bob", false);
        Instance.Calls.answer(call, false);
        idle();
        assertNotNull(shown(NotificationHandler.ID_CALL_IN_PROGRESS));

        ExitService service = Robolectric.buildService(ExitService.class, exitService).create().get();
        // onTaskRemoved is what Android calls when the user removes the app's task from recent
        // apps.
        service.onTaskRemoved(exitService);
        idle();

        // Terminating clears the in-progress call notification, turns the status into "exiting",
        // finishes HomeActivity and stops the service by itself.
        assertNull(shown(NotificationHandler.ID_CALL_IN_PROGRESS));
        assertEquals(app.getString(R.string.exiting), text(shown(STATUS_ID)));
        assertTrue(home.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        CloudphoneApplication.resetIfRequested();  // the reset requested on termination clears the accounts
        assertEquals(0, Instance.Registration.getAccountCount());
    }
}
