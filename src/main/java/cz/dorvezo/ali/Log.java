package cz.dorvezo.ali;

import java.util.Locale;

/**
 * A logger for one class: printf-style messages over {@link android.util.Log}, tagged with the
 * class's simple name.
 */
public final class Log
{
	private final String mTag;

	public Log(Class<?> owner)
	{
		mTag = owner.getSimpleName();
	}

	public void debug(String format, Object... args)
	{
		android.util.Log.d(mTag, format(format, args));
	}

	public void info(String format, Object... args)
	{
		android.util.Log.i(mTag, format(format, args));
	}

	public void error(String format, Object... args)
	{
		android.util.Log.e(mTag, format(format, args));
	}

	private static String format(String format, Object[] args)
	{
		return args.length == 0 ? format : String.format(Locale.US, format, args);
	}
}
