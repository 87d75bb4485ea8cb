/*
 * Builds in code a horizontal row of three equal cells: a camera status image, a mute image button
 * and a hang-up button. The two buttons forward clicks to one listener that the caller sets. The
 * caller supplies both images through the drawable setters.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;

/**
 * The small control row shown over full-screen video: the camera state, mute and hang up.
 */
public class FullScreenBottomControls extends LinearLayout {

    public interface OnClickListener {
        void onHangupClicked();

        void onMuteClicked();
    }

    private final ImageView mCamera;
    private final ImageButton mMute;
    /**
     * Null until setOnClickListener; clicks made before then are dropped.
     */
    private OnClickListener mListener;

    public FullScreenBottomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mCamera = new ImageView(context);
        mMute = new ImageButton(context);
        Button hangup = new Button(context);
        hangup.setText(R.string.lbl_hang_up);

        mMute.setOnClickListener(v -> {
            if (mListener != null) mListener.onMuteClicked();
        });
        hangup.setOnClickListener(v -> {
            if (mListener != null) mListener.onHangupClicked();
        });
        // A width of 0 with weight 1 for each child splits the row into three equal parts.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        addView(mCamera, params);
        // Each child gets its own copy of the params instead of sharing one object.
        addView(mMute, new LayoutParams(params));
        addView(hangup, new LayoutParams(params));
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public void setCameraDrawable(Drawable drawable) {
        mCamera.setImageDrawable(drawable);
    }

    public void setMuteDrawable(Drawable drawable) {
        mMute.setImageDrawable(drawable);
    }
}
