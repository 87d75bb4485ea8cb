/*
 * Builds a dialog that shows live details of the call held in CallUtil.sSelectedCallEvent and
 * re-reads them every second until the dialog is dismissed. onCreateDialog inflates the rows and
 * calls refresh once; refresh then reposts itself through AndroidUtil.handler, and onDismiss
 * cancels the pending post. Only calls of type 1 get statistics, codec, network and signal rows;
 * for other types those rows are hidden. The call-state listener dismisses the dialog when the
 * call reaches a final or failed state.
 */
package cz.dorvezo.softphone.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.Types;

import java.util.Locale;

public class CallInfoDialog extends DialogFragment implements Listeners.OnCallStateChanged {

    private CallInfoItem mSignalStrengthView;
    private CallInfoItem mCallStateView;
    private CallInfoItem mNetworkView;
    private CallInfoItem mCodecView;
    private CallInfoItem mAccountView;
    private CallInfoItem mJitterView;
    private CallInfoItem mPacketLossView;
    private CallInfoItem mRoundTripTimeView;

    /**
     * Kept as one field so the same instance can be posted by refresh and removed by onDismiss; a
     * new lambda each time could not be cancelled.
     */
    final Runnable mRefreshRunnable = () -> CallInfoDialog.this.refresh();

    /**
     * Starts at -1 so the first refresh with a type other than -1 always applies the row
     * visibility; after that, visibility changes only when the type changes.
     */
    private int mLastCallType = -1;

    public CallInfoDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The row fields must be set before refresh runs, because refresh writes into them at
        // once.
        final View callInfoView = LayoutInflater.from(getContext()).inflate(R.layout.call_info_screen, null);
        mSignalStrengthView = callInfoView.findViewById(R.id.signal_strength);
        mCallStateView = callInfoView.findViewById(R.id.call_state);
        mNetworkView = callInfoView.findViewById(R.id.network);
        mCodecView = callInfoView.findViewById(R.id.codecs);
        mAccountView = callInfoView.findViewById(R.id.account);
        mJitterView = callInfoView.findViewById(R.id.jitter);
        mPacketLossView = callInfoView.findViewById(R.id.packet_loss);
        mRoundTripTimeView = callInfoView.findViewById(R.id.round_trip_time);

        // This first call also starts the one-second refresh loop, provided a call is selected.
        refresh();

