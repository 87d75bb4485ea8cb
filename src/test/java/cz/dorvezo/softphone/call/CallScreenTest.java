/*
 * Robolectric tests that drive CallActivity through whole calls and check what the screen shows
 * and what the call engine records after each click. Each test first gets a call: either the test
 * dials it through Instance.Calls.dial, or Remote reports one coming in. It then finds the
 * CallActivity intent the app started for that call and builds the screen from it, so the call
 * must exist before launchedCallScreen runs. The click helper idles the main looper after each
 * click, so the screen has updated before the asserts run. The other helpers read visibility,
 * text, the first EditText of a dialog and the highlight colour of a button.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.util.HomeActivityStackUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    /**
     * The Robolectric application; its shadow records the activities, services and popup windows
     * the app starts, and the tests read them from there.
     */
    private Application mApp;

    @Before
    public void registerAccount() {
        mApp = RuntimeEnvironment.getApplication();
        // Every test dials or receives on account "a1". Its title "Work" is what the account row
        // of the call info dialog shows in
        // callInfoDialogShowsTheCallsRowsAndRemoteHoldAndClosesWhenItEnds.
        Instance.Registration.saveAccount(new AccountXml().set("id", "a1").set("title", "Work")
                .set("username", "100").set("host", "sip.example.test").set("enabled", "1"));
    }

    /** The call screen the app started last, launched from its intent as Android does. */
    private CallActivity launchedCallScreen() {
        // Drains the queue of started intents until one names CallActivity, skipping intents with
        // no component and those for other activities. If no such intent was started,
        // getNextStartedActivity returns null and the loop condition throws a
        // NullPointerException.
        Intent intent;
        do {
            intent = shadowOf(mApp).getNextStartedActivity();
        } while (intent.getComponent() == null || !CallActivity.class.getName().equals(intent.getComponent().getClassName()));
        // setup() runs the full create/start/resume sequence on the intent, so the screen reads
        // the call the intent names the way it would on a real launch.
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    private static boolean shown(CallActivity screen, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View root, int id) {
        // The id must name a TextView, or a subclass of it, under root; otherwise the cast fails
        // with a ClassCastException, and a missing id throws a NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(CallActivity screen, int id) {
        // performClick returns true only when a click listener is attached, so this assert also
        // checks that the button is wired.
        assertTrue(screen.findViewById(id).performClick());
        // Runs the work the click posted to the main thread, so the asserts see the updated
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private static EditText edit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The fill of the button's upper background layer (mute and speaker show their state there). */
    private static int highlight(CallActivity screen, int id) {
        LayerDrawable layers = (LayerDrawable) screen.findViewById(id).getBackground();
        // Layer 1 is the upper layer; getCurrent picks the drawable for the button's current
        // state, and its default fill colour is compared. An "off" button reads 0.
        return ((GradientDrawable) layers.getDrawable(1).getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void incomingCallIsAnsweredAndHungUpWithTheButtonsItsStateGives() {
        // With the last argument false, the screen hides answer_video_btn, as asserted below; the
        // call info test passes true and answers with that button.
        CallEvent call = Remote.incomingCall("a1", "200", "Alice", false);
        CallActivity screen = launchedCallScreen();
        assertEquals("Alice", text(screen.getWindow().getDecorView(), R.id.remote_party));
        assertTrue(shown(screen, R.id.answer_btn) && shown(screen, R.id.reject_btn) && shown(screen, R.id.ignore_btn)
                && shown(screen, R.id.forward_btn));
        assertFalse(shown(screen, R.id.hangup_btn) || shown(screen, R.id.answer_video_btn));

        // Answering sets the call to Established and swaps the answer button for hangup.
        click(screen, R.id.answer_btn);
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertTrue(shown(screen, R.id.hangup_btn));
        assertFalse(shown(screen, R.id.answer_btn));
        // The answered call becomes both the screen's selected call and the application's current
        // call.
        assertSame(call, CallUtil.sSelectedCallEvent);
        assertSame(call, ((cz.dorvezo.app.Application) mApp).getCurrentCallEvent());

        // The SAS of a party with no cache entry arrives without a state change; the screen shows it at its next refresh.
        Remote.zrtp(call, "ab12", -1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = screen.getWindow().getDecorView();
        assertEquals("ab12", text(root, R.id.message_title));
        assertEquals(screen.getString(R.string.please_compare), text(root, R.id.message_text));
        // Confirming the SAS hides the confirm button.
        click(screen, R.id.verified_btn);
        assertFalse(shown(screen, R.id.verified_btn));

        // After hang-up the screen offers close and retry, drops the SAS message and clears the
        // selected call.
        click(screen, R.id.hangup_btn);
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertTrue(shown(screen, R.id.close_btn) && shown(screen, R.id.retry_btn));
        assertFalse(shown(screen, R.id.hangup_btn) || shown(screen, R.id.message_title));
        assertNull(CallUtil.sSelectedCallEvent);
        click(screen, R.id.close_btn);
        // Close finishes the activity instead of leaving it open.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void muteSpeakerAndFullScreenOfAVideoCallTheFarEndAnswers() {
        // Outgoing video call; the full-screen button stays hidden until the far end answers.
        CallEvent call = Instance.Calls.dial("300", "a1", DialAction.VideoCall);
        CallActivity screen = launchedCallScreen();
        assertFalse(shown(screen, R.id.full_screen_btn));
        // Clears earlier service starts, so the next started service is the one the answer starts:
        // VideoService.
        shadowOf(mApp).clearStartedServices();
        Remote.answered(call);
        assertEquals(VideoService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrue(shown(screen, R.id.full_screen_btn));
        click(screen, R.id.full_screen_btn);
        assertTrue(shown(screen, R.id.full_screen_controls));
        assertFalse(shown(screen, R.id.bottom_sheet_controls));
        // The pressed-circle colour marks an "on" button; an "off" one reads 0, as the second
        // speaker click shows.
        int on = AndroidUtil.getColor(R.color.call_action_button_circle_pressed_bg);

        click(screen, R.id.mute_btn);
        assertTrue(Instance.Audio.isMuted());
        assertEquals(on, highlight(screen, R.id.mute_btn));

        // The speaker button toggles the route between Speaker and Receiver, and the highlight
        // follows each time.
        click(screen, R.id.speaker_btn);
        assertEquals(AudioRoute.Speaker, Instance.Audio.getCallAudioRoute());
        assertEquals(on, highlight(screen, R.id.speaker_btn));
        click(screen, R.id.speaker_btn);
        assertEquals(AudioRoute.Receiver, Instance.Audio.getCallAudioRoute());
        assertEquals(0, highlight(screen, R.id.speaker_btn));

        // When the far end hangs up, both the full-screen button and the full-screen controls go
        // away.
        Remote.hungUp(call);
        assertFalse(shown(screen, R.id.full_screen_btn) || shown(screen, R.id.full_screen_controls));
        assertTrue(shown(screen, R.id.close_btn) && shown(screen, R.id.retry_btn));
    }

    @Test
    public void holdAnimatesAndJoinTurnsIntoSplit() {
        CallEvent first = Instance.Calls.dial("300", "a1", DialAction.VoiceCall);
        Remote.answered(first);
        // Consumes the intent the first call started, so launchedCallScreen returns the screen
        // opened for the second call.
        shadowOf(mApp).getNextStartedActivity();
        CallEvent second = Instance.Calls.dial("400", "a1", DialAction.VoiceCall);
        CallActivity screen = launchedCallScreen();
        Remote.answered(second);

        // Hold acts on the shown call (the second one). The button has a background while the hold
        // is animating, and none once the call is resumed.
        click(screen, R.id.hold_btn);
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(second).local);
        assertNotNull(screen.findViewById(R.id.hold_btn).getBackground());
        click(screen, R.id.hold_btn);
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(second).local);
        assertNull(screen.findViewById(R.id.hold_btn).getBackground());

        // With two established calls, the screen offers join and switch.
        assertTrue(shown(screen, R.id.join_btn) && shown(screen, R.id.switch_btn));
        click(screen, R.id.join_btn);
        // After join both calls share one conference and split replaces join; splitting leaves two
        // conferences again.
        assertEquals(Instance.Calls.Conferences.getConference(first), Instance.Calls.Conferences.getConference(second));
        assertTrue(shown(screen, R.id.split_btn));
        assertFalse(shown(screen, R.id.join_btn));
        click(screen, R.id.split_btn);
        assertEquals(2, Instance.Calls.Conferences.count());
        assertTrue(shown(screen, R.id.join_btn));
    }

    @Test
    public void whenTheShownCallEndsTheScreenMovesToTheCallLeftWhichTransfersThroughTheNumberDialog() {
        CallEvent first = Instance.Calls.dial("300", "a1", DialAction.VoiceCall);
        Remote.answered(first);
        shadowOf(mApp).getNextStartedActivity();
        CallEvent second = Instance.Calls.dial("400", "a1", DialAction.VoiceCall);
        CallActivity screen = launchedCallScreen();
        Remote.answered(second);

        // When the shown call ends, the screen switches to the remaining call and makes it the
        // selected call.
        Remote.hungUp(second);
        assertSame(first, CallUtil.sSelectedCallEvent);
        assertEquals("300", text(screen.getWindow().getDecorView(), R.id.remote_party));
        assertTrue(shown(screen, R.id.hangup_btn));

        // Transfer opens an AlertDialog. The number typed into its first EditText is used when the
        // positive button is pressed, and the transferred call then ends.
        click(screen, R.id.transfer_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(dialog.getWindow().getDecorView()).setText("500");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before the call state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.Terminated, Instance.Calls.getState(first));
        assertTrue(shown(screen, R.id.close_btn));
    }

    @Test
    public void callInfoDialogShowsTheCallsRowsAndRemoteHoldAndClosesWhenItEnds() {
        // Incoming call whose last argument is true, so answer_video_btn is offered and used
        // below.
        CallEvent call = Remote.incomingCall("a1", "200", "Alice", true);
        CallActivity screen = launchedCallScreen();
        click(screen, R.id.answer_video_btn);
        assertTrue(shown(screen, R.id.full_screen_btn));
        // The jitter of 12.345 is shown rounded to two decimals as "12.35 ms", and 48 is shown as
        // "48 ms" in the round-trip row.
        Remote.statistics(call, 12.345f, 84.6f, 12, 48);

        // The video button opens a popup menu whose first item is Call info.
        click(screen, R.id.video_btn);
        ViewGroup menu = (ViewGroup) shadowOf(mApp).getLatestPopupWindow().getContentView();
        assertEquals(screen.getString(R.string.call_info), ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is found by its fragment tag. Each row holds its value in an info_view child.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CallInfoDialog");
        View rows = dialog.getDialog().getWindow().getDecorView();
        assertEquals("Established", text(rows.findViewById(R.id.call_state), R.id.info_view));
        assertEquals("Work", text(rows.findViewById(R.id.account), R.id.info_view));
        // Audio and video codec names are joined with a slash, audio first.
        assertEquals("Opus/H.264", text(rows.findViewById(R.id.codecs), R.id.info_view));
        assertEquals("12.35 ms", text(rows.findViewById(R.id.jitter), R.id.info_view));
        assertEquals("48 ms", text(rows.findViewById(R.id.round_trip_time), R.id.info_view));
        assertEquals("3", rows.findViewById(R.id.signal_strength).findViewById(R.id.info_graphic).getContentDescription());
        // A hold from the far end changes the state row to placed_on_hold, and releasing it brings
        // back "Established".
        Remote.held(call, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(screen.getString(R.string.placed_on_hold), text(rows.findViewById(R.id.call_state), R.id.info_view));
        Remote.held(call, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Established", text(rows.findViewById(R.id.call_state), R.id.info_view));

        // The engine sends audio in a payload the app doesn't list: the row names the video codec alone.
        Map<String, Object> audio = new HashMap<>();
        audio.put("out", "127");
        Map<String, Object> video = new HashMap<>();
        video.put("out", Instance.System.getVideoCodecs()[0].payloadNumber);
        Map<String, Object> codecs = new HashMap<>();
        codecs.put("audio", audio);
        codecs.put("video", video);
        // Replacing the call's "codecs" transient is enough; the open dialog reads it again within
        // the second idled below.
        call.transients.put("codecs", new Json(codecs));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("H.264", text(rows.findViewById(R.id.codecs), R.id.info_view));

        Remote.hungUp(call);
        // Runs the dismissal the call's end posted, after which the fragment is gone from the
        // manager.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("CallInfoDialog"));
    }

    @Test
    public void closingTheCallScreenOfAUriCallSendsHomeToTheBackOnce() {
        // A URI dial that places no call (network down) is not recorded: an ordinary call's Close leaves home in front.
        Remote.networkChanged(false);
        HomeActivity failed = uriCall("tel:0290555666");
        Remote.networkChanged(true);
        // No call was placed, so none is selected.
        assertNull(CallUtil.sSelectedCallEvent);
        Instance.Calls.dial("400", "a1", DialAction.VoiceCall);
        hangUpAndClose();
        // The home task stays in front because the call came from an ordinary dial, not from the
        // URI.
        assertFalse(shadowOf(failed).isTaskMovedToBack());

        HomeActivity home = uriCall("tel:300");
        // The "tel:" scheme is dropped; the call's transport URI is the bare number.
        assertEquals("300", CallUtil.sSelectedCallEvent.getRemoteUser().getTransportUri());
        hangUpAndClose();
        // Closing a URI call's screen sends the home task to the back, and HomeActivityStackUtil
        // is no longer active afterwards.
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(HomeActivityStackUtil.instance().isActive());
    }

    private HomeActivity uriCall(String uri) {
        // Opens HomeActivity the way a tel: link would: an ACTION_VIEW intent aimed at the
        // application's dial alias.
        return Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setComponent(new ComponentName(mApp, SoftphoneApplication.ALIAS_DIAL))).setup().get();
    }

    /**
     * Needs the call just dialed to be the selected one; the far end answers first so that the
     * hang-up button is shown.
     */
    private void hangUpAndClose() {
        CallActivity screen = launchedCallScreen();
        Remote.answered(CallUtil.sSelectedCallEvent);
        click(screen, R.id.hangup_btn);
        click(screen, R.id.close_btn);
    }
}
