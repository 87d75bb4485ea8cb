// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.Nullable;

public final class StreamParty {

	public final String currentTransportUri;
	/** The Android contact's id, null when the party is no known contact. */
	public final Long contactId;
	public final String displayName;
	public final String genericUri;

	public StreamParty(String currentTransportUri, @Nullable Long contactId, String displayName, String genericUri) {
		this.currentTransportUri = currentTransportUri;
		this.contactId = contactId;
		this.displayName = displayName;
		this.genericUri = genericUri;
	}
}
