// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

import android.support.annotation.Nullable;

public enum DialAction {
	AutoCall, VoiceCall, VideoCall, GsmCall, WebCallback, CallThrough, Text, ShowOptions;

	/** The constant whose toString() is the given text, or null when none is. */
	public static DialAction fromString(@Nullable String text) {
		for (DialAction action : values()) {
			if (action.toString().equals(text))
				return action;
		}
		return null;
	}
}
