package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.SoftphoneApplication;

/**
 * When a cellular call rings or is picked up, the established VoIP calls are put on hold, and the
 * user is told so with the on-hold notification.
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                && !TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            return;
        }

        boolean held = false;
        for (CallEvent call : Instance.Calls.list()) {
            if (Instance.Calls.getState(call) == Call.State.Established
                    && Instance.Calls.isHeld(call).local != Call.HoldState.Held) {
                Instance.Calls.setHeld(call, true);
                held = true;
            }
        }
        if (held) {
            SoftphoneApplication.instance().showCallOnHoldNotification();
        }
    }
}
