package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;

/**
 * This service is used for handling
 * {@link Service#onTaskRemoved(Intent) Task removed} kind of events.
 * <p>
 * Once the task is removed, the {@link Application} is notified and the service stops itself.
 */
public class ExitService extends Service {
    @Override
    @Nullable
    public IBinder onBind(@NonNull final Intent intent) {
        // Returning null means this service can only be started; it never accepts bindings.
        return null;
    }

    @Override
    public void onTaskRemoved(@NonNull final Intent rootIntent) {
        // The application is notified before the service stops itself, so it reacts while the
        // service is still running.
        Application.instance().onTaskRemoved();
        stopSelf();
    }
}
