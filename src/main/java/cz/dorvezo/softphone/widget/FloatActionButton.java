package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round icon button whose background has two stacked layers. Each layer has its own fill and its
 * own pressed (ripple) color; layer 1 lies on top of layer 0.
 */
public class FloatActionButton extends ImageView {

    private final GradientDrawable[] mFills = new GradientDrawable[2];
    private final GradientDrawable[] mPressed = new GradientDrawable[2];

    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable[] layers = new Drawable[2];
        for (int i = 0; i < layers.length; i++) {
            mFills[i] = oval();
            mPressed[i] = oval();
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, mPressed[i]);
            states.addState(new int[0], mFills[i]);
            layers[i] = states;
        }
        setBackground(new LayerDrawable(layers));
        setScaleType(ScaleType.CENTER);
        setClickable(true);
    }

    private static GradientDrawable oval() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.TRANSPARENT);
        return drawable;
    }

    public void setButtonBackground(int color, int layer) {
        mFills[layer].setColor(color);
        invalidate();
    }

    public void setBackgroundRippleColor(int color) {
        setBackgroundRippleColor(color, 0);
    }

    public void setBackgroundRippleColor(int color, int layer) {
        mPressed[layer].setColor(color);
        invalidate();
    }

    /**
     * The circle is twice the icon's size. Sizes below 1 (a drawable without an intrinsic size)
     * keep the current size.
     */
    public void setLayoutDimensions(int width, int height) {
        if (width > 0 && height > 0) {
            setMinimumWidth(2 * width);
            setMinimumHeight(2 * height);
            requestLayout();
        }
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
