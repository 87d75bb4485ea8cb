// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.Json;

import java.util.HashMap;
import java.util.Map;

/** The events exchanged with one remote party. The engine subclasses it to keep the events. */
public class EventStream {

	public final String key;
	protected final StreamParty mParty;
	protected final Map<String, Json> mAttributes = new HashMap<>();
	protected Timestamp mLastSeen = new Timestamp(0);

	protected EventStream(@NonNull String key, @NonNull StreamParty party) {
		this.key = key;
		mParty = party;
	}

	public StreamParty getStreamParty(int index) {
		if (index != 0)
			throw new IndexOutOfBoundsException("party " + index);
		return mParty;
	}

	/** "notify", "vibrate", "notification": the stream's own notification settings, null when not set. */
	public Json getAttribute(@NonNull String name) {
		return mAttributes.get(name);
	}

	public Timestamp getLastSeenTimestamp() {
		return mLastSeen;
	}
}
