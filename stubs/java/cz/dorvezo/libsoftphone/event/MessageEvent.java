// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class MessageEvent extends Event {

	protected final String mBody;

	protected MessageEvent(long eventId, @NonNull EventStream stream, int direction, @Nullable String accountId,
			@NonNull RemoteUser remoteUser, @NonNull String body) {
		super(eventId, stream, direction, accountId, remoteUser);
		mBody = body;
	}

	public String getBody() {
		return mBody;
	}

	/** Sent messages are read; received ones once their stream was seen after them. */
	public boolean isRead() {
		return mDirection == 2 || mTimestamp.value <= mStream.getLastSeenTimestamp().value;
	}
}
