/*
 * Supplies the engine with the app's call screen and dial action sheet classes, and opens the
 * message conversation for a message or a call by its stream key. A failed message send shows an
 * alert, while a successful one shows nothing.
 */
package cz.dorvezo.softphone.content;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.message.MessageDetailActivity;

/**
 * The app's call handler, which the engine calls: the call screen, the dial action sheet and the
 * message composer.
 */
public class SoftphoneCallHandler extends CallHandlerAppInterface {

    @Override
    public boolean composeMessage(@NonNull MessageEvent message) {
        // Returns false, and opens nothing, when the message has no stream key.
        return openConversation(message.getStreamKey());
    }

    @Override
    public void messageSendingComplete(@Nullable String messageID, boolean success) {
        // Only failure is reported; messageID is not used.
        if (!success) {
            showAlert(R.string.message_sending_failed);
        }
    }

    @Override
    public void composeMessageTo(@NonNull CallEvent call) {
        // A call without a stream key opens nothing, and the result is not used here.
        openConversation(call.getStreamKey());
    }

    private boolean openConversation(@Nullable String streamKey) {
        if (streamKey == null) {
            return false;
        }
        Application app = Application.instance();
        // The start comes from the Application context, not an Activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(MessageDetailActivity.createIntent(app, streamKey, false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    @NonNull
    @Override
    protected Class<? extends Activity> getCallActivity() {
        // The engine opens this activity for call screens.
        return CallActivity.class;
    }

    @NonNull
    @Override
    protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
        // The base config dialog activity is used as it is, with no app subclass.
        return CallActionSheetConfigDialogActivity.class;
    }
}
