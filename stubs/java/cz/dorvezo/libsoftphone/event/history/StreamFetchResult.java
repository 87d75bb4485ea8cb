// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.EventStream;

public final class StreamFetchResult {

	public final EventStream[] streams;

	public StreamFetchResult(EventStream[] streams) {
		this.streams = streams;
	}
}
