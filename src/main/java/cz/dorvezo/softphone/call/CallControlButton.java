package cz.dorvezo.softphone.call;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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

    private ObjectAnimator mAnimator;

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
        ColorDrawable background = new ColorDrawable(color);
        setBackground(background);
        mAnimator = ObjectAnimator.ofInt(background, "alpha", 255, 64);
        mAnimator.setDuration(800);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.start();
    }

    public void stopBackgroundAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        setBackground(null);
    }
}
