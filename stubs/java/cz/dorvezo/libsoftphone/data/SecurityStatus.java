// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

import android.support.annotation.Nullable;

public final class SecurityStatus {

	public enum KeyExchange {
		ZRTP
	}

	public enum State {
		KeyExchange, Secured
	}

	public final Stream audio;

	public SecurityStatus(Stream audio) {
		this.audio = audio;
	}

	public static final class Stream {
		public final KeyExchange keyExchange;
		public final State state;
		/** Null until the key exchange gave a SAS. */
		public final Zrtp zrtp;

		public Stream(KeyExchange keyExchange, State state, @Nullable Zrtp zrtp) {
			this.keyExchange = keyExchange;
			this.state = state;
			this.zrtp = zrtp;
		}
	}

	public static final class Zrtp {
		public final boolean confirmInfoValid;
		public final String confirmInfoSas;
		public final String confirmInfoFromMitmSas;
		public final boolean pbxEnrollment;
		public final boolean mitm;
		public final Cache cache;

		public Zrtp(boolean confirmInfoValid, String confirmInfoSas, String confirmInfoFromMitmSas, boolean pbxEnrollment,
				boolean mitm, Cache cache) {
			this.confirmInfoValid = confirmInfoValid;
			this.confirmInfoSas = confirmInfoSas;
			this.confirmInfoFromMitmSas = confirmInfoFromMitmSas;
			this.pbxEnrollment = pbxEnrollment;
			this.mitm = mitm;
			this.cache = cache;
		}
	}

	/** flags: 0x8 and 0x10 both set = enrolled with the PBX, 0x20 = SAS verified, 0x40 = cache mismatch. */
	public static final class Cache {
		public final int flags;
		public final boolean mismatch;

		public Cache(int flags) {
			this.flags = flags;
			this.mismatch = (flags & 0x40) != 0;
		}
	}
}
