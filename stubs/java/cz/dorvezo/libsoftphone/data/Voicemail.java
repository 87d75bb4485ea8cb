// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

public final class Voicemail {

	private Voicemail() {
	}

	public static final class Record {
		public final int newMessages;
		public final int oldMessages;

		public Record(int newMessages, int oldMessages) {
			this.newMessages = newMessages;
			this.oldMessages = oldMessages;
		}
	}
}
