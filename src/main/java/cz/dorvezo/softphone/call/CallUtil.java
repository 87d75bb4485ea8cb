package cz.dorvezo.softphone.call;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The call the call screen controls, and what its state allows.
 */
public final class CallUtil {

    /**
     * The selected call; the Application's current call is always the same one.
     */
    @Nullable
    public static CallEvent sSelectedCallEvent;

    /**
     * True while the selected call is in a conference of several calls.
     */
    public static boolean sConferenceSelected;

    private CallUtil() {
    }

    public static void select(@Nullable CallEvent event) {
        sSelectedCallEvent = event;
        sConferenceSelected = isConference(event);
    }

    /**
     * The engine's call list changed. The selected call stays while the engine lists it; otherwise
     * the newest call still running is selected, or none.
     */
    public static void onRepositoryChanged() {
        CallEvent next = null;
        for (CallEvent call : Instance.Calls.list()) {
            if (call == sSelectedCallEvent) {
                next = call;
                break;
            }
            if (!Instance.Calls.getState(call).isTerminal()) {
                next = call;
            }
        }
        select(next);
    }

    static boolean isConference(@Nullable CallEvent event) {
        return event != null && Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getConference(event)).length > 1;
    }

    /**
     * On when the call's account has the option "zrtpCallerId" set to exactly "1".
     */
    static boolean isZrtpCallerIdFeatureOn(CallEvent event) {
        String accountId = event.getAccountId();
        AccountXml account = accountId != null ? Instance.Registration.getAccount(accountId) : null;
        return account != null && "1".equals(account.getString("zrtpCallerId"));
    }

    /**
     * True while the call is established and the engine's "codecs" transient names a codec for
     * incoming video.
     */
    public static boolean isIncomingVideoRunning(@NonNull CallEvent event) {
        Json codecs = event.transients.get("codecs");
        return Instance.Calls.getState(event) == Call.State.Established && codecs != null
                && codecs.asDict().get("video").asDict().get("in").asString() != null;
    }

    /**
     * The running calls outside the call's conference, oldest first.
     */
    @NonNull
    static List<CallEvent> getOtherCalls(@NonNull CallEvent event) {
        String conference = Instance.Calls.Conferences.getConference(event);
        List<CallEvent> others = new ArrayList<>();
        for (CallEvent call : Instance.Calls.list()) {
            if (!Instance.Calls.getState(call).isTerminal() && !Instance.Calls.Conferences.getConference(call).equals(conference)) {
                others.add(call);
            }
        }
        return others;
    }

    /**
     * Ringing: answer (answer video when video is offered), reject, ignore, forward. Trying: hang
     * up, mute, speaker. Established adds hold, record, transfer, video and, with another call
     * running, conference. Ended: close and retry. Switch shows while another call runs.
     */
    @NonNull
    static CallStates getCallStates(@NonNull CallEvent event) {
        Call.State state = Instance.Calls.getState(event);
        boolean otherCalls = !getOtherCalls(event).isEmpty();
        CallStates states = new CallStates();
        states.main = true;
        switch (state) {
            case IncomingRinging:
                states.answer = true;
                states.answer_video = Instance.Calls.offersIncomingVideo(event);
                states.reject = true;
                states.ignore = true;
                states.forward = true;
                break;
            case Established:
                states.hold = true;
                states.record = true;
                states.transfer = true;
                states.video = true;
                states.conference = otherCalls || isConference(event);
                // falls through: an established call has the controls of a trying one too
            case Trying:
                states.hangup = true;
                states.mute = true;
                states.speaker = true;
                break;
            default:
                states.close = true;
                states.retry = true;
                break;
        }
        states.switchButton = otherCalls && !state.isTerminal();
        return states;
    }
}
