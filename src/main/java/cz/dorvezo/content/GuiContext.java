package cz.dorvezo.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.util.Arrays;
import java.util.List;

/**
 * The app's settings, over the engine's preferences. One instance for each engine context.
 */
public class GuiContext
{
	private static GuiContext sInstance;

	private final Preferences mPreferences = Instance.preferences;

	public final Preferences.Key<Boolean> showAccountTitleInNotification = new Preferences.Key<>("showAccountTitleInNotification", false);
	/** -7..8, added to the microphone volume */
	public final Preferences.Key<Integer> volumeBoostMicrophone = new Preferences.Key<>("volumeBoostMicrophone", 0);
	/** -7..8, added to the playback volume */
	public final Preferences.Key<Integer> volumeBoostPlayback = new Preferences.Key<>("volumeBoostPlayback", 0);
	public final Preferences.Key<String> userAgent = new Preferences.Key<>("userAgent", AndroidUtil.getString(R.string.app_name));
	public final Preferences.Key<String> supportEmail = new Preferences.Key<>("supportEmail", "");

	public interface OnKeyChanged
	{
		void onKeyChanged(@NonNull Preferences.Key<?> key);
	}

	/**
	 * Becomes the instance for the current engine context.
	 */
	protected GuiContext()
	{
		sInstance = this;
	}

	@NonNull
	public static GuiContext instance()
	{
		GuiContext current = current();
		return current != null ? current : new GuiContext();
	}

	/**
	 * @return the instance made for the current engine context, or null
	 */
	@Nullable
	protected static GuiContext current()
	{
		return sInstance != null && sInstance.mPreferences == Instance.preferences ? sInstance : null;
	}

	/**
	 * Calls the listener whenever one of the keys is set.
	 */
	public void register(@NonNull final OnKeyChanged listener, Preferences.Key<?>... keys)
	{
		final List<Preferences.Key<?>> watched = Arrays.asList(keys);
		Preferences.addListener(key -> {
			if (watched.contains(key))
				listener.onKeyChanged(key);
		});
	}
}
