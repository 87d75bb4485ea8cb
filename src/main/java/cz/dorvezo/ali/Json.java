package cz.dorvezo.ali;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON value: a Map (dict), a List, a String, a Number, a Boolean or null.
 */
public class Json
{
	private final Object mValue;

	public Json(@Nullable Object value)
	{
		mValue = value;
	}

	@Nullable
	public Object value()
	{
		return mValue;
	}

	/**
	 * @return the members of a dict, each as Json; empty when this is not a dict. A missing key
	 * gives a null-valued Json, so lookups can be chained.
	 */
	@NonNull
	public Map<String, Json> asDict()
	{
		Dict dict = new Dict();
		if (mValue instanceof Map)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)mValue).entrySet())
			{
				Object value = entry.getValue();
				dict.put(String.valueOf(entry.getKey()), value instanceof Json ? (Json)value : new Json(value));
			}
		}
		return dict;
	}

	/**
	 * @return a String, Number or Boolean as text; null for null, a dict or a list
	 */
	@Nullable
	public String asString()
	{
		if (mValue instanceof String || mValue instanceof Number || mValue instanceof Boolean)
			return mValue.toString();
		return null;
	}

	private static class Dict extends HashMap<String, Json>
	{
		@Override
		public Json get(Object key)
		{
			Json value = super.get(key);
			return value != null ? value : new Json(null);
		}
	}
}
