/*
 * A call-controls panel: it inflates call_controls, pages through its children with a ViewPager,
 * and holds hold, record, transfer, attended transfer, join, split and keypad buttons plus jitter
 * and packet-loss labels and two volume-boost sliders. Button clicks go to a CallControlListener
 * set through setCallControlListener. The sliders read and write the microphone and playback boost
 * settings in GuiContext. updateControls takes the current CallEvent and a CallStates snapshot,
 * asks Instance.Calls for hold, recording and statistics, and sets button visibility, hold
 * animation and the statistics text to match.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import java.util.ArrayList;
import java.util.Locale;

public class CallControlsView extends RelativeLayout {

    private CallControlButton mButtonKeypad;
    private CallControlButton mHoldButton;
    private CallControlButton mRecordButton;
    private CallControlButton mTransferButton;
    private CallControlButton mJoinButton;
    private CallControlButton mSplitButton;
    private CallControlButton mAttTransferButton;

    private TextView jitterView;
    private TextView packetLossView;

    private CallControlListener mCallControlListener;
    /**
     * Colour used by startRecordButtonAnimation.
     */
    private int mRecordButtonColor;

    private ViewPager mPager;
    private FrameLayout mJoinSplitView;

    public interface CallControlListener {
        void onHoldClicked();

        void onRecordClicked();

        void onTransferClicked();

        void onAttTransferClicked();

        void onJoinClicked();

        void onSplitClicked();

        void finishCallScreen();

        void updateCallControls();
    }

    public CallControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_controls, this);

        mPager = findViewById(R.id.pager);
        // The adapter is built right after inflation, so its pages are the pager children that
        // come from the layout.
        mPager.setAdapter(new WorkspaceAdapter(mPager));

        jitterView = findViewById(R.id.jitter);
        packetLossView = findViewById(R.id.packet_loss);
        mButtonKeypad = findViewById(R.id.keypad_btn);
        mHoldButton = findViewById(R.id.hold_btn);
        mRecordButton = findViewById(R.id.recording_btn);
        mTransferButton = findViewById(R.id.transfer_btn);
        mJoinButton = findViewById(R.id.join_btn);
        mSplitButton = findViewById(R.id.split_btn);
        mAttTransferButton = findViewById(R.id.att_transfer_btn);
        mJoinSplitView = findViewById(R.id.join_split_view);

        mButtonKeypad.setOnClickListener(mKeypadClickListener);
        mHoldButton.setOnClickListener(mHoldClickListener);
        mRecordButton.setOnClickListener(mRecordClickListener);
        mTransferButton.setOnClickListener(mTransferClickListener);
        mAttTransferButton.setOnClickListener(mAttTransferClickListener);
        mJoinButton.setOnClickListener(mJoinClickListener);
        mSplitButton.setOnClickListener(mSplitClickListener);
        mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);

        DrawableUtil.setButtonAlpha(mJoinButton, 153); //60%

        setUpSeekBars();
    }

    /**
     * Serves pages from a fixed list of views that are already children of the pager.
     * instantiateItem only makes the stored view visible and returns it, so isViewFromObject can
     * compare by identity.
     */
    public static final class WorkspaceAdapter extends PagerAdapter {

        private final ArrayList<View> mViews;

        public WorkspaceAdapter(ViewPager pager) {
            // The child count is read once here, so children added to the pager later are never
            // pages.
            final int count = pager.getChildCount();
            mViews = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final View view = pager.getChildAt(i);
                // Each page view is tagged with its page index.
                view.setTag(i);
                mViews.add(view);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mViews.get(position);
            view.setVisibility(VISIBLE);
            return view;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    /**
     * Either slider may be missing from the layout, so each is wired only if found. Progress runs
     * up to 15 and the stored boost is progress minus 7. For example, a stored 0 shows as 7, and
     * dragging to 10 stores 3.
     */
    public void setUpSeekBars() {
        ContinuousSlider inBoostSlider = findViewById(R.id.input_boost_seek_bar);
        ContinuousSlider outBoostBar = findViewById(R.id.output_boost_seek_bar);
        if(inBoostSlider != null) {
            inBoostSlider.setMax(15);
            inBoostSlider.setProgress(GuiContext.instance().volumeBoostMicrophone.get() + 7);

            inBoostSlider.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onStartTracking(BaseSlider slider) {
                }

                @Override
                public void onProgressChanged(BaseSlider slider, float newValue, boolean fromUser) {
                     // The float is cast to int, which truncates, so 9.8 stores 2. The update runs
                     // whether or not the change came from the user.
                     GuiContext.instance().volumeBoostMicrophone.set((int)newValue - 7);
                }

                @Override
                public void onStopTracking(BaseSlider slider) {
                }
            });
        }
        if(outBoostBar != null) {
            outBoostBar.setMax(15);
            outBoostBar.setProgress(GuiContext.instance().volumeBoostPlayback.get() + 7);

            outBoostBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onStartTracking(BaseSlider slider) {
                }

                @Override
                public void onProgressChanged(BaseSlider slider, float newValue, boolean fromUser) {
                     GuiContext.instance().volumeBoostPlayback.set((int)newValue - 7);
                }

                @Override
                public void onStopTracking(BaseSlider slider) {
                }
            });
        }

    }

    /**
     * Requires this view's parent to give it LinearLayout.LayoutParams, or the cast throws. The
     * same top margin also goes to the transfer, join, split and attended-transfer buttons.
     */
    public void setMargins(int topMargin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = topMargin;

        setMargins(mTransferButton.getLayoutParams(), topMargin);
        setMargins(mJoinButton.getLayoutParams(), topMargin);
        setMargins(mSplitButton.getLayoutParams(), topMargin);
        setMargins(mAttTransferButton.getLayoutParams(), topMargin);

    }

    /**
     * Applies the margin only to RelativeLayout or FrameLayout parameters. Neither class extends
     * the other, so at most one branch runs, and other parameter types are left as they are.
     */
    private void setMargins(ViewGroup.LayoutParams layoutParams, int topMargin) {
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            setMargins((RelativeLayout.LayoutParams) layoutParams, topMargin);
        }
        if (layoutParams instanceof FrameLayout.LayoutParams)
            setMargins((FrameLayout.LayoutParams) layoutParams, topMargin);
    }

    private void setMargins(RelativeLayout.LayoutParams layoutParams, int topMargin) {
        layoutParams.topMargin = topMargin;
    }

    private void setMargins(FrameLayout.LayoutParams layoutParams, int topMargin) {
        layoutParams.topMargin = topMargin;
    }

    /**
     * Does nothing by default. setOnKeypadButtonClickListener replaces it on the button.
     */
    OnClickListener mKeypadClickListener = view -> {
    };

    /**
     * The hold, record, join and split clicks call the listener with no null check, so
     * setCallControlListener must be called first.
     */
    OnClickListener mHoldClickListener = view -> mCallControlListener.onHoldClicked();

    OnClickListener mRecordClickListener = view -> mCallControlListener.onRecordClicked();

    OnClickListener mTransferClickListener = v -> {
        if (mCallControlListener != null) mCallControlListener.onTransferClicked();
    };

    OnClickListener mAttTransferClickListener = v -> {
        if (mCallControlListener != null) mCallControlListener.onAttTransferClicked();
    };

    OnClickListener mJoinClickListener = v -> mCallControlListener.onJoinClicked();

    OnClickListener mSplitClickListener = v -> mCallControlListener.onSplitClicked();

    /**
     * When the call is a conference and a conference is selected, held means there is no active
     * conference. Otherwise held follows the call's local hold state. The hold and record state
     * are refreshed only when their flags are set.
     */
    public void updateControls(CallEvent callEvent, CallStates functions) {
        if (functions != null) {
            if (functions.hold) {

                final boolean held;
                if (CallUtil.isConference(callEvent) && CallUtil.sConferenceSelected) {
                    held = Instance.Calls.Conferences.getActive() == null;
                } else {
                    if (Instance.Calls.isHeld(callEvent).local == Call.HoldState.Held) {
                        held = true;
                    } else {
                        held = false;
                    }
                }

                changeHoldState(held);
            }

            if (functions.record) {
                final Call.RecordingStatus recordingState = Instance.Calls.isRecording(callEvent);
                changeRecordState(recordingState);
            }

            mJoinButton.setVisibility(functions.conference ? VISIBLE : GONE);
            // Split starts hidden, so it shows only in the conference branch below.
            mSplitButton.setVisibility(GONE);
            if (functions.conference) {
                // Join and split depend on CallUtil.sSelectedCallEvent, not on the callEvent
                // argument. Split is shown for a conference and join otherwise.
                boolean conference = CallUtil.isConference(CallUtil.sSelectedCallEvent);
                mSplitButton.setVisibility(conference ? VISIBLE : GONE);
                mJoinButton.setVisibility(conference ? GONE : VISIBLE);
            }

            mRecordButton.setVisibility(functions.record ? VISIBLE : GONE);

            // INVISIBLE keeps the transfer buttons' space in the layout, unlike the GONE used for
            // the other buttons.
            mTransferButton.setVisibility(functions.transfer ? VISIBLE : INVISIBLE);
            mAttTransferButton.setVisibility(functions.transfer ? VISIBLE : INVISIBLE);

            // Statistics are shown only when there is a call event to query.
            if (callEvent != null) {
                Call.Statistics callStats = Instance.Calls.getStatistics(callEvent);

                // Average jitter is formatted to two decimals in the default locale with a
                // trailing space, so 3.456 becomes "3.46 ", or "3,46 " where a comma is the
                // decimal mark.
                String jitterFinVal = String.format(Locale.getDefault(), "%1.2f ", callStats.avgJitter);
                String jitterString = AndroidUtil.getString(R.string.lbl_jitter_template, AndroidUtil.getString(R.string.lbl_jitter), jitterFinVal);
                jitterView.setText(jitterString);

                // The label, the loss percentage and a literal "%" are passed as arguments to the
                // template.
                String packetLossString = AndroidUtil.getString(R.string.lbl_packet_loss_template, AndroidUtil.getString(R.string.lbl_packet_loss), callStats.jitterBufferPacketLossPercentage, "%");
                packetLossView.setText(packetLossString);

            }
        }
    }

    /**
     * Only the local side of the hold state decides the display.
     */
    public void changeHoldState(Call.HoldStates holdState) {
        changeHoldState(holdState.local == Call.HoldState.Held);
    }

    /**
     * A held call is shown by the hold button's running background animation, and stopping the
     * animation shows the call as not held.
     */
    public void changeHoldState(boolean held) {
        if (held) {
            mHoldButton.playBackgroundAnimation();
        } else {
            mHoldButton.stopBackgroundAnimation();
        }
    }

    public void changeRecordState(Call.RecordingStatus recordingStatus) {
    }

    public void setCallControlListener(CallControlListener listener) {
        this.mCallControlListener = listener;
    }

    public void setOnKeypadButtonClickListener(OnClickListener onClickListener) {
        mButtonKeypad.setOnClickListener(onClickListener);
    }

    public void stopRecordButtonAnimation() {
        mRecordButton.stopBackgroundAnimation();
    }

    /**
     * The record animation is started and stopped only through this method and
     * stopRecordButtonAnimation, separately from updateControls.
     */
    public void startRecordButtonAnimation() {
        mRecordButton.playBackgroundAnimation(mRecordButtonColor);
    }
}
