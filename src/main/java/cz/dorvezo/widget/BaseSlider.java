package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider with a value from 0 to its maximum. Subclasses draw it and map a touch
 * position to a value. Every change of the value is reported, whether it came from the user or not.
 */
public abstract class BaseSlider extends View {

    public interface OnProgressChangeListener {
        void onStartTracking(BaseSlider slider);

        void onProgressChanged(BaseSlider slider, float newValue, boolean fromUser);

        void onStopTracking(BaseSlider slider);
    }

    protected float mMax = 100;
    protected float mProgress;
    private OnProgressChangeListener mListener;

    public BaseSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    /**
     * A maximum below the current value pulls the value down to it.
     */
    public void setMax(float max) {
        mMax = max;
        if (mProgress > max) {
            setProgress(max, false);
        }
        invalidate();
    }

    public void setProgress(float progress) {
        setProgress(progress, false);
    }

    private void setProgress(float progress, boolean fromUser) {
        float value = Math.max(0, Math.min(mMax, progress));
        if (value != mProgress) {
            mProgress = value;
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(this, value, fromUser);
            }
        }
    }

    /**
     * The value at x pixels from the view's left edge.
     */
    protected abstract float valueAt(float x);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTracking(this);
                }
                setProgress(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTracking(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
