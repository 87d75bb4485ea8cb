/*
 * Turns an account's registration state into its label text and its status icon, and reads the
 * browser tab address setting as null when unset. Both state switches give Registering,
 * Registered, Unregistering and Error their own string or drawable and send every other state to a
 * fallback.
 */
package cz.dorvezo.softphone.util;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public final class Utils {

    private Utils() {
    }

    /**
     * The words for an account's registration state; an account that is switched off and not
     * registered reads as disabled.
     */
    @NonNull
    public static String getRegistrationStateLabel(@NonNull AccountXml account, @NonNull RegistrationState state) {
        switch (state) {
            case Registering:
                return AndroidUtil.getString(R.string.registration_state_registering);
            case Registered:
                return AndroidUtil.getString(R.string.registration_state_registered);
            case Unregistering:
                return AndroidUtil.getString(R.string.registration_state_unregistering);
            case Error:
                return AndroidUtil.getString(R.string.registration_state_error);
            default:
                // Only an "enabled" value of exactly "0" reads as disabled; a missing value or any
                // other text gives the not-registered label.
                return "0".equals(account.getString("enabled"))
                        ? AndroidUtil.getString(R.string.registration_state_disabled)
                        : AndroidUtil.getString(R.string.registration_state_none);
        }
    }

    @DrawableRes
    public static int getRegistrationStateIcon(@NonNull RegistrationState state) {
        switch (state) {
            case Registering:
                return R.drawable.account_status_registering;
            case Registered:
                return R.drawable.account_status_registered;
            case Unregistering:
                return R.drawable.account_status_unregistering;
            case Error:
                return R.drawable.account_status_error;
            default:
                // Unlike the label, the icon does not tell a disabled account from an unregistered
                // one.
                return R.drawable.account_status_none;
        }
    }

    /**
     * The browser tab's address from the settings, or null when none is set.
     */
    @Nullable
    public static String getTabUrl() {
        String url = SoftphoneGuiContext.instance().tabUrl.get();
        // An empty setting, which is its default, becomes null, so callers check for null only.
        return TextUtils.isEmpty(url) ? null : url;
    }
}
