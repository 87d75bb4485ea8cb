// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.account;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class AccountXml {

	private final Map<String, String> mValues = new LinkedHashMap<>();

	public AccountXml set(@NonNull String key, @Nullable String value) {
		if (value == null)
			mValues.remove(key);
		else
			mValues.put(key, value);
		return this;
	}

	public String getString(@NonNull String key) {
		return mValues.get(key);
	}

	public Set<String> keys() {
		return mValues.keySet();
	}
}
