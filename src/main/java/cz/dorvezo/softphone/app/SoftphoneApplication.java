/*
 * Serves as the softphone's Android application object and routes the library's events (calls,
 * messages, voicemail, registration, push tests, certificate failures and preference changes) into
 * notifications, call screens, the system call log and the persistent status notification. The
 * NotificationHandler is created in onCreate, and every listener method uses it, so onCreate must
 * run before any library event arrives. Most notification work is posted to AndroidUtil.handler
 * rather than run on the caller's thread. Behaviour that depends on the Android version goes
 * through one static helper, chosen once when the class loads. The count of new voicemails last
 * notified is kept per account in private shared preferences, so it survives restarts.
 */
package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CallLog;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.app.InCallService;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;

import java.io.File;
import java.security.cert.X509Certificate;

/**
 * Abstract base that a concrete application subclass completes; it registers itself for
 * termination in onCreate and for two preference keys in onContextCreated.
 */
public abstract class SoftphoneApplication
        extends Application
        implements Application.OnTerminated, Listeners.OnCallStateChanged, Listeners.OnCertificateVerification, Listeners.OnNewCall, Listeners.OnNewMessage, Listeners.OnPushTestArrived, Listeners.OnPushTestScheduled, Listeners.OnRegistrationStateChanged, Listeners.OnVoicemail, GuiContext.OnKeyChanged, NotificationListener {

    public static final String ALIAS_URL_COMMAND = "cz.dorvezo.softphone.UrlCommandAlias";
    public static final String ALIAS_DIAL = "cz.dorvezo.softphone.DialAlias";
    public static final String ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias";

    /**
     * Used as the name of a private SharedPreferences file whose keys are account ids and whose
     * values are the last notified new-voicemail count.
     */
    private static final String SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT = "SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT";

    /**
     * Chosen once at class load: API 23 and up gets Api23, 21 to 22 gets Api21, anything older
     * gets Api16. Each subclass overrides only what its level adds and defers to the base for the
     * rest.
     */
    private static final Api16 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? new Api23()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ? new Api21()
            : new Api16();

    private IncomingGsmCallReceiver mIncomingGsmCallReceiver;
    private NotificationHandler mNotificationHandler;
    /**
     * Lets only one certificate dialog be open at a time; every way the dialog closes resets it to
     * false.
     */
    private boolean mCertificateAlertShown = false;

    public NotificationHandler getNotificationHandler() {
        return mNotificationHandler;
    }

    @NonNull
    public static SoftphoneApplication instance() {
        // Casts the application context, so it throws ClassCastException if the running
        // Application is not a SoftphoneApplication.
        return (SoftphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationHandler = new NotificationHandler();
        // Registers for termination so that running notifications are cleared when the library
        // shuts down.
        onTerminated.add(this);
        // Clears a call notification that may be left over from an earlier process.
        cancelCallNotification();
    }

    @Override
    public void onStart() {
        super.onStart();
        mIncomingGsmCallReceiver = new IncomingGsmCallReceiver();
        registerReceiver(mIncomingGsmCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // Has an effect only on API 23 and up, where the InCallService component is enabled
        // exactly when at least one account exists; older levels inherit a no-op.
        API.enableInCallService(Instance.Registration.getAccountCount() > 0);

        Instance.Registration.updateAll();

        updateStatusNotification();
    }

    @Override
    @NonNull
    public PushHandler createPushHandler() {
        // Uses FCM only when push is enabled and at least one FirebaseApp is initialised.
        // Otherwise it turns the preference off, so later calls go straight to the dummy handler.
        if (SoftphoneGuiContext.instance().pushNotificationsEnabled.get()) {
            if (FirebaseApp.getApps(this).size() != 0) {
                LOG.info("Using FCM for push");
                return new FirebasePushHandler();
            }
            LOG.info("PN enabled but FCM not available, disabling PN");
            SoftphoneGuiContext.instance().pushNotificationsEnabled.set(false);
        }
        LOG.info("Push disabled");
        return new DummyPushHandler();
    }

    @Override
    public void onNewMessage(@NonNull MessageEvent event) {
        doNotification(event, null);
    }

    @Override
    public void doNotification(final @NonNull Event chronologable, final @Nullable Call.State notificationHint) {
        // Defers the work to AndroidUtil.handler, so callers on library threads never touch the
        // NotificationHandler directly.
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(chronologable, notificationHint));
    }

    @Override
    public void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result) {
        if (result == PushTestScheduleResult.Success) {
            AndroidUtil.toast(true, R.string.push_test_scheduled);
        } else {
            AndroidUtil.toast(true, R.string.push_test_failed, result);
        }
    }

    @Override
    public void onPushTestArrived(@Nullable String accountId) {
        mNotificationHandler.doNotification(getString(R.string.push_test_arrived));
        AndroidUtil.toast(true, R.string.push_test_working);
    }

    @Override
    public void onVoicemail(@Nullable String accountId, @NonNull Voicemail.Record voicemail) {
        // Compares the stored count with the record's count and notifies only when they differ.
        // Example: stored 2 and record 3 shows a notification and stores 3, and a second record
        // with 3 does nothing. A drop from 2 to 0 also counts as a change. An account id with
        // nothing stored reads as 0.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT, Context.MODE_PRIVATE);
        int lastNewSeen = preferences.getInt(accountId, 0);
        if (lastNewSeen != voicemail.newMessages) {
            lastNewSeen = voicemail.newMessages;
            // The new count is stored only when the account still exists, so a record for an
            // unknown or null account is compared against the old value again next time.
            if (accountId != null) {
                AccountXml accountXml = Instance.Registration.getAccount(accountId);
                if (accountXml != null) {
                    mNotificationHandler.showVoiceMailNotification(accountXml, voicemail);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(accountId, lastNewSeen);
                    editor.apply();
                }
            }
        }
    }

    public void cancelMessageNotification() {
        // Messages may be shown under either of two ids, so both are cancelled.
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE);
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE_AUTOHIDE);

    }

    public void cancelCallNotification() {
        mNotificationHandler.cancelNotification(NotificationHandler.ID_CALL_IN_PROGRESS);
    }

    public void cancelMissedCallNotification() {
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL);
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL_PUSH);
        // Clearing the notification also resets the missed-call counter that IncomingMissed
        // increments in onCallStateChanged.
        SoftphoneGuiContext.instance().missedCount.set(0);
    }

    public void cancelRunningNotifications() {
        mNotificationHandler.cancelRunningNotifications();
    }

    public void cancelAllNotifications() {
        mNotificationHandler.cancelAllNotifications();
    }

    @Override
    public void onNewCall(@NonNull CallEvent event) {
        // A call without a notifyUser transient is treated as notifying; only an explicit false
        // suppresses the call screen.
        if (Types.toBool(event.transients.get("notifyUser"), true)) {
            API.onNewCall(this, event);
        }
    }

    @Override
    public void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state) {
        updateStatusNotification();
    }

    public void showAccountStatusNotification(final String accountId, RegistrationState state) {
        AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) {
            return;
        }

        // An empty title makes the message just the state label. This is the case for
        // RegistrationState.None; otherwise it is the account title and label joined through
        // status_format.
        String statusTitle = "";
        if (state != RegistrationState.None) {
            statusTitle = account.getString("title");
        }
        String statusLabel = Utils.getRegistrationStateLabel(account, state);
        final String message = TextUtils.isEmpty(statusTitle) ? statusLabel : AndroidUtil.getString(R.string.status_format, statusTitle, statusLabel);
        int icon = Utils.getRegistrationStateIcon(state);
        // The exit action is offered only in the keepAwake incoming-calls mode.
        boolean showExit = SoftphoneGuiContext.instance().incomingCallsMode.get().equals("keepAwake");
        final Notification notification = NotificationHandler.createStatusNotification(this,
                AndroidUtil.getString(R.string.app_name), message, icon, NotificationCompat.PRIORITY_LOW, showExit);
        AndroidUtil.handler.post(() -> {
            Instance.Notifications.update(notification);
        });
    }

    @Override
    public void onCallStateChanged(@NonNull final CallEvent event, @NonNull final Call.State state) {
        // The notification update is posted first, whatever the state, and the switch below
        // handles only the bookkeeping.
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(event, state));

        switch (state) {
            case Established:
                // A call established with incoming video keeps the process running.
                if (CallUtil.isIncomingVideoRunning(event)) {
                    // Starting VideoService keeps the process running while incoming video is
                    // shown; it is stopped again in the closing branch below.
                    startService(new Intent(this, VideoService.class));
                }
                break;
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
                if (state == Call.State.IncomingMissed) {
                    SoftphoneGuiContext.instance().missedCount.set(SoftphoneGuiContext.instance().missedCount.get() + 1);
                }
                if (SoftphoneGuiContext.instance().writeToNativeHistory.get()) {
                    writeToNativeHistory(event);
                }
                // Busy calls are counted and logged but left open. The other three states
                // deliberately fall through without a break into the closing steps shared with
                // forwarded and answered-elsewhere calls.
                if (state == Call.State.Busy) {
                    return;
                }
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                // Closes the call in the repository before refreshing views, stopping video and
                // reselecting the current call, so the selection reflects the call that was just
                // removed.
                Instance.Calls.close(event);
                CallUtil.onRepositoryChanged();
                stopService(new Intent(this, VideoService.class));
                setCurrentCallEvent(CallUtil.sSelectedCallEvent);
                break;
        }
    }

    public void showPushNotification(@NonNull final String title) {
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(title));
    }

    public void showCallOnHoldNotification() {
        AndroidUtil.handler.post(() -> mNotificationHandler.showCallOnHoldNotification());
    }

    @Override
    @CallSuper
    public void onTerminated() {
        mNotificationHandler.cancelRunningNotifications();
    }

    @Override
    public void checkAccounts() {
        // Refreshes the status notification and the InCallService component state after the
        // account list changes.
        int count = Instance.Registration.getAccountCount();
        updateStatusNotification();
        API.enableInCallService(count > 0);
    }

    @NonNull
    protected Class<? extends Activity> getMainActivityClass() {
        return HomeActivity.class;
    }

    @Override
    public void onCertificateVerificationFailed(@NonNull final String hostname, @NonNull X509Certificate[] chain, @NonNull String hash) {
        final Context context = AndroidUtil.getContext();
        // A dialog needs an Activity context. When the current context is not one, nothing is
        // shown and the flag stays false, so the next failure tries again.
        if (!mCertificateAlertShown && context instanceof Activity) {
            mCertificateAlertShown = true;
            new AlertDialog.Builder(context)
                    .setTitle(R.string.certificate_invalid_title)
                    .setMessage(AndroidUtil.getString(R.string.certificate_invalid, hostname))
                    .setNegativeButton(R.string.certificate_invalid_abort,
                            (dialog, which) -> mCertificateAlertShown = false)
                    .setPositiveButton(R.string.certificate_invalid_trust,
                            (dialog, which) -> {
                                // Accepting stores an exception for this hostname and certificate
                                // hash, so later connections with the same certificate pass
                                // verification.
                                Instance.Network.Certificates.addException(hostname, hash);
                                mCertificateAlertShown = false;
                            })
                    // Back or a tap outside closes the dialog without a button
                    .setOnDismissListener(dialog -> mCertificateAlertShown = false)
                    .create()
                    .show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-apply the selected locale
        LocaleUtil.apply(LocaleUtil.get());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class Api23 extends Api21 {
        @Override
        public boolean ignoreStatusUpdate() {
            // Reports true only when the device is in doze mode and push is registered.
            SoftphoneApplication app = SoftphoneApplication.instance();
            PowerManager pm = (PowerManager) app.getSystemService(POWER_SERVICE);
            return pm.isDeviceIdleMode() && app.getPushHandler().isRegistered();
        }

        @Override
        public void enableInCallService(boolean enabled) {
            Application.setComponentEnabled(InCallService.class, enabled);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Api21 extends Api16 {
        @Override
        public void onNewCall(@NonNull Context ctx, @NonNull CallEvent event) {
            // Direction 1 is the value that writeToNativeHistory logs as incoming. When incoming
            // calls are set to appear as notifications and the call is not yet established,
            // CallActivity is launched only on a locked screen; an unlocked device gets the
            // notification alone.
            if (SoftphoneGuiContext.instance().incomingCallAsNotification.get()
                    && event.getDirection() == 1
                    && Instance.Calls.getState(event) != Call.State.Established) {
                // Show CallActivity only when the phone is locked:
                KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                if (!km.inKeyguardRestrictedInputMode()) {
                    return;
                }
            }
            super.onNewCall(ctx, event);
        }
    }

    private static class Api16 {

        public boolean ignoreStatusUpdate() {
            return false;
        }

        public void onNewCall(@NonNull Context ctx, @NonNull CallEvent event) {
            // Always opens the call screen; on Api16 there is no keyguard check and no
            // notification-only mode.
            CallActivity.startCallActivity(ctx, event);
        }

        public void enableInCallService(boolean enabled) {
        }
    }

    @NonNull
    public static Uri getContentUri(@NonNull File file) {
        Context ctx = AndroidUtil.getContext();
        // The authority must match the FileProvider declared in the manifest, and getUriForFile
        // throws IllegalArgumentException for a file outside that provider's configured paths.
        String authority = AndroidUtil.getApplicationId() + ".files";
        return FileProvider.getUriForFile(ctx, authority, file);
    }

    private boolean isAppNotificationOn() {
        // The notification is on only when incoming calls are allowed and at least one account
        // keeps the app awake or the persistent-notification preference is set.
        return Util.isIncomingCallsAllowed()
                && (Util.isAnyAccountKeepAwake() ||
                SoftphoneGuiContext.instance().usePersistentNotifcation.get());
    }

    @Override
    public void onKeyChanged(@NonNull Preferences.Key<?> key) {
        SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
        // Only these two keys are registered in onContextCreated. Either one changes how the
        // status notification looks, so it is rebuilt. onRegistrationStateChanged ignores its
        // arguments, and no default account means no refresh.
        if (key.equals(ctx.usePersistentNotifcation)
                || key.equals(ctx.incomingCallsMode)) {
            final String accountId = Instance.Registration.getDefaultAccountId();
            if (accountId != null) {
                onRegistrationStateChanged(accountId, Instance.Registration.getRegistrationState(accountId));
            }
        }
    }

    @Override
    protected void onContextCreated() {
        SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
        ctx.register(this, ctx.usePersistentNotifcation, ctx.incomingCallsMode);
    }

    public void writeToNativeHistory(@NonNull CallEvent event) {
        // Without WRITE_CALL_LOG permission the call is silently not logged.
        if (AndroidUtil.checkPermission(android.Manifest.permission.WRITE_CALL_LOG)) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.CACHED_NAME, event.getRemoteUser().getDisplayName());
            values.put(CallLog.Calls.DATE, event.getTimestamp().toMilliseconds());
            values.put(CallLog.Calls.DURATION, event.getDuration());
            // NEW is 0, so the entry is stored as already seen.
            values.put(CallLog.Calls.NEW, 0);
            values.put(CallLog.Calls.NUMBER, event.getRemoteUser().getTransportUri());
            switch (event.getDirection()) {
                case 1: {
                    // An incoming call with result 2 is logged as missed; any other result is
                    // logged as incoming. Directions other than 1 and 2 leave TYPE unset.
                    if (event.getResult() == 2) {
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                    } else {
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                    }
                    break;
                }
                case 2: {
                    values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                    break;
                }
            }
            AndroidUtil.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    public boolean isProvisioned() {
        // True only once preferences are loaded and the library is not shutting down.
        return Instance.preferences != null && !Instance.State.isTerminating();
    }

    public void updateStatusNotification() {
        String title = AndroidUtil.getString(R.string.app_name);
        String message;
        int icon = R.drawable.account_status_none;
        // Checks run in order and the first match wins. Example: three accounts, incoming calls
        // allowed, all three disabled gives accounts_some_disabled. One enabled account with
        // incoming calls disallowed gives app_ready.
        if (Instance.preferences == null) {
            message = AndroidUtil.getString(R.string.app_ready);
        } else if (Instance.State.isTerminating()) {
            message = AndroidUtil.getString(R.string.exiting);
        } else {
            int accounts = Instance.Registration.getAccountCount();
            if (accounts == 0) {
                message = AndroidUtil.getString(R.string.no_accounts);
            } else if (!Util.isIncomingCallsAllowed() && Instance.Registration.getEnabledAccountIndexes().length > 0) { // at least one enabled account
                message = AndroidUtil.getString(R.string.app_ready);
            } else if (accounts == Instance.Registration.getDisabledAccountIndexes().length) {
                message = AndroidUtil.getString(R.string.accounts_some_disabled);
            } else {
                // Only this branch shows a per-account status. It hands off to
                // showAccountStatusNotification and returns, so the generic notification below is
                // skipped.
                String defaultAccountId = Instance.Registration.getDefaultAccountId();
                if (defaultAccountId == null) {
                    LOG.error("No default account?");
                    // With no default account the existing notification is left unchanged.
                    return;
                }
                RegistrationState state = Instance.Registration.getRegistrationState(Instance.Registration.getAccountIndex(defaultAccountId));
                showAccountStatusNotification(defaultAccountId, state);
                return;
            }
        }
        Notification notification = NotificationHandler.createStatusNotification(this, title, message, icon, NotificationCompat.PRIORITY_LOW, false);
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    @Override
    public boolean isRotationAllowed() {
        // Rotation follows isTablet, so phones keep a fixed orientation.
        return isTablet();
    }

    @Override
    public void migrateQuickDial() {
        QuickDialUtil.migrate(this);
    }
}
