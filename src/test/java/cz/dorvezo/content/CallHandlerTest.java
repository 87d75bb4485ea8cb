/*
 * Drives the engine's dial paths as the app sees them: the offline toast, GSM calls gated by the
 * CALL_PHONE permission, copying a number, the action sheet that dials the picked action, and
 * composing, receiving and failing to send text messages. It also checks DateTimeUtils' three
 * duration formats. Robolectric only records started activities, so each step reads the started
 * intent and builds the activity from it itself.
 */
package cz.dorvezo.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.util.DateTimeUtils;
import cz.dorvezo.util.DateTimeUtils.FormatType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's call handler as the engine calls it, the dial action sheet, messages, durations. */
@RunWith(RobolectricTestRunner.class)
public class CallHandlerTest {

    /**
     * The Robolectric application, shared by the setup, helpers and assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerAnAccount() {
        // The network starts up and account a1 ("Work") is saved enabled before each test, so
        // dials naming a1 have an account; tests that need a failure switch the network off
        // afterwards.
        Remote.networkChanged(true);
        Instance.Registration.saveAccount(new AccountXml().set("id", "a1").set("title", "Work").set("username", "100")
                .set("host", "sip.example.test").set("enabled", "1"));
    }

    /**
     * Idles the main looper first because starts can be posted. Each call takes one intent off
     * Robolectric's record of started activities, so consecutive calls see consecutive starts.
     */
    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void alertsToastGsmDialsAskForCallPhoneAndNumbersCopy() {
        // With no network a voice dial returns null and only toasts the no-network alert.
        Remote.networkChanged(false);
        assertNull(Instance.Calls.dial("200", null, DialAction.VoiceCall));
        assertEquals(app.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the home tab asks for nothing itself
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // CALL_PHONE is not granted yet, so the GSM dial asks the home activity for it instead of
        // starting ACTION_CALL.
        Instance.Calls.dial("555", null, DialAction.GsmCall);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        assertNotEquals("asks before it dials", Intent.ACTION_CALL, nextStarted().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Delivering the granted result to the activity carries out the waiting dial, giving
        // ACTION_CALL with "tel:555".
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getDataString());

        // With the permission already granted, the next GSM dial goes out directly.
        Instance.Calls.dial("556", null, DialAction.GsmCall);
        assertEquals("tel:556", nextStarted().getDataString());

        Instance.getCallHandler().copyNumber("557");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("557", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theActionSheetDialsTheChosenAction() {
        // ShowOptions starts the action sheet activity, which shows the actions as a list dialog;
        // item 1 is expected to be VideoCall.
        Instance.Calls.dial("300", "a1", DialAction.ShowOptions);
        Intent sheet = nextStarted();
        CallActionSheetConfigDialogActivity activity =
                Robolectric.buildActivity(CallActionSheetConfigDialogActivity.class, sheet).setup().get();
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(DialAction.VideoCall.toString(), actions.getAdapter().getItem(1).toString());

        // Clicking position 1 dials "300" as a video call on a1: exactly one call exists, the SIP
        // log records the dial, CallActivity is started and the sheet finishes.
        actions.performItemClick(null, 1, 1);
        CallEvent[] calls = Instance.Calls.list();
        assertEquals(1, calls.length);
        assertEquals("300", calls[0].getRemoteUser().getTransportUri());
        assertTrue(Instance.SipLog.getText().contains("DIAL 300 VideoCall account=a1"));
        assertEquals(CallActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aComposedMessageIsSentAndAFailureIsTold() {
        // The Text action opens MessageDetailActivity for the number instead of dialing.
        Instance.Calls.dial("400", "a1", DialAction.Text);
        Intent compose = nextStarted();
        assertEquals(MessageDetailActivity.class.getName(), compose.getComponent().getClassName());
        MessageDetailActivity conversation = Robolectric.buildActivity(MessageDetailActivity.class, compose).setup().get();
        ListView list = conversation.findViewById(cz.dorvezo.gui.softphone.R.id.message_list);
        EditText input = conversation.findViewById(cz.dorvezo.gui.softphone.R.id.message_input);

        input.setText("hello");
        conversation.findViewById(cz.dorvezo.gui.softphone.R.id.message_send).performClick();
        // The conversation's event stream is keyed by the remote number, and the sent text is the
        // list's first item.
        assertEquals("400", conversation.getEventStream().key);
        assertEquals("hello", list.getAdapter().getItem(0).toString());
        // No toast yet means the first send did not fail.
        assertNull(ShadowToast.getTextOfLatestToast());

        Remote.incomingMessage("a1", "400", "hi back");
        // The idle runs what the incoming message posted to the main looper before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi back", list.getAdapter().getItem(1).toString());

        // With the network down the second send fails and is reported with the sending-failed
        // toast.
        Remote.networkChanged(false);
        input.setText("again");
        conversation.findViewById(cz.dorvezo.gui.softphone.R.id.message_send).performClick();
        assertEquals(app.getString(cz.dorvezo.gui.softphone.R.string.message_sending_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void durationsInEachForm() {
        // 125 s is 2 min 5 s, shown as "02:05". 3725 s is 1 h 2 min 5 s: the clock form gains an
        // unpadded hour, "1:02:05", and the Text form drops the seconds. In FullText, 3605 s drops
        // its 5 s and 1 s uses the singular.
        DateTimeUtils utils = new DateTimeUtils();
        assertEquals("00:45", utils.formatDuration(45));
        assertEquals("45 s", utils.formatDuration(45, FormatType.Text));
        assertEquals("45 seconds", utils.formatDuration(45, FormatType.FullText));
        assertEquals("02:05", utils.formatDuration(125));
        assertEquals("2 min 5 s", utils.formatDuration(125, FormatType.Text));
        assertEquals("2 minutes 5 seconds", utils.formatDuration(125, FormatType.FullText));
        assertEquals("1:02:05", utils.formatDuration(3725));
        assertEquals("1 h 2 min", utils.formatDuration(3725, FormatType.Text));
        assertEquals("1 hour", utils.formatDuration(3605, FormatType.FullText));
        assertEquals("1 second", utils.formatDuration(1, FormatType.FullText));
    }
}
