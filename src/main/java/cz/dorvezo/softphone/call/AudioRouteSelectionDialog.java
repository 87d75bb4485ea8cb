/*
 * Builds a single-choice dialog from the engine's available call audio routes, each labelled by
 * its toString and with the current route checked. Picking an entry sets that route and closes the
 * dialog.
 */
package cz.dorvezo.softphone.call;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.Arrays;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;

/**
 * Lists the call's available audio routes with the current one checked; picking one switches the
 * call to it.
 */
public class AudioRouteSelectionDialog extends DialogFragment {

    public AudioRouteSelectionDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AudioRoute[] routes = Instance.Audio.getAvailableCallAudioRoutes();
        String[] names = new String[routes.length];
        for (int i = 0; i < routes.length; i++) {
            names[i] = routes[i].toString();
        }
        // This is -1 when the current route is not in the list, and then no entry is checked.
        int checked = Arrays.asList(routes).indexOf(Instance.Audio.getCallAudioRoute());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.call_audio_route)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // which indexes routes directly, since names were filled in the same order.
                    Instance.Audio.setCallAudioRoute(routes[which]);
                    dialog.dismiss();
                })
                .create();
    }
}
