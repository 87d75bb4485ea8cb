package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.util.HomeActivityStackUtil;
import cz.dorvezo.softphone.widget.MenuPopup;

import java.util.List;

/**
 * The call screen: the remote party, the action bar, the paged call controls and the bottom
 * buttons for one call, all refreshed from the engine whenever a call's state changes while the
 * screen is shown. The call comes from the "event_id" extra, else from the Application's current
 * call.
 */
public class CallActivity extends Activity implements Listeners.OnCallStateChanged,
        CallControlsView.CallControlListener, CallActionsView.CallActionsListener,
        BottomSheetControlsView.OnClickListener, MenuPopup.OnMenuItemClickListener {

    private static final String EXTRA_EVENT_ID = "event_id";
    private static final int MENU_CALL_INFO = 1;
    private static final String DTMF_KEYS = "123456789*0#";

    private CallEvent mCall;
    private TextView mRemoteParty;
    private CallActionsView mCallActions;
    private CallControlsView mCallControls;
    private BottomSheetControlsView mBottomSheet;
    private boolean mFullScreen;

    public static void startCallActivity(Context context, CallEvent event) {
        context.startActivity(new Intent(context, CallActivity.class)
                .putExtra(EXTRA_EVENT_ID, event.getEventId())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1);
        mCall = eventId != -1 ? Instance.Calls.getCall(eventId) : null;
        if (mCall == null) {
            mCall = Application.instance().getCurrentCallEvent();
        }
        if (mCall == null) {
            finish();
            return;
        }

        setContentView(R.layout.call_activity);
        mRemoteParty = findViewById(R.id.remote_party);
        mCallActions = findViewById(R.id.call_actions);
        mCallControls = findViewById(R.id.call_controls);
        mBottomSheet = findViewById(R.id.bottom_sheet);

        mCallActions.setFragmentManager(getSupportFragmentManager());
        mCallActions.setCallActionsListener(this);
        mCallActions.setOnMenuItemClickListener(this);
        mCallActions.addMenuItem(MENU_CALL_INFO, getString(R.string.call_info), null);
        // The engine reports no route change, so the screen refreshes after the button's own work.
        findViewById(R.id.speaker_btn).setOnClickListener(v -> {
            mCallActions.mSpeakerClickListener.onClick(v);
            updateCallControls();
        });
        mCallControls.setCallControlListener(this);
        mCallControls.setOnKeypadButtonClickListener(v -> showKeypad());
        mBottomSheet.setOnClickListener(this);
        mBottomSheet.setMuteDrawable(AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp));
        mBottomSheet.setCameraDrawable(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mCallInfoCallbacks, false);
    }

    /**
     * Statistics and the ZRTP exchange change without a state change, so the screen also refreshes
     * once a second while shown.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateCallControls();
            AndroidUtil.handler.postDelayed(this, 1000);
        }
    };

    /**
     * Registered with the engine while shown. The shown call is the selected one again; one that
     * ended meanwhile gives way to the call selected since.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mCall == null) {
            return;
        }
        if (!Instance.Calls.getState(mCall).isTerminal()) {
            CallUtil.select(mCall);
        } else if (CallUtil.sSelectedCallEvent != null) {
            mCall = CallUtil.sSelectedCallEvent;
        }
        Listeners.register(this);
        mRefreshRunnable.run();
    }

    @Override
    protected void onStop() {
        Listeners.unregister(this);
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        super.onStop();
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
        // The application closes an ended call and selects the next one before this runs.
        if (call == mCall && state.isTerminal() && CallUtil.sSelectedCallEvent != null) {
            mCall = CallUtil.sSelectedCallEvent;
        }
        updateCallControls();
    }

    @Override
    public void updateCallControls() {
        boolean ended = Instance.Calls.getState(mCall).isTerminal();
        RemoteUser user = mCall.getRemoteUser();
        mRemoteParty.setText(TextUtils.isEmpty(user.getDisplayName()) ? user.getTransportUri() : user.getDisplayName());

        CallStates states = CallUtil.getCallStates(mCall);
        mCallActions.updateControls(states);
        mCallControls.updateControls(mCall, states);
        mBottomSheet.updateControls(states);
        // Full screen is offered while video comes in, and left when it stops.
        boolean video = CallUtil.isIncomingVideoRunning(mCall);
        mCallActions.incomingVideoStarted(video);
        if (!video && mFullScreen) {
            onFullScreenClicked();
        }
        if (states.record) {
            if (Instance.Calls.isRecording(mCall) == Call.RecordingStatus.Recording) {
                mCallControls.startRecordButtonAnimation();
            } else {
                mCallControls.stopRecordButtonAnimation();
            }
        }
        mBottomSheet.hideZrtpViews();
        if (!ended) {
            mBottomSheet.showZrtpGui(mCall, Instance.Security.ZRTP.getSecurityStatus(mCall));
        }
    }

    @Override
    public void finishCallScreen() {
        HomeActivityStackUtil.instance().handleHomeActivity();
        finish();
    }

    @Override
    public void onAnswerClicked() {
        Instance.Calls.answer(mCall, false);
    }

    @Override
    public void onAnswerVideoClicked() {
        Instance.Calls.answer(mCall, true);
    }

    /**
     * The call keeps ringing silently; the screen closes.
     */
    @Override
    public void onIgnoreClicked() {
        Instance.Calls.ignore(mCall);
        finishCallScreen();
    }

    @Override
    public void onRejectClicked() {
        Instance.Calls.reject(mCall);
    }

    @Override
    public void onHangupClicked() {
        Instance.Calls.hangup(mCall);
    }

    /**
     * Puts the shown call on hold and shows the next other call, taken off hold.
     */
    @Override
    public void onSwitchClicked() {
        List<CallEvent> others = CallUtil.getOtherCalls(mCall);
        if (others.isEmpty()) {
            return;
        }
        Instance.Calls.setHeld(mCall, true);
        mCall = others.get(0);
        Instance.Calls.setHeld(mCall, false);
        CallUtil.select(mCall);
        updateCallControls();
    }

    /**
     * Dials the number again; the new call opens its own screen and this one closes.
     */
    @Override
    public void onRetryClicked() {
        if (Instance.Calls.dial(mCall.getRemoteUser().getTransportUri(), mCall.getAccountId(), DialAction.AutoCall) != null) {
            finish();
        }
    }

    @Override
    public void onCloseClicked() {
        // A busy call is left open for this screen; closing the screen closes it in the engine.
        Instance.Calls.close(mCall);
        CallUtil.onRepositoryChanged();
        finishCallScreen();
    }

    @Override
    public void onForwardClicked() {
        askNumber(R.string.call_forward_to, number -> Instance.Calls.forward(mCall, number));
    }

    @Override
    public void onVerifiedClicked() {
        Instance.Security.ZRTP.setSasVerified(mCall, true);
        updateCallControls();
    }

    /**
     * Trust and distrust both answer the enrollment offer, which is then not offered again.
     */
    @Override
    public void onToggleEnrollmentClicked() {
        Instance.Security.ZRTP.toggleEnrollment(mCall);
        Instance.Security.ZRTP.dismissEnrollment(mCall);
        updateCallControls();
    }

    @Override
    public void onDismissClicked() {
        Instance.Security.ZRTP.dismissSas(mCall);
        updateCallControls();
    }

    @Override
    public void onMuteClicked() {
        Instance.Audio.setMuted(!Instance.Audio.isMuted());
        mCallActions.changeMuteState(Instance.Audio.isMuted());
    }

    @Override
    public void onFullScreenClicked() {
        mFullScreen = !mFullScreen;
        mBottomSheet.setFullScreenMode(mFullScreen);
    }

    /**
     * A selected conference is held or resumed as a whole.
     */
    @Override
    public void onHoldClicked() {
        if (CallUtil.isConference(mCall) && CallUtil.sConferenceSelected) {
            boolean held = Instance.Calls.Conferences.getActive() == null;
            for (CallEvent call : Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getConference(mCall))) {
                Instance.Calls.setHeld(call, !held);
            }
        } else {
            Instance.Calls.setHeld(mCall, Instance.Calls.isHeld(mCall).local != Call.HoldState.Held);
        }
        updateCallControls();
    }

    @Override
    public void onRecordClicked() {
        Instance.Calls.setRecording(mCall, Instance.Calls.isRecording(mCall) != Call.RecordingStatus.Recording);
        updateCallControls();
    }

    @Override
    public void onTransferClicked() {
        askNumber(R.string.call_transfer_to, number -> Instance.Calls.transfer(mCall, number));
    }

    /**
     * Connects the shown call's party with the oldest other call's party.
     */
    @Override
    public void onAttTransferClicked() {
        List<CallEvent> others = CallUtil.getOtherCalls(mCall);
        if (!others.isEmpty()) {
            Instance.Calls.attendedTransfer(mCall, others.get(0));
        }
    }

    /**
     * Joins the shown call with every other running call.
     */
    @Override
    public void onJoinClicked() {
        List<CallEvent> calls = CallUtil.getOtherCalls(mCall);
        calls.add(0, mCall);
        Instance.Calls.Conferences.join(calls.toArray(new CallEvent[0]));
        CallUtil.select(mCall);
        updateCallControls();
    }

    @Override
    public void onSplitClicked() {
        Instance.Calls.Conferences.split(Instance.Calls.Conferences.getConference(mCall));
        CallUtil.select(mCall);
        updateCallControls();
    }

    @Override
    public void onMenuItemClick(int id) {
        if (id == MENU_CALL_INFO) {
            new CallInfoDialog().show(getSupportFragmentManager(), CallInfoDialog.class.getSimpleName());
        }
    }

    /**
     * The call info dialog hears of call state changes while it is shown.
     */
    private final FragmentManager.FragmentLifecycleCallbacks mCallInfoCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
            if (fragment instanceof CallInfoDialog) {
                Listeners.register(fragment);
            }
        }

        @Override
        public void onFragmentStopped(FragmentManager fm, Fragment fragment) {
            if (fragment instanceof CallInfoDialog) {
                Listeners.unregister(fragment);
            }
        }
    };

    private interface OnNumber {
        void onNumber(String number);
    }

    /**
     * Asks for a number; OK with an empty number does nothing.
     */
    private void askNumber(@StringRes int title, OnNumber onNumber) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String number = input.getText().toString().trim();
                    if (!number.isEmpty()) {
                        onNumber.onNumber(number);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Each key sends its digit as DTMF on the shown call.
     */
    private void showKeypad() {
        GridLayout keys = new GridLayout(this);
        keys.setColumnCount(3);
        for (char digit : DTMF_KEYS.toCharArray()) {
            Button key = new Button(this);
            key.setText(String.valueOf(digit));
            key.setOnClickListener(v -> Instance.Calls.sendDtmf(mCall, digit));
            keys.addView(key);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.call_keypad)
                .setView(keys)
                .setPositiveButton(R.string.lbl_close, null)
                .show();
    }
}
