// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

public final class EventFetchResult {

	/** Oldest first. */
	public final Event[] events;

	public EventFetchResult(Event[] events) {
		this.events = events;
	}
}
