package cz.dorvezo.softphone.content;

import android.support.annotation.NonNull;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Preferences;

/**
 * The softphone's settings; the same instance as {@link GuiContext#instance()}.
 */
public class SoftphoneGuiContext extends GuiContext {

    public final Preferences.Key<Boolean> pushNotificationsEnabled = new Preferences.Key<>("pushNotificationsEnabled", true);
    /** Missed calls not yet seen */
    public final Preferences.Key<Integer> missedCount = new Preferences.Key<>("missedCount", 0);
    /** "keepAwake" keeps the accounts registered; "push" lets push notifications wake the app */
    public final Preferences.Key<String> incomingCallsMode = new Preferences.Key<>("incomingCallsMode", "push");
    public final Preferences.Key<Boolean> writeToNativeHistory = new Preferences.Key<>("writeToNativeHistory", true);
    public final Preferences.Key<Boolean> incomingCallAsNotification = new Preferences.Key<>("incomingCallAsNotification", false);
    public final Preferences.Key<Boolean> usePersistentNotifcation = new Preferences.Key<>("usePersistentNotifcation", false);
    /** The browser tab's URL; empty for none */
    public final Preferences.Key<String> tabUrl = new Preferences.Key<>("tabUrl", "");

    @NonNull
    public static SoftphoneGuiContext instance() {
        GuiContext current = current();
        return current instanceof SoftphoneGuiContext ? (SoftphoneGuiContext) current : new SoftphoneGuiContext();
    }
}
