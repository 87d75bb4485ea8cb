/*
 * A call screen bar of five round buttons (home, mute, speaker, video, full screen) that turns
 * clicks into audio, navigation or listener calls and shows the current call state. Mute and
 * full-screen clicks go to a CallActionsListener if one is set. The speaker button talks to
 * Instance.Audio directly, and the video button opens a popup whose items callers fill through
 * addMenuItem, clearMenu and setOnMenuItemClickListener. updateControls takes a CallStates
 * snapshot, enables or hides buttons, and repaints the mute and speaker toggles by filling them
 * with mColor when on or Color.TRANSPARENT when off.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.util.HomeActivityStackUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.MenuPopup;

public class CallActionsView extends FrameLayout {

    /**
     * Set once in the constructor and shared by setAudioRouteIcon and changeMuteState.
     */
    private int mColor;
    private FloatActionButton mHomeButton;
    private FloatActionButton mMuteButton;
    private FloatActionButton mSpeakerButton;
    private FloatActionButton mVideoButton;
    private FloatActionButton mFullScreenButton;

    private MenuPopup mMenuPopup;

    /**
     * Null until setCallActionsListener is called, and the mute and full-screen clicks check for
     * null before using it.
     */
    public CallActionsListener mCallActionsListener;
    /**
     * Needed by the speaker click to show the route dialog, so it must be set before a speaker
     * click that finds three or more routes.
     */
    private FragmentManager mFragmentManager;

    private boolean mVideoButtonEnabled = true;

    public void setFragmentManager(final FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public enum DrawableType {
        Home, Mute, Speaker, Video
    }

    public interface CallActionsListener {
        void onMuteClicked();
        void onFullScreenClicked();
    }


    /**
     * The layout must be inflated into this view first, because every findViewById below looks up
     * its buttons.
     */
    public CallActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_actions, this);

        mHomeButton = findViewById(R.id.home_btn);
        mMuteButton = findViewById(R.id.mute_btn);
        mSpeakerButton = findViewById(R.id.speaker_btn);
        mVideoButton = findViewById(R.id.video_btn);
        mFullScreenButton = findViewById(R.id.full_screen_btn);
        CheatSheet.setup(mHomeButton);
        CheatSheet.setup(mMuteButton);
        CheatSheet.setup(mVideoButton);
        CheatSheet.setup(mFullScreenButton);
        CheatSheet.setup(mSpeakerButton);

        mMenuPopup = new MenuPopup(context, R.layout.menu_popup);

        // Highlight fill for toggles that are on: muted mic, speaker route. Color.TRANSPARENT
        // means off.
        mColor = AndroidUtil.getColor(R.color.call_action_button_circle_pressed_bg);
        int pressedColor = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);

        // Every toggle starts off. The mute and speaker buttons pass 1 here and again in
        // setAudioRouteIcon and changeMuteState, so their repaints hit the same background.
        mHomeButton.setButtonBackground(Color.TRANSPARENT, 0);
        mMuteButton.setButtonBackground(Color.TRANSPARENT, 1);
        mSpeakerButton.setButtonBackground(Color.TRANSPARENT, 1);
        mVideoButton.setButtonBackground(Color.TRANSPARENT, 0);
        mFullScreenButton.setButtonBackground(Color.TRANSPARENT, 0);

        mHomeButton.setBackgroundRippleColor(pressedColor);
        mMuteButton.setBackgroundRippleColor(pressedColor, 1);
        mSpeakerButton.setBackgroundRippleColor(pressedColor, 1);
        mVideoButton.setBackgroundRippleColor(pressedColor);
        mFullScreenButton.setBackgroundRippleColor(pressedColor);

        // setActionDrawable sizes each button to its icon's intrinsic dimensions.
        setActionDrawable(mHomeButton, AndroidUtil.getDrawable(R.drawable.ic_home_24dp));
        setActionDrawable(mMuteButton, AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp));
        setActionDrawable(mSpeakerButton, AndroidUtil.getDrawable(R.drawable.ic_volume_up_24dp));
        setActionDrawable(mVideoButton, AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        setActionDrawable(mFullScreenButton, AndroidUtil.getDrawable(R.drawable.ic_fullscreen_48dp));

        mMuteButton.setOnClickListener(mMuteClickListener);
        mSpeakerButton.setOnClickListener(mSpeakerClickListener);
        mVideoButton.setOnClickListener(mVideoClickListener);
        mHomeButton.setOnClickListener(mHomeClickListener);
        mFullScreenButton.setOnClickListener(mFullScreenClickListener);

        // Gives the bar a vertical two-colour gradient with square corners.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{AndroidUtil.getColor(R.color.ca_linear_gradient_top), AndroidUtil.getColor(R.color.ca_linear_gradient_bottom)});
        gradientDrawable.setCornerRadius(0f);
        setBackground(gradientDrawable);
    }

    public void setCallActionsListener(CallActionsListener callActionsListener) {
        this.mCallActionsListener = callActionsListener;
    }

    /**
     * Picks the behaviour from the number of routes. With three or more, a picker dialog opens.
     * With exactly two, the call flips between Speaker and Receiver. With zero or one, nothing
     * happens.
     */
    OnClickListener mSpeakerClickListener = v -> {
        AudioRoute[] audioRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        if (audioRoutes.length > 2) {
            new AudioRouteSelectionDialog().show(mFragmentManager, AudioRouteSelectionDialog.class.getSimpleName());
        } else if (audioRoutes.length == 2) {
            // If the current route is Speaker it switches to Receiver, and any other route
            // switches to Speaker.
            Instance.Audio.setCallAudioRoute(Instance.Audio.getCallAudioRoute() != AudioRoute.Speaker ? AudioRoute.Speaker : AudioRoute.Receiver);
        }
    };

    OnClickListener mMuteClickListener = v -> {
        if (mCallActionsListener != null) mCallActionsListener.onMuteClicked();
    };

    OnClickListener mVideoClickListener = v -> {
        mMenuPopup.show(mVideoButton);
    };

    OnClickListener mHomeClickListener = v -> {
        Context context = getContext();
        //resets the stack before returning to the home activity
        HomeActivityStackUtil.instance().reset();
        // FLAG_ACTIVITY_CLEAR_TOP brings a running HomeActivity back to the front and closes the
        // activities above it in the task.
        context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    };
    OnClickListener mFullScreenClickListener = v -> {
        if (mCallActionsListener != null) mCallActionsListener.onFullScreenClicked();
    };

    /**
     * A null snapshot leaves every button as it was. The mute and speaker highlights are refreshed
     * only when their flag is set, so a disabled toggle keeps its last colour. The video button is
     * removed from layout (GONE) rather than disabled.
     */
    public void updateControls(CallStates functions) {
        if (functions != null) {
            if (functions.mute) changeMuteState(Instance.Audio.isMuted());
            if (functions.speaker) setAudioRouteIcon(Instance.Audio.getCallAudioRoute());

            mHomeButton.setEnabled(functions.main);
            mMuteButton.setEnabled(functions.mute);
            mSpeakerButton.setEnabled(functions.speaker);
            mVideoButton.setVisibility(functions.video ? VISIBLE : GONE);
        }
    }

    public void addMenuItem(int id, String title, Drawable icon) {
        mMenuPopup.addMenu(id, title, icon);
    }

    public void clearMenu() {
        mMenuPopup.clearMenu();
    }

    public void setOnMenuItemClickListener(MenuPopup.OnMenuItemClickListener onMenuItemClickListener) {
        mMenuPopup.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /**
     * Only Speaker is highlighted. Receiver and every other route get Color.TRANSPARENT.
     */
    public void setAudioRouteIcon(AudioRoute audioRoute) {
        int color = Color.TRANSPARENT;

        switch (audioRoute) {
            case Receiver:
                color = Color.TRANSPARENT;
                break;
            case Speaker:
                color = mColor;
                break;
            default:
                break;
        }
        mSpeakerButton.setButtonBackground(color, 1);
    }

    /**
     * The button's layout size follows the drawable's intrinsic width and height, so the icon size
     * decides the button size.
     */
    public void setActionDrawable(FloatActionButton fab, Drawable drawable) {
        fab.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        fab.setIconDrawable(drawable);
    }

    /**
     * Lets callers swap the video icon, which also resizes the button through setActionDrawable.
     */
    public void setVideoActionDrawable(Drawable drawable) {
        setActionDrawable(mVideoButton, drawable);
    }

    /**
     * The full-screen button takes up space only while incoming video is running.
     */
    public void incomingVideoStarted(boolean videoStarted) {
        mFullScreenButton.setVisibility(videoStarted ? VISIBLE : GONE);
    }

    /**
     * true paints the mute button with the highlight fill and false clears it.
     */
    public void changeMuteState(boolean mutedByUser) {
        final int color;
        if (mutedByUser) {
            color = mColor;
        } else {
            color = Color.TRANSPARENT;
        }
        mMuteButton.setButtonBackground(color, 1);
    }
}
