// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The engine's settings, kept in the app's default SharedPreferences (Instance.preferences). */
public final class Preferences {

	static final List<Listener> sListeners = new CopyOnWriteArrayList<>();

	final SharedPreferences mShared;

	Preferences(@NonNull SharedPreferences shared) {
		mShared = shared;
	}

	public interface Listener {
		void onChanged(@NonNull Key<?> key);
	}

	public static void addListener(@NonNull Listener listener) {
		sListeners.add(listener);
	}

	/** A typed setting (Boolean, Integer, Long, Float or String); the default holds until it is set. */
	public static class Key<T> {

		private final String mName;
		private final T mDefaultValue;

		public Key(@NonNull String name, @Nullable T defaultValue) {
			mName = name;
			mDefaultValue = defaultValue;
		}

		public String getName() {
			return mName;
		}

		@SuppressWarnings("unchecked")
		public T get() {
			Preferences preferences = Instance.preferences;
			if (preferences == null || !preferences.mShared.contains(mName))
				return mDefaultValue;
			return (T) preferences.mShared.getAll().get(mName);
		}

		public void set(@Nullable T value) {
			Preferences preferences = Instance.preferences;
			if (preferences == null)
				throw new IllegalStateException("no engine context for " + mName);
			SharedPreferences.Editor editor = preferences.mShared.edit();
			if (value == null)
				editor.remove(mName);
			else if (value instanceof Boolean)
				editor.putBoolean(mName, (Boolean) value);
			else if (value instanceof Integer)
				editor.putInt(mName, (Integer) value);
			else if (value instanceof Long)
				editor.putLong(mName, (Long) value);
			else if (value instanceof Float)
				editor.putFloat(mName, (Float) value);
			else
				editor.putString(mName, value.toString());
			editor.apply();
			for (Listener listener : sListeners)
				listener.onChanged(this);
		}
	}
}
