// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

import android.support.annotation.Nullable;

public final class CallActionSheetConfig {

	public final String number;
	public final String accountId;
	public final DialAction[] actions;

	public CallActionSheetConfig(String number, @Nullable String accountId, DialAction[] actions) {
		this.number = number;
		this.accountId = accountId;
		this.actions = actions;
	}
}
