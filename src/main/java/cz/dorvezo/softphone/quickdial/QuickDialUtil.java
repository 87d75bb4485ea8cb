package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Quick-dial entries are kept in their own preferences file. Older versions kept them in the
 * default preferences under keys starting with {@link #LEGACY_PREFIX}; {@link #migrate} moves them.
 */
public final class QuickDialUtil {

    private static final String PREFERENCES_NAME = "quickDial";
    private static final String LEGACY_PREFIX = "quickDial.";

    private QuickDialUtil() {
    }

    /**
     * Moves every legacy entry into the quick-dial file (the key without its prefix) and removes it
     * from the default preferences, so a second run finds nothing to move.
     */
    public static void migrate(Context context) {
        SharedPreferences legacy = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor from = legacy.edit();
        SharedPreferences.Editor to = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        boolean moved = false;
        for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(LEGACY_PREFIX) && entry.getValue() != null) {
                to.putString(key.substring(LEGACY_PREFIX.length()), entry.getValue().toString());
                from.remove(key);
                moved = true;
            }
        }
        if (moved) {
            to.commit();
            from.apply();
        }
    }
}
