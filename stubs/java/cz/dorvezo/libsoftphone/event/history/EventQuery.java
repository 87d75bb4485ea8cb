// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event.history;


import cz.dorvezo.libsoftphone.event.Event;

public final class EventQuery {

	/** Null: every stream. */
	public String streamKey;
	/** Bit 1 received, bit 2 sent. */
	public int directionMask = 3;
	public Class<? extends Event> eventType = Event.class;
}
