package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * A labelled call control whose background can pulse to show that its function is on (a held
 * call, a running recording).
 */
public class CallControlButton extends TextView {

    private static final int PULSE_MS = 500;

    private ColorDrawable mPulseBackground;

    /**
     * Switches the background between full and faint color every half second.
     */
    private final Runnable mPulse = new Runnable() {
        @Override
        public void run() {
            mPulseBackground.setAlpha(mPulseBackground.getAlpha() == 255 ? 96 : 255);
            AndroidUtil.handler.postDelayed(this, PULSE_MS);
        }
    };

    public CallControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void playBackgroundAnimation() {
        playBackgroundAnimation(AndroidUtil.getColor(R.color.call_action_button_circle_pressed_bg));
    }

    /**
     * Pulses the background in the given color until stopBackgroundAnimation.
     */
    public void playBackgroundAnimation(int color) {
        stopBackgroundAnimation();
        mPulseBackground = new ColorDrawable(color);
        setBackground(mPulseBackground);
        AndroidUtil.handler.postDelayed(mPulse, PULSE_MS);
    }

    public void stopBackgroundAnimation() {
        AndroidUtil.handler.removeCallbacks(mPulse);
        mPulseBackground = null;
        setBackground(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        AndroidUtil.handler.removeCallbacks(mPulse);
        super.onDetachedFromWindow();
    }
}
