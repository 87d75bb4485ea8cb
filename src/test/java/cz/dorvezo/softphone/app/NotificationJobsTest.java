/*
 * Checks how calls, messages and voicemail counts from the engine, delivered through Remote, turn
 * into notifications, activity starts and system call log entries. Setup saves one enabled account
 * a1 titled Work and clears the activities started while starting, so nextStarted only sees what a
 * test causes. Notification buttons are pressed by sending each action's PendingIntent and then
 * idling, and the engine's state is read back through Instance to check that a press reached it.
 * The remaining helpers read the title, text, button titles and conversation key from a posted
 * notification.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.Json;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Calls, messages and voicemail reach the app from the engine (Remote) and show as notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private CloudphoneApplication app;
    private NotificationManager notifications;

    @Before
    public void start() {
        app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Account a1 is the one that incoming calls and messages in every test arrive on.
        Instance.Registration.saveAccount(new AccountXml().set("id", "a1").set("title", "Work").set("username", "100")
                .set("host", "sip.example.test").set("enabled", "1"));
        idle();
        // Starting the app and saving the account may start activities; clearing them keeps
        // nextStarted for what each test causes.
        shadowOf(app).clearNextStartedActivities();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String[] actions(Notification notification) {
        // Only used on notifications that have buttons; notification.actions is null for one
        // without.
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = notification.actions[i].title.toString();
        return titles;
    }

    /** Presses a notification button as Android does: its PendingIntent is sent. */
    private static void press(Notification notification, int action) throws Exception {
        // The PendingIntent is sent with no fill-in intent; the reply test uses the three-argument
        // send instead so that typed text can be attached.
        notification.actions[action].actionIntent.send();
        idle();
    }

    private static String streamKey(Notification notification) {
        // Reads the streamKey extra from the intent that tapping the notification would start,
        // which names the conversation or number it opens.
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("streamKey");
    }

    private Intent nextStarted() {
        // Each call removes one started activity from the queue and returns null once it is empty,
        // so two calls in a row can show that only one activity was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static List<Event> messagesTo(String streamKey) {
        EventQuery query = new EventQuery();
        query.streamKey = streamKey;
        // With directionMask 2 the reply test finds exactly one event in stream 300 after an
        // incoming message and one reply, so the incoming message is not part of this result.
        query.directionMask = 2;
        query.eventType = MessageEvent.class;
        // fetch returns an array of events, wrapped here as a fixed-size List.
        return Arrays.asList(Instance.Events.fetch(query).events);
    }

    @Test
    public void incomingCallOpensTheCallScreen() {
        CallEvent call = Remote.incomingCall("a1", "200", "Bob", false);

        Intent started = nextStarted();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        // The call screen receives the call's event id in the event_id extra; -1 is only the
        // default used when the extra is missing.
        assertEquals(call.getEventId(), started.getLongExtra("event_id", -1));
    }

    @Test
    public void callScreenRules() {
        // As a notification only while the phone is unlocked; on the lock screen the call screen opens.
        SoftphoneGuiContext.instance().incomingCallAsNotification.set(true);
        Remote.incomingCall("a1", "200", "Bob", false);
        // While the phone is unlocked a ringing call with this setting starts no activity, only a
        // notification.
        assertNull(nextStarted());
        // Restricted input mode is how Robolectric's KeyguardManager shadow reports the lock
        // screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        Remote.incomingCall("a1", "201", "Ann", false);
        assertNotNull(nextStarted());

        // The engine's own outgoing call doesn't notify the user: only the call handler opens the screen.
        Instance.Calls.dial("300", "a1", DialAction.VoiceCall);
        assertNotNull(nextStarted());
        // One dial starts the call screen exactly once; the second read finds the queue empty.
        assertNull(nextStarted());
    }

    @Test
    public void callNotificationsFollowTheCallAndItsButtons() throws Exception {
        // With a second enabled account and the setting on, the ringing call names its own account, not the default.
        Instance.Registration.saveAccount(new AccountXml().set("id", "a2").set("title", "Home").set("username", "101")
                .set("host", "sip.example.test").set("enabled", "1"));
        // With this setting on the ringing notification appends the account title.
        SoftphoneGuiContext.instance().showAccountTitleInNotification.set(true);
        CallEvent call = Remote.incomingCall("a2", "200", "Bob", false);
        idle();
        Notification ringing = shown(NotificationHandler.ID_CALL_INCOMING);
        assertEquals("Bob", title(ringing));
        // The text is incoming_call_format with an empty first argument and " (Home)" as the
        // second, so the account of the call, a2, is named, not the default a1.
        assertEquals(app.getString(R.string.incoming_call_format, "", " (Home)"), text(ringing));
        assertEquals(Arrays.asList(app.getString(R.string.answer), app.getString(R.string.dismiss)),
                Arrays.asList(actions(ringing)));

        // Button 0 is Answer; the engine state becomes Established and the ringing notification is
        // replaced by the in-progress one.
        press(ringing, 0);
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertNull(shown(NotificationHandler.ID_CALL_INCOMING));
        Notification inProgress = shown(NotificationHandler.ID_CALL_IN_PROGRESS);
        assertEquals(app.getString(R.string.call_in_progress), text(inProgress));
        assertEquals(app.getString(R.string.lbl_hang_up), actions(inProgress)[0]);

        // Button 0 of the in-progress notification is Hang up; the call ends and is removed from
        // the engine.
        press(inProgress, 0);
        assertNull(shown(NotificationHandler.ID_CALL_IN_PROGRESS));
        assertNull("the ended call is closed", Instance.Calls.getCall(call.getEventId()));
    }

    @Test
    public void callNotificationRules() throws Exception {
        // A video call offers answer with and without video; answer with video gives a video call.
        CallEvent video = Remote.incomingCall("a1", "200", "Bob", true);
        idle();
        Notification ringing = shown(NotificationHandler.ID_CALL_INCOMING);
        // A video call gets three buttons where a voice call gets two.
        assertEquals(3, ringing.actions.length);
        press(ringing, 0);
        // Button 0 answered with video, so the negotiated codecs in the call's transients contain
        // a video entry.
        assertTrue(video.transients.get("codecs").asDict().containsKey("video"));

        // A cellular call rings: the established call is put on hold, and the user is told.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // The phone state broadcast is delivered on the main looper, so idle is needed before the
        // hold is visible.
        idle();
        // Only the local side of the hold state is checked, since this app is the one that put the
        // call on hold.
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(video).local);
        assertEquals(app.getString(R.string.on_hold_automatically), text(shown(NotificationHandler.ID_CALL_PUT_ON_HOLD)));
        // The video call is hung up so that the following parts start with no call established.
        Instance.Calls.hangup(video);

        // Decline rejects the call; a rejected call is no missed call.
        CallEvent declined = Remote.incomingCall("a1", "201", "Ann", false);
        idle();
        // Button 1 of a voice call's ringing notification is Decline.
        press(shown(NotificationHandler.ID_CALL_INCOMING), 1);
        assertNull(Instance.Calls.getCall(declined.getEventId()));
        // No missed call notification is posted for a declined call.
        assertNull(shown(NotificationHandler.ID_MISSED_CALL));

        // Missed calls are counted; without WRITE_CALL_LOG nothing goes to the system call log.
        Remote.hungUp(Remote.incomingCall("a1", "202", "Joe", false));
        // Hanging up an unanswered incoming call makes it a missed call.
        idle();
        // The title uses the lbl_missed_calls plural with count 1.
        assertEquals(app.getResources().getQuantityString(R.plurals.lbl_missed_calls, 1, 1),
                title(shown(NotificationHandler.ID_MISSED_CALL)));
        // Tapping the missed call notification opens the stream of the caller's number, 202.
        assertEquals("202", streamKey(shown(NotificationHandler.ID_MISSED_CALL)));
        // Without WRITE_CALL_LOG no insert is made into the system call log.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        Remote.hungUp(Remote.incomingCall("a1", "203", "Eve", false));
        idle();
        Notification missed = shown(NotificationHandler.ID_MISSED_CALL);
        // The second missed call raises the count to 2 in the same notification.
        assertEquals(app.getResources().getQuantityString(R.plurals.lbl_missed_calls, 2, 2), title(missed));
        // The expanded lines list both callers, oldest first.
        assertEquals(Arrays.asList("Joe", "Eve"), Arrays.asList(missed.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // Joe's call was never logged, so the first insert is Eve's call, with number 203 and the
        // missed type.
        ContentValues logged = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("203", logged.getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) logged.getAsInteger(CallLog.Calls.TYPE));

        // The setting off: no call log entry.
        SoftphoneGuiContext.instance().writeToNativeHistory.set(false);
        Remote.hungUp(Remote.incomingCall("a1", "204", "Max", false));
        idle();
        // With writeToNativeHistory off the insert count stays at 1 even though the permission is
        // granted.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());

        app.cancelMissedCallNotification();
        assertNull(shown(NotificationHandler.ID_MISSED_CALL));
        // Cancelling the missed call notification also resets the stored missed count to 0.
        assertEquals(0, (int) SoftphoneGuiContext.instance().missedCount.get());
    }

    @Test
    public void messageNotificationRepliesThroughTheEngine() throws Exception {
        MessageEvent message = Remote.incomingMessage("a1", "300", "Are you coming?");
        idle();
        Notification notification = shown(NotificationHandler.ID_MESSAGE);
        // A single unread message shows the messages plural with count 1.
        assertEquals(app.getResources().getQuantityString(R.plurals.messages, 1, 1), text(notification));
        // With one conversation the second button is Reply, which carries a RemoteInput.
        assertEquals(Arrays.asList(app.getString(R.string.mark_as_read), app.getString(R.string.reply)),
                Arrays.asList(actions(notification)));

        // The user types the reply into the notification.
        Notification.Action reply = notification.actions[1];
        // Builds the fill-in intent that Android builds when the user types into a notification:
        // the text goes under the RemoteInput's result key.
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "On my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        // The three-argument send merges the typed results into the PendingIntent before it is
        // delivered.
        reply.actionIntent.send(app, 0, typed);
        idle();

        List<Event> sent = messagesTo("300");
        assertEquals(1, sent.size());
        // The reply is sent through the engine as an outgoing message in stream 300.
        assertEquals("On my way", ((MessageEvent) sent.get(0)).getBody());
        assertTrue(message.isRead());
        // Replying also marks the incoming message read and removes the message notification.
        assertNull(shown(NotificationHandler.ID_MESSAGE));
    }

    @Test
    public void messageNotificationRules() throws Exception {
        // Several conversations: both counts, and View instead of Reply.
        Remote.incomingMessage("a1", "300", "Hi");
        Remote.incomingMessage("a1", "301", "Hello");
        // Two conversations each with one message.
        idle();
        Notification notification = shown(NotificationHandler.ID_MESSAGE);
        // The text is lbl_msg_conversation with both the message count and the conversation count,
        // here 2 and 2.
        assertEquals(app.getString(R.string.lbl_msg_conversation, 2, 2), text(notification));
        // With more than one conversation the second button opens the conversations instead of
        // offering a reply.
        assertEquals(app.getString(R.string.view), actions(notification)[1]);

        // Mark as read reads every listed stream, so the next message counts alone.
        press(notification, 0);
        // Mark as read marks every stream listed in the notification, so the notification goes
        // away.
        assertNull(shown(NotificationHandler.ID_MESSAGE));
        Remote.incomingMessage("a1", "301", "Still there?");
        idle();
        // Stream 301 was read by the button, so its new message counts alone: 1 message, 1
        // conversation.
        assertEquals(app.getResources().getQuantityString(R.plurals.messages, 1, 1), text(shown(NotificationHandler.ID_MESSAGE)));
        // By default the message notification vibrates.
        assertTrue((shown(NotificationHandler.ID_MESSAGE).defaults & Notification.DEFAULT_VIBRATE) != 0);

        // A conversation set not to vibrate.
        Remote.conversationAttribute("302", "vibrate", new Json(false));
        // Stream 302 has vibrate set to false, so the next notification clears the vibrate
        // default.
        Remote.incomingMessage("a1", "302", "Quiet please");
        idle();
        assertEquals(0, shown(NotificationHandler.ID_MESSAGE).defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void voicemailIsNotifiedOnlyWhenTheCountChanges() {
        Remote.voicemail("a1", 2, 1);
        idle();
        // The text fills voice_mail_notification with the account title Work and both counts, 2
        // and 1.
        assertEquals(app.getString(R.string.voice_mail_notification, "Work", 2, 1), text(shown(NotificationHandler.ID_VOICEMAIL)));

        // Cancelling first means a notification showing after the next call can only come from a
        // new post.
        notifications.cancel(NotificationHandler.ID_VOICEMAIL);
        Remote.voicemail("a1", 2, 3);
        idle();
        // The first count stays 2 while the second goes from 1 to 3, and no notification is posted
        // again.
        assertNull(shown(NotificationHandler.ID_VOICEMAIL));

        Remote.voicemail("a1", 1, 4);
        idle();
        // The first count changes from 2 to 1, so the notification is posted again with both new
        // counts.
        assertEquals(app.getString(R.string.voice_mail_notification, "Work", 1, 4), text(shown(NotificationHandler.ID_VOICEMAIL)));
    }
}
