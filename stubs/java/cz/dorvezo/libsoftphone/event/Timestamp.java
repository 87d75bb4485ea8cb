// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.event;

public final class Timestamp {

	private static long sLast;

	/** Milliseconds since the epoch. */
	public final long value;

	public Timestamp(long value) {
		this.value = value;
	}

	/** The current time, always later than the one given before, so event order is strict. */
	public static synchronized Timestamp now() {
		sLast = Math.max(System.currentTimeMillis(), sLast + 1);
		return new Timestamp(sLast);
	}

	public long toMilliseconds() {
		return value;
	}
}
