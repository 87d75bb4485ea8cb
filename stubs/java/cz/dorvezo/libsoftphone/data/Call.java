// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

public final class Call {

	private Call() {
	}

	public enum State {
		Trying(false), Established(false), IncomingRinging(false), Busy(true), Terminated(true), IncomingMissed(true),
		IncomingRejected(true), IncomingForwarded(true), IncomingAnsweredElsewhere(true), Unauthorized(true), Error(true);

		private final boolean mTerminal;

		State(boolean terminal) {
			mTerminal = terminal;
		}

		public boolean isTerminal() {
			return mTerminal;
		}
	}

	public enum DesiredMedia {
		Audio, Video
	}

	public enum HoldState {
		None, Held
	}

	public enum RecordingStatus {
		Stopped, Recording
	}

	public static final class HoldStates {
		public final HoldState local;
		public final HoldState remote;

		public HoldStates(HoldState local, HoldState remote) {
			this.local = local;
			this.remote = remote;
		}
	}

	public static final class Statistics {
		public final float avgJitter;
		public final float maxJitter;
		public final int jitterBufferPacketLossPercentage;
		/** -1 while no round trip has been measured. */
		public final int avgRoundTripTimeInMilliseconds;

		public Statistics(float avgJitter, float maxJitter, int lossPercent, int rttMs) {
			this.avgJitter = avgJitter;
			this.maxJitter = maxJitter;
			this.jitterBufferPacketLossPercentage = lossPercent;
			this.avgRoundTripTimeInMilliseconds = rttMs;
		}
	}
}
