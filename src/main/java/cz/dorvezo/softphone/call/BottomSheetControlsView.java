/*
 * Renders the call screen's bottom controls: a compact sheet of call action buttons, a full-screen
 * control strip, and a message area for ZRTP key-exchange and verification prompts. The
 * constructor inflates the layout, looks up the buttons and wires each one to a small listener
 * that forwards the tap to the single OnClickListener the owner sets. updateControls shows or
 * hides the action buttons from a CallStates snapshot and aligns them by how many are enabled.
 * showZrtpGui reads a SecurityStatus and reveals a title, a text and some of the dismiss, trust,
 * distrust or verify buttons. It only ever makes these views visible, so they stay shown until
 * hideZrtpViews hides them again.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.widget.ActionButton;

public class BottomSheetControlsView extends LinearLayout {
    private LinearLayout mBottomSheetControls;
    private FullScreenBottomControls mFullScreenBottomControls;
    private BottomSheetControlsView.OnClickListener mOnClickListener;
    private ActionButton mAnswerVideoButton, mAnswerButton, mIgnoreButton, mRejectButton;
    private ActionButton mHangupButton, mSwitchButton, mRetryButton, mCloseButton, mForwardButton;
    private ActionButton mVerifiedButton, mTrustButton, mDistrustButton, mDismissButton;
    private TextView mMessageText, mMessageTitle, mMessageCallerId;
    /**
     * Resolved once in the constructor. setZrtpTextsVisible applies it as the background of this
     * whole view, and hideZrtpViews replaces it with transparent.
     */
    private int mSecurityBgColor;
    /**
     * Only setPartyVerified and showZrtpGui write this, and showZrtpGui only ever sets it to true.
     */
    private boolean mPartyVerified;

    public boolean isPartyVerified() {
        return mPartyVerified;
    }

    public void setPartyVerified(boolean alreadyVerified) {
        mPartyVerified = alreadyVerified;
    }

    /**
     * The layout is inflated with this view as its root, so the later findViewById calls search
     * the inflated children. A missing button id would make the listener wiring below throw.
     */
    public BottomSheetControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_sheet_controls, this);

        mFullScreenBottomControls = findViewById(R.id.full_screen_controls);

        mBottomSheetControls = findViewById(R.id.bottom_sheet_controls);

        mAnswerVideoButton = findViewById(R.id.answer_video_btn);
        mAnswerButton = findViewById(R.id.answer_btn);
        mIgnoreButton = findViewById(R.id.ignore_btn);
        mRejectButton = findViewById(R.id.reject_btn);
        mHangupButton = findViewById(R.id.hangup_btn);
        mSwitchButton = findViewById(R.id.switch_btn);
        mRetryButton = findViewById(R.id.retry_btn);
        mCloseButton = findViewById(R.id.close_btn);
        mForwardButton = findViewById(R.id.forward_btn);
        mVerifiedButton = findViewById(R.id.verified_btn);
        mTrustButton = findViewById(R.id.trust_btn);
        mDistrustButton = findViewById(R.id.distrust_btn);
        mDismissButton = findViewById(R.id.dismiss_btn);
        mMessageText = findViewById(R.id.message_text);
        mMessageTitle = findViewById(R.id.message_title);
        mMessageCallerId = findViewById(R.id.message_caller_id);

        mHangupButton.setOnClickListener(mHangupClickListener);
        mAnswerVideoButton.setOnClickListener(mAnswerVideoCallClickListener);
        mAnswerButton.setOnClickListener(mAnswerCallClickListener);
        mIgnoreButton.setOnClickListener(mIgnoreCallClickListener);
        mRejectButton.setOnClickListener(mRejectCallClickListener);
        mSwitchButton.setOnClickListener(mSwitchCallClickListener);
        mRetryButton.setOnClickListener(mRetryCallClickListener);
        mCloseButton.setOnClickListener(mCloseCallClickListener);
        mForwardButton.setOnClickListener(mForwardCallClickListener);
        mVerifiedButton.setOnClickListener(mVerifiedClickListener);
        // Trust and distrust share one listener, so the owner gets the same
        // onToggleEnrollmentClicked callback for either and cannot tell from the callback which
        // one was tapped.
        mTrustButton.setOnClickListener(mToggleClickListener);
        mDistrustButton.setOnClickListener(mToggleClickListener);
        mDismissButton.setOnClickListener(mDismissClickListener);

        mSwitchButton.setRefreshOnAttachedToWindow(false);
        mHangupButton.setRefreshOnAttachedToWindow(false);

        mSecurityBgColor = AndroidUtil.getColor(R.color.security_bg_color);
    }

    /**
     * This overloads View's setOnClickListener with a different parameter type, so it does not
     * replace a plain View.OnClickListener on the container. The same listener goes to the
     * full-screen controls, which accept it because this interface extends theirs. Passing null
     * turns this view's button taps into no-ops.
     */
    public void setOnClickListener(BottomSheetControlsView.OnClickListener listener) {
        this.mOnClickListener = listener;
        this.mFullScreenBottomControls.setOnClickListener(listener);
    }

    /**
     * onHangupClicked is not declared here; the hang up button's listener calls the version
     * inherited from FullScreenBottomControls.OnClickListener.
     */
    public interface OnClickListener extends FullScreenBottomControls.OnClickListener {
        void onAnswerClicked();

        void onAnswerVideoClicked();

        void onIgnoreClicked();

        void onRejectClicked();

        void onSwitchClicked();

        void onRetryClicked();

        void onCloseClicked();

        void onForwardClicked();

        void onVerifiedClicked();

        void onToggleEnrollmentClicked();

        void onDismissClicked();
    }

    /**
     * These listener fields are instance initializers, so they are assigned before the constructor
     * body wires them to the buttons. Each one reads mOnClickListener at tap time, so a listener
     * set after construction still receives the taps.
     */
    View.OnClickListener mHangupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnClickListener != null) {
                mOnClickListener.onHangupClicked();
            }
        }
    };

    View.OnClickListener mAnswerCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnClickListener != null) {
                mOnClickListener.onAnswerClicked();
            }
        }
    };

    View.OnClickListener mAnswerVideoCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnClickListener != null) {
                mOnClickListener.onAnswerVideoClicked();
            }
        }
    };

    View.OnClickListener mIgnoreCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnClickListener != null) {
                mOnClickListener.onIgnoreClicked();
            }
        }
    };

    View.OnClickListener mRejectCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnClickListener != null) {
                mOnClickListener.onRejectClicked();
            }
        }
    };

    View.OnClickListener mSwitchCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onSwitchClicked();
            }
        }
    };

    View.OnClickListener mRetryCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onRetryClicked();
            }
        }
    };

    View.OnClickListener mCloseCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onCloseClicked();
            }
        }
    };

    View.OnClickListener mForwardCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onForwardClicked();
            }
        }
    };

    View.OnClickListener mVerifiedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onVerifiedClicked();
            }
        }
    };

    View.OnClickListener mToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onToggleEnrollmentClicked();
            }
        }
    };

    View.OnClickListener mDismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onDismissClicked();
            }
        }
    };

    /**
     * Counts how many of the nine button flags are set, including hangup and switch. For example,
     * answer, answer_video, ignore and reject give 4.
     */
    private int checkButtonCount(CallStates functions) {
        int buttonCount = 0;

        if (functions.answer) {
            buttonCount++;
        }
        if (functions.answer_video) {
            buttonCount++;
        }
        if (functions.hangup) {
            buttonCount++;
        }
        if (functions.ignore) {
            buttonCount++;
        }
        if (functions.reject) {
            buttonCount++;
        }
        if (functions.forward) {
            buttonCount++;
        }
        if (functions.retry) {
            buttonCount++;
        }
        if (functions.close) {
            buttonCount++;
        }
        if (functions.switchButton) {
            buttonCount++;
        }

        return buttonCount;
    }

    /**
     * Visibility is set for every button on each call, but alignment is set only in some branches.
     * A button keeps the alignment from an earlier update when no branch here touches it; for
     * example, answer stays START after a four-button state is followed by a state with fewer
     * buttons.
     */
    public void updateControls(CallStates functions) {
        int buttonCount = checkButtonCount(functions);

        mAnswerVideoButton.setVisibility(functions.answer_video ? View.VISIBLE : View.GONE);
        mAnswerButton.setVisibility(functions.answer ? View.VISIBLE : View.GONE);
        mHangupButton.setVisibility(functions.hangup ? View.VISIBLE : View.GONE);
        mIgnoreButton.setVisibility(functions.ignore ? View.VISIBLE : View.GONE);
        mRejectButton.setVisibility(functions.reject ? View.VISIBLE : View.GONE);
        mForwardButton.setVisibility(functions.forward ? View.VISIBLE : View.GONE);
        mRetryButton.setVisibility(functions.retry ? View.VISIBLE : View.GONE);
        mCloseButton.setVisibility(functions.close ? View.VISIBLE : View.GONE);
        mSwitchButton.setVisibility(functions.switchButton ? View.VISIBLE : View.GONE);

        // If switch is visible, switch and hang up buttons share the row;
        // otherwise the hang up button is centered.
        if (functions.switchButton) {
            mSwitchButton.adjustView(ActionButton.Align.START);
            mHangupButton.adjustView(ActionButton.Align.END);
        } else {
            mHangupButton.adjustView(ActionButton.Align.CENTER);
        }

        // The answer button is reset to its default look here. If the answer video
        // button is visible, the answer button's default state is altered.
        if (!functions.answer_video) {
            mAnswerButton.decoreButton(getResources().getString(R.string.lbl_answer_call),
                    AndroidUtil.getColor(R.color.answer_call_bg_color), R.drawable.answer_call);
        }

        // Anchor buttons position if border cases.
        // Min number of border case buttons is 4.
        if (buttonCount >= 4) {
            // Answer video call button case.
            if (functions.answer_video) {
                // Example: an incoming call with answer, answer_video, ignore and reject gives a
                // count of 4, so answer video sits at END and answer at START. With answer_video
                // set but fewer than four flags, neither button is aligned here.
                mAnswerVideoButton.adjustView(ActionButton.Align.END);
                mAnswerButton.adjustView(ActionButton.Align.START);
            }

            // Forward button case.
            if (functions.forward) {
                // Example: answer, ignore, reject and forward give 4, so forward and ignore are
                // anchored to opposite sides. With only answer, ignore and forward, the count is 3
                // and this step is skipped.
                mForwardButton.adjustView(ActionButton.Align.START);
                mIgnoreButton.adjustView(ActionButton.Align.END);
            }
        }
    }

    /**
     * The camera and mute buttons exist only in the full-screen controls, so these setters just
     * pass the drawable on.
     */
    public void setCameraDrawable(Drawable d) {
        mFullScreenBottomControls.setCameraDrawable(d);
    }

    public void setMuteDrawable(Drawable d) {
        mFullScreenBottomControls.setMuteDrawable(d);
    }

    /**
     * The two control sets are mutually exclusive: after this call exactly one of them is visible.
     */
    public void setFullScreenMode(boolean isFullScreen) {
        mBottomSheetControls.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
        mFullScreenBottomControls.setVisibility(isFullScreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Only changes the text. The message view stays hidden until setZrtpTextsVisible or
     * showZrtpGui shows it.
     */
    public void setMessageText(String message) {
        mMessageText.setText(message);
    }

    /**
     * The security color is applied to the whole view, not only to the message area.
     */
    public void setZrtpTextsVisible() {
        setBackgroundColor(mSecurityBgColor);
        mMessageText.setVisibility(View.VISIBLE);
        mMessageTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Only the audio stream is read, and nothing is shown unless its key exchange is ZRTP. Each
     * branch that shows something ends in setZrtpTextsVisible. While keys are still being
     * exchanged, a hold-on message appears; once ZRTP details exist, the SAS becomes the title,
     * followed by either an enrollment offer or a compare or verified message.
     */
    public void showZrtpGui(CallEvent event, SecurityStatus security) {
        // The typeface and the text color are reset before the null check, so a monospace title
        // or a red mismatch warning from an earlier call never carries into this update, even
        // when there is no security status. The title keeps the default color.
        mMessageTitle.setTypeface(Typeface.DEFAULT);
        mMessageText.setTextColor(mMessageTitle.getTextColors());

        if (security == null) {
            return;
        }

        SecurityStatus.Stream audio = security.audio;
        if (audio.keyExchange == SecurityStatus.KeyExchange.ZRTP) {
            // If the SAS prompt was already dismissed for this event, this condition fails even
            // mid-exchange, and control falls through to the ZRTP details branch below.
            if (audio.state == SecurityStatus.State.KeyExchange && !Instance.Security.ZRTP
                    .isSasDismissed(event)) {
                mMessageTitle.setText(R.string.key_exchange);
                mMessageText.setText(R.string.hold_on_keys);
                mDismissButton.setVisibility(View.VISIBLE);
                setZrtpTextsVisible();
            } else if (audio.zrtp != null) {
                // When the confirm info is not valid, the MITM SAS is shown in parentheses. For
                // example, a MITM SAS of "ab12" becomes "(ab12)", which has length 6.
                boolean useMitm = !audio.zrtp.confirmInfoValid;
                String sasText = "";
                int sasLength;
                if (useMitm) {
                    sasText = "(" + audio.zrtp.confirmInfoFromMitmSas + ")";
                } else {
                    sasText = audio.zrtp.confirmInfoSas;
                }

                sasLength = sasText.length();

                mMessageTitle.setText(sasText);
                // Only lengths 4 and 6 switch to monospace. Any other length keeps the default
                // typeface that was reset at the top.
                if (sasLength == 4 || sasLength == 6) {
                    mMessageTitle.setTypeface(Typeface.MONOSPACE);
                }

                // The enrollment offer needs the pbxEnrollment flag, a non-empty SAS and no
                // earlier enrollment dismissal. When all three hold, it takes precedence over the
                // compare and verified messages below.
                if (audio.zrtp.pbxEnrollment && (sasLength > 0) && !Instance.Security.ZRTP
                        .isEnrollmentDismissed(event)) {
                    String callerId = Instance.Security.ZRTP.getCallerId(event);
                    // The caller id view is shown only for a non-empty caller id. When the caller
                    // id is empty, this code does not hide the view.
                    if (callerId.length() > 0) {
                        mMessageCallerId.setText(callerId);
                        mMessageCallerId.setVisibility(View.VISIBLE);
                    }

                    // Both bits 0x8 and 0x10 must be set to show the enrolled text with a distrust
                    // button. For example, flags 0x18 give distrust, while 0x08 alone gives the
                    // trust button.
                    if ((audio.zrtp.cache != null) && ((audio.zrtp.cache.flags
                            & 0x8) != 0)
                            && ((audio.zrtp.cache.flags
                            & 0x10) != 0)) {
                        mMessageText.setText(R.string.enrolled_offering_enrollment);
                        mDistrustButton.setVisibility(View.VISIBLE);
                    } else {
                        mMessageText.setText(R.string.offering_enrollment);
                        mTrustButton.setVisibility(View.VISIBLE);
                    }

                    setZrtpTextsVisible();
                } else if (sasLength > 0 && !Instance.Security.ZRTP.isSasDismissed(event)) {
                    // The dismiss button appears for both the compare prompt and the verified
                    // message.
                    mDismissButton.setVisibility(View.VISIBLE);
                    // The compare prompt is shown when there is no cache entry, bit 0x20 is clear
                    // or the cache reports a mismatch. Otherwise the party is treated as verified
                    // and no verify button is shown.
                    if ((audio.zrtp.cache == null) || ((audio.zrtp.cache.flags
                            & 0x20) == 0)
                            || audio.zrtp.cache.mismatch) {
                        // When the cache reports a mismatch and the mitm flag is set, the account
                        // setting decides. The value "1" keeps the red warning, and any other
                        // value, or a missing string, shows the plain compare prompt. Without an
                        // account id or account, the mismatch stays true.
                        boolean mismatch = (audio.zrtp.cache != null) && audio.zrtp.cache.mismatch;
                        if (mismatch && audio.zrtp.mitm) {
                            String accountId = event.getAccountId();
                            if (accountId != null) {
                                AccountXml account = Instance.Registration.getAccount(accountId);
                                if (account != null) {
                                    String displayMismatchString = account
                                            .getString("displayCacheMismatchInMitm");
                                    mismatch = "1".equals(displayMismatchString);
                                }
                            }
                        }

                        if (mismatch) {
                            // The red color lasts only until the next showZrtpGui call, which
                            // resets the text color at its start.
                            mMessageText.setTextColor(Color.RED);
                            mMessageText.setText(R.string.cache_mismatch);
                        } else {
                            mMessageText.setText(R.string.please_compare);
                        }

                        mVerifiedButton.setVisibility(View.VISIBLE);
                    } else {
                        // With the caller id feature off, the message text is not set here, so it
                        // keeps whatever text it held before.
                        String messageLabel = Instance.Security.ZRTP.getCallerId(event);

                        if (CallUtil.isZrtpCallerIdFeatureOn(event)) {
                            if (TextUtils.isEmpty(messageLabel)) {
                                mMessageText.setText(R.string.unknown_party);
                            } else {
                                mMessageText.setText(messageLabel);
                            }
                        }
                        // This is the only place in the class that marks the party verified from
                        // ZRTP state.
                        mPartyVerified = true;

                        mMessageText.setVisibility(View.VISIBLE);
                    }
                    // Runs for both the compare and the verified sub-branches, making the SAS
                    // title visible with the security background.
                    setZrtpTextsVisible();
                }
            }
        }
    }

    /**
     * Undoes everything showZrtpGui can make visible.
     */
    public void hideZrtpViews() {
        // The background goes to transparent, not back to any color set by the layout. The texts,
        // the title typeface and mPartyVerified are left as they are.
        setBackgroundColor(Color.TRANSPARENT);
        mDismissButton.setVisibility(View.GONE);
        mTrustButton.setVisibility(View.GONE);
        mDistrustButton.setVisibility(View.GONE);
        mVerifiedButton.setVisibility(View.GONE);
        mMessageTitle.setVisibility(View.GONE);
        mMessageText.setVisibility(View.GONE);
        mMessageCallerId.setVisibility(View.GONE);
    }
}
