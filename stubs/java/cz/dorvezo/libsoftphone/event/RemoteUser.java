// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;

public final class RemoteUser {

	private final String mTransportUri;
	private final String mDisplayName;

	public RemoteUser(@NonNull String transportUri, @NonNull String displayName) {
		mTransportUri = transportUri;
		mDisplayName = displayName;
	}

	public String getTransportUri() {
		return mTransportUri;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public StreamParty toStreamParty() {
		return new StreamParty(mTransportUri, null, mDisplayName, mTransportUri);
	}
}
