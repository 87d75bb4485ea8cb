/*
 * Turns taps on notification action buttons into engine calls. The intent's action string picks a
 * branch, and each branch reads its target from the extras: a call by event id, a list of stream
 * keys, or reply text from RemoteInput. When the call or the extras are missing, call and reply
 * branches do nothing, while mark-as-read still clears the message notification. Exit is the one
 * branch that needs no extras.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;

/**
 * Handles the action buttons of the notifications that NotificationHandler builds.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Read as a long, with -1 passed on when the extra is absent.
     */
    private static final String EXTRA_EVENT_ID = "event_id";
    private static final String EXTRA_STREAM_KEY = "streamKey";
    /**
     * This key is read twice: as the RemoteInput text result, and as a plain int extra holding the
     * notification id to cancel.
     */
    private static final String EXTRA_REPLY_TEXT = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action matches no branch, so it is dropped at once.
        if (action == null) {
            return;
        }
        switch (action) {
            case "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL":
            case "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO": {
                CallEvent call = getCall(intent);
                if (call != null) {
                    // Only the video action ends in "_VIDEO", so that one answers with video and
                    // the plain action answers with audio only.
                    Instance.Calls.answer(call, action.endsWith("_VIDEO"));
                }
                break;
            }
            case "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL": {
                CallEvent call = getCall(intent);
                if (call != null) {
                    Instance.Calls.reject(call);
                }
                break;
            }
            case "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL":
                // The call may be null here; hangUp can still end every call when there are
                // several conferences.
                hangUp(getCall(intent));
                break;
            case "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ": {
                ArrayList<String> streamKeys = intent.getStringArrayListExtra(EXTRA_STREAM_KEY);
                // With no stream keys nothing is marked read, but the notification below is still
                // cancelled.
                if (streamKeys != null) {
                    for (String streamKey : streamKeys) {
                        Instance.Messages.markRead(streamKey);
                    }
                }
                SoftphoneApplication.instance().cancelMessageNotification();
                break;
            }
            case "cz.dorvezo.gui.ACTION_MESSAGE_REPLY":
                reply(intent);
                break;
            case "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST":
                Application.instance().exit();
                break;
        }
    }

    private static CallEvent getCall(Intent intent) {
        return Instance.Calls.getCall(intent.getLongExtra(EXTRA_EVENT_ID, -1));
    }

    /**
     * The button reads "hang up all" when there is more than one conference, so then every call
     * is hung up.
     */
    private static void hangUp(CallEvent call) {
        // With two or more conferences, the one call named in the intent is ignored and each call
        // not yet terminal is hung up.
        if (Instance.Calls.Conferences.count() > 1) {
            for (CallEvent each : Instance.Calls.list()) {
                if (!Instance.Calls.getState(each).isTerminal()) {
                    Instance.Calls.hangup(each);
                }
            }
        } else if (call != null) {
            Instance.Calls.hangup(call);
        }
    }

    /**
     * The typed text comes in the RemoteInput results under the reply key; the plain extra under
     * the same key is the id of the notification it was typed into.
     */
    private static void reply(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = results == null ? null : results.getCharSequence(EXTRA_REPLY_TEXT);
        String streamKey = intent.getStringExtra(EXTRA_STREAM_KEY);
        // Empty or missing text, or a missing stream key, sends nothing and leaves the
        // notification up.
        if (TextUtils.isEmpty(text) || streamKey == null) {
            return;
        }
        // The reply is sent first, then the stream is marked read, then its notification is
        // cancelled, falling back to ID_MESSAGE when no id extra came.
        Instance.Messages.send(streamKey, text.toString());
        Instance.Messages.markRead(streamKey);
        SoftphoneApplication.instance().getNotificationHandler()
                .cancelNotification(intent.getIntExtra(EXTRA_REPLY_TEXT, NotificationHandler.ID_MESSAGE));
    }
}
