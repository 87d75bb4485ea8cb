package cz.dorvezo.softphone.push;

import android.text.TextUtils;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.push.PushHandler;

import java.util.List;

/**
 * Push notifications through Firebase Cloud Messaging. The app registers for push with the
 * sender id of its default FirebaseApp.
 */
public class FirebasePushHandler implements PushHandler {

    @Override
    public boolean isRegistered() {
        List<FirebaseApp> apps = FirebaseApp.getApps(AndroidUtil.getApplicationContext());
        for (FirebaseApp app : apps) {
            if (app.isDefaultApp()) {
                return !TextUtils.isEmpty(app.getOptions().getGcmSenderId());
            }
        }
        return false;
    }
}
