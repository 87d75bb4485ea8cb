package cz.dorvezo.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Locale;

/**
 * The app's locale, applied to its resources again after the system configuration changes.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * @return the locale in force (the app selects none of its own, so it follows the system)
     */
    @NonNull
    public static Locale get() {
        return Locale.getDefault();
    }

    public static void apply(@NonNull Locale locale) {
        Locale.setDefault(locale);
        Resources resources = AndroidUtil.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
