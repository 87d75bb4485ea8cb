package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.util.Units;

/**
 * A colored round icon with a label below it. The look given in XML (android:src, android:text,
 * android:color) is the default, which decoreButton can change.
 */
public class ActionButton extends LinearLayout {

    public enum Align {
        START, CENTER, END
    }

    // obtainStyledAttributes needs the ids in ascending order: src, text, color.
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text, android.R.attr.color};

    private final ImageView mIcon;
    private final TextView mLabel;
    private final GradientDrawable mCircle = new GradientDrawable();
    private final Drawable mDefaultIcon;
    private final CharSequence mDefaultLabel;
    private final int mDefaultColor;
    private boolean mRefreshOnAttachedToWindow = true;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mDefaultIcon = a.getDrawable(0);
        mDefaultLabel = a.getText(1);
        mDefaultColor = a.getColor(2, 0xFF757575);
        a.recycle();

        mCircle.setShape(GradientDrawable.OVAL);
        mIcon = new ImageView(context);
        mIcon.setBackground(mCircle);
        mIcon.setScaleType(ImageView.ScaleType.CENTER);
        int size = Units.dp(56);
        addView(mIcon, new LayoutParams(size, size));
        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        restoreDefaultLook();
    }

    /**
     * When true (the default), attaching to a window puts the XML look back.
     */
    public void setRefreshOnAttachedToWindow(boolean refresh) {
        mRefreshOnAttachedToWindow = refresh;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRefreshOnAttachedToWindow) {
            restoreDefaultLook();
        }
    }

    private void restoreDefaultLook() {
        mLabel.setText(mDefaultLabel);
        mCircle.setColor(mDefaultColor);
        mIcon.setImageDrawable(mDefaultIcon);
    }

    /**
     * Aligns the icon and label inside the button's own space.
     */
    public void adjustView(Align align) {
        int horizontal = align == Align.START ? Gravity.START : align == Align.END ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        setGravity(horizontal | Gravity.CENTER_VERTICAL);
    }

    public void decoreButton(String label, int color, int icon) {
        mLabel.setText(label);
        mCircle.setColor(color);
        mIcon.setImageResource(icon);
    }
}
