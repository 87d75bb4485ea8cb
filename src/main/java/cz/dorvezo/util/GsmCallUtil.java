package cz.dorvezo.util;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

public final class GsmCallUtil {

    private GsmCallUtil() {
    }

    /**
     * Places a cellular call through the system's phone app. Needs CALL_PHONE.
     */
    public static void dialGsm(@NonNull String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidUtil.getApplicationContext().startActivity(intent);
    }
}
