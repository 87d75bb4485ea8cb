package cz.dorvezo.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public final class Util {

    private Util() {
    }

    /**
     * @return a title view for a dialog's custom title
     */
    @NonNull
    public static TextView createDialogTitle(@NonNull Context context, @NonNull String title) {
        TextView view = new TextView(context);
        int padding = Units.dp(16);
        view.setPadding(padding, padding, padding, padding / 2);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setText(title);
        return view;
    }

    /**
     * @return the account's title, else its user name; empty for an unknown account
     */
    @NonNull
    public static String getAccountName(@Nullable String accountId) {
        AccountXml account = accountId == null ? null : Instance.Registration.getAccount(accountId);
        if (account == null) {
            return "";
        }
        String title = account.getString("title");
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        String username = account.getString("username");
        return username != null ? username : "";
    }

    /**
     * Incoming calls reach the app when it keeps its registrations awake, or through a registered
     * push handler.
     */
    public static boolean isIncomingCallsAllowed() {
        return isKeepAwakeMode() || Application.instance().getPushHandler().isRegistered();
    }

    /**
     * @return whether an enabled account is kept registered ("keepAwake" incoming calls mode)
     */
    public static boolean isAnyAccountKeepAwake() {
        return isKeepAwakeMode() && Instance.Registration.getEnabledAccounts().length > 0;
    }

    private static boolean isKeepAwakeMode() {
        return SoftphoneGuiContext.instance().incomingCallsMode.get().equals("keepAwake");
    }
}
