// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event.history;

/** Asks for every stream that holds events. */
public final class StreamQuery {
}
