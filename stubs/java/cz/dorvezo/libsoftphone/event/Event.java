// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** Direction 1 = received, 2 = sent. */
public abstract class Event {

	protected final long mEventId;
	protected final EventStream mStream;
	protected final int mDirection;
	protected final String mAccountId;
	protected final RemoteUser mRemoteUser;
	protected final Timestamp mTimestamp = Timestamp.now();

	protected Event(long eventId, @NonNull EventStream stream, int direction, @Nullable String accountId,
			@NonNull RemoteUser remoteUser) {
		mEventId = eventId;
		mStream = stream;
		mDirection = direction;
		mAccountId = accountId;
		mRemoteUser = remoteUser;
	}

	public long getEventId() {
		return mEventId;
	}

	public EventStream getStream() {
		return mStream;
	}

	public String getStreamKey() {
		return mStream.key;
	}

	public Timestamp getTimestamp() {
		return mTimestamp;
	}

	public int getDirection() {
		return mDirection;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public RemoteUser getRemoteUser(int index) {
		if (index != 0)
			throw new IndexOutOfBoundsException("remote user " + index);
		return mRemoteUser;
	}
}
