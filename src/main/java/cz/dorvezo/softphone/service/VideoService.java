package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process running while a video call is on; the application stops it when the call is
 * closed. It is started, not bound.
 */
public class VideoService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
