// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.util.HashMap;
import java.util.Map;

/**
 * Result: 0 still running, 1 answered, 2 missed, 3 rejected, 4 busy, 5 forwarded, 6 not answered (outgoing).
 * Type 1 = VoIP call.
 */
public class CallEvent extends Event {

	/** "notifyUser" (Boolean), "netInterfaceName" (String), "codecs" ({"audio": {"in", "out"}, "video": {...}}). */
	public final Map<String, Json> transients = new HashMap<>();
	protected final int mType = 1;
	protected final String mAccountName;
	protected int mResult;
	protected long mEstablishedAt;
	protected long mEndedAt;

	protected CallEvent(long eventId, @NonNull EventStream stream, int direction, @Nullable String accountId,
			@NonNull String accountName, @NonNull RemoteUser remoteUser) {
		super(eventId, stream, direction, accountId, remoteUser);
		mAccountName = accountName;
	}

	public RemoteUser getRemoteUser() {
		return mRemoteUser;
	}

	public int getResult() {
		return mResult;
	}

	public int getType() {
		return mType;
	}

	public String getAccountName() {
		return mAccountName;
	}

	/** Seconds the call was established so far, 0 when it never was. */
	public long getDuration() {
		if (mEstablishedAt == 0)
			return 0;
		return ((mEndedAt != 0 ? mEndedAt : System.currentTimeMillis()) - mEstablishedAt) / 1000;
	}
}