        builder.setView(callInfoView);
        builder.setPositiveButton(AndroidUtil.getString(R.string.lbl_close), (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops the loop; without it the runnable would keep reposting and updating views of a
        // closed dialog.
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        super.onDismiss(dialog);
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
        // Every listed state ends the call or fails it, so the dialog closes; other states leave
        // it open.
        switch (state) {
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
            case Error:
            case Unauthorized:
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                this.dismiss();
           default:
               break;
        }
    }

    /**
     * Reads the selected call, fills every row and reposts itself one second later. If no call is
     * selected it does nothing and does not repost, which ends the loop.
     */
    public void refresh() {
        if (CallUtil.sSelectedCallEvent != null) {
            CallEvent callEvent = CallUtil.sSelectedCallEvent;
            setCallState(callEvent);
            mAccountView.setInfoText(callEvent.getAccountName());
            int callType = callEvent.getType();
            if (callType == 1) {
                // Statistics are fetched only for type 1, the same type that
                // updateViewsForEventType shows the statistics rows for.
                Call.Statistics callStats = Instance.Calls.getStatistics(callEvent);
                setCodec(callEvent);

                // Adding 0.5 before the int cast rounds a non-negative max jitter to the nearest
                // whole ms, e.g. 39.6 becomes 40.
                setBars(signalBarsFromPacketLoss(callStats.jitterBufferPacketLossPercentage,
                        (int)(callStats.maxJitter + 0.5)));

                String interfaceName = Types.getString(callEvent.transients.get("netInterfaceName"));
                mNetworkView.setInfoText(!TextUtils.isEmpty(interfaceName) ? interfaceName : getString(R.string.lbl_na));
                mNetworkView.setInfoContentDescription(TextUtils.isEmpty(interfaceName) ? getString(R.string.lbl_na_cd) : interfaceName);
                mJitterView.setInfoText(String.format(Locale.getDefault(), "%1.2f ms", callStats.avgJitter));
                mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, callStats.jitterBufferPacketLossPercentage));
                // A negative average round-trip time shows N/A; text and content description use
                // the same check.
                mRoundTripTimeView.setInfoText(callStats.avgRoundTripTimeInMilliseconds >= 0 ?
                        String.format(Locale.getDefault(), "%1d ms", callStats.avgRoundTripTimeInMilliseconds): getString(R.string.lbl_na));
                mRoundTripTimeView.setInfoContentDescription(callStats.avgRoundTripTimeInMilliseconds >= 0 ?
                        String.format(Locale.getDefault(), "%1d ms", callStats.avgRoundTripTimeInMilliseconds): getString(R.string.lbl_na_cd));
            }

            if (callType != mLastCallType) {
                mLastCallType = callType;
                updateViewsForEventType(callType);
            }

            AndroidUtil.handler.postDelayed(mRefreshRunnable, 1000);
        }
    }

    /**
     * Type 1 shows the statistics, codec, network and signal rows; any other type hides them,
     * while the account and state rows stay visible.
     */
    private void updateViewsForEventType(int callType) {
        int visibility = callType == 1 ? View.VISIBLE : View.GONE;

        mJitterView.setVisibility(visibility);
        mPacketLossView.setVisibility(visibility);
        mRoundTripTimeView.setVisibility(visibility);
        mCodecView.setVisibility(visibility);
        mNetworkView.setVisibility(visibility);
        mSignalStrengthView.setVisibility(visibility);
    }

    /**
     * Local hold takes priority over remote hold; with neither, the state's enum name is shown.
     */
    private void setCallState(CallEvent callEvent) {
        Call.State callState =  Instance.Calls.getState(CallUtil.sSelectedCallEvent);
        Call.HoldStates holdState = Instance.Calls.isHeld(callEvent);
        if (holdState.local == Call.HoldState.Held) {
            mCallStateView.setInfoText(getString(R.string.on_hold));
        } else if (holdState.remote == Call.HoldState.Held) {
            mCallStateView.setInfoText(getString(R.string.placed_on_hold));
        } else {
            mCallStateView.setInfoText(callState.toString());
        }
    }

    /**
     * Looks up the outgoing audio and video payload numbers in the system codec lists and joins
     * the display names as "audio/video", or uses just the one that matched. With no codec data or
     * no match the row shows N/A.
     */
    private void setCodec(CallEvent callEvent) {
        boolean codecFound = false;
        Json codecs = callEvent.transients.get("codecs");
        if (codecs != null) {
            String audioCodec = Types.getString(codecs.asDict().get("audio").asDict().get("out"));
            String videoCodec = Types.getString(codecs.asDict().get("video").asDict().get("out"));
            String codecString = null;
            for (CodecInfo audioCodecInfo : Instance.System.getAudioCodecs()) {
                if (audioCodecInfo.payloadNumber.equals(audioCodec)) {
                    codecFound = true;
                    codecString = audioCodecInfo.displayName;
                    break;
                }
            }

            for (CodecInfo videoCodecInfo : Instance.System.getVideoCodecs()) {
                if (videoCodecInfo.payloadNumber.equals(videoCodec)) {
                    codecFound = true;
                    codecString = codecString == null ? videoCodecInfo.displayName : codecString.concat("/" + videoCodecInfo.displayName);
                    break;
                }
            }

            mCodecView.setInfoText(codecString);
        }

        if (!codecFound) {
            mCodecView.setInfoText(getString(R.string.lbl_na));
            mCodecView.setInfoContentDescription(getString(R.string.lbl_na_cd));
        }
    }

    /**
     * Returns 0 to 5 bars. Total loss gives 0; otherwise every 5 % of loss and every 40 ms of max
     * jitter add one penalty point. Example: loss 7, jitter 85 gives 7/5 + 85/40 = 1 + 2 = 3,
     * below 4, so 4 bars. Six or more points give 1 bar.
     */
    private int signalBarsFromPacketLoss(int packetLoss, int maxJitter) {
        if (packetLoss == 100) {
            return 0;
        }

        int numBars = packetLoss / 5 + maxJitter / 40;
        if (numBars < 2) {
            return 5;
        } else if (numBars < 4) {
            return 4;
        } else if (numBars < 5) {
            return 3;
        } else if (numBars < 6) {
            return 2;
        }
        return 1;
    }

    /**
     * Any count outside 0 to 5 keeps the exclamation icon. The count itself becomes the spoken
     * description.
     */
    public void setBars(int numberOfBars) {
        int drawable = R.drawable.ico_excl;

        switch(numberOfBars) {
            case 1:
                drawable = R.drawable.signal1;
                break;
            case 2:
                drawable = R.drawable.signal2;
                break;
            case 3:
                drawable = R.drawable.signal3;
                break;
            case 4:
                drawable = R.drawable.signal4;
                break;
            case 5:
                drawable = R.drawable.signal5;
                break;
            case 0:
                drawable = R.drawable.signal0;
        }
        mSignalStrengthView.setInfoDrawable(drawable, String.valueOf(numberOfBars));
    }
}
