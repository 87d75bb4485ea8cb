package cz.dorvezo.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Locale;

/**
 * The app's locale: once applied, it stays selected and can be applied again after the system
 * configuration changes.
 */
public final class LocaleUtil {

    private static Locale sSelected;

    private LocaleUtil() {
    }

    /**
     * @return the selected locale, or the default one when none was selected
     */
    @NonNull
    public static Locale get() {
        return sSelected != null ? sSelected : Locale.getDefault();
    }

    public static void apply(@NonNull Locale locale) {
        sSelected = locale;
        Locale.setDefault(locale);
        Resources resources = AndroidUtil.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
