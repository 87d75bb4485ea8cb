/*
 * Draws a gray track inset by the thumb radius at both ends, a white line from the start up to the
 * thumb and a white round thumb, and maps a touch x linearly onto 0 to the maximum; the base class
 * clamps and reports the value.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import cz.dorvezo.util.Units;

/**
 * A slider whose value follows the touch continuously (not in steps): a track line with a round
 * thumb.
 */
public class ContinuousSlider extends BaseSlider {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius = Units.dp(10);

    public ContinuousSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(Units.dp(32));
        mPaint.setStrokeWidth(Units.dp(3));
    }

    private float trackWidth() {
        // At least 1, so valueAt never divides by zero while the view is no wider than the thumb,
        // as with width 0 before layout.
        return Math.max(1, getWidth() - 2 * mThumbRadius);
    }

    @Override
    protected float valueAt(float x) {
        // With a 10 px radius and width 220, the track is 200, so x 110 gives 100 / 200 of a
        // maximum of 100, which is 50.
        return (x - mThumbRadius) / trackWidth() * mMax;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float thumbX = mThumbRadius + (mMax > 0 ? mProgress / mMax : 0) * trackWidth();
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawLine(mThumbRadius, y, thumbX, y, mPaint);
        canvas.drawCircle(thumbX, y, mThumbRadius, mPaint);
    }
}
