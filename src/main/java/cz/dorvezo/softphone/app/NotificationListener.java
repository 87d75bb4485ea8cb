package cz.dorvezo.softphone.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Receives the events that are shown as notifications: messages, and calls with the state that
 * decides how the call notification looks.
 */
public interface NotificationListener {

    void doNotification(@NonNull Event event, @Nullable Call.State notificationHint);
}
