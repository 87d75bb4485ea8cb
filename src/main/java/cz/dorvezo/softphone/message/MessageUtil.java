package cz.dorvezo.softphone.message;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;

public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Who the event is with: the remote party's display name, else its address.
     */
    @NonNull
    public static String getEventAddress(@NonNull Event event) {
        StreamParty party = event instanceof CallEvent
                ? ((CallEvent) event).getRemoteUser().toStreamParty()
                : ((MessageEvent) event).getRemoteUser(0).toStreamParty();
        if (!TextUtils.isEmpty(party.displayName)) {
            return party.displayName;
        }
        return party.currentTransportUri != null ? party.currentTransportUri : "";
    }

    /**
     * One line of the message list. When messages of several conversations are mixed, the line
     * starts with the sender in bold.
     */
    @NonNull
    public static CharSequence getMessage(@NonNull MessageEvent message, boolean multiConversation) {
        String body = message.getBody() != null ? message.getBody() : "";
        if (!multiConversation) {
            return body;
        }
        SpannableStringBuilder line = new SpannableStringBuilder(getEventAddress(message));
        line.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return line.append("  ").append(body);
    }
}
