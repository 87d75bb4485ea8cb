/*
 * Tracks, in one process-wide instance, whether a URI-initiated call was added, so that the next
 * handleHomeActivity() call can move the task holding the latest HomeActivity to the background.
 * onUriCallAdded() sets the flag, handleHomeActivity() acts on it and then always clears it, and
 * isActive() reports it in between.
 */
package cz.dorvezo.softphone.util;

import cz.dorvezo.app.Activity;
import cz.dorvezo.softphone.app.HomeActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A helper class that remembers whether a URI call was added, so the home activity can be sent to background afterwards.
 */
public class HomeActivityStackUtil {
    public static final String URI_CALL_TAG = "uri_call_tag";

    public static final String INTENT_TAG = "intent_tag";
    private static final int MODE_IDLE = 0;
    private static final int MODE_CALL = 1;

    /**
     * Holds either the instance or itself as a marker meaning creation yielded null; it is typed
     * Object so both can be stored.
     */
    private static final AtomicReference<Object> sInstance = new AtomicReference<>();

    private int mMode = MODE_IDLE;

    public static HomeActivityStackUtil instance() {
        Object value = sInstance.get();
        if (value == null) {
            // Double-checked locking: the second get() under the lock keeps two racing threads
            // from each creating an instance.
            synchronized (sInstance) {
                value = sInstance.get();
                if (value == null) {
                    HomeActivityStackUtil actualValue = create();
                    if (actualValue == null) {
                        value = sInstance;
                    } else {
                        value = actualValue;
                    }
                    sInstance.set(value);
                }
            }
        }
        // The marker is mapped back to null for callers.
        return (HomeActivityStackUtil) (value == sInstance ? null : value);
    }

    private static HomeActivityStackUtil create() {
        return new HomeActivityStackUtil();
    }

    private HomeActivityStackUtil() {

    }

    /**
     * Only an idle state is set to the call mode, so a repeated call while already set changes
     * nothing.
     */
    public void onUriCallAdded() {
        if (mMode == MODE_IDLE) {
            mMode = MODE_CALL;
        }
    }

    public void handleHomeActivity() {
        if (mMode == MODE_CALL) {
            hideHomeActivity();
        }
        reset();
    }

    private void hideHomeActivity() {
        final Activity lastHomeActivity = Activity.getLast(HomeActivity.class);
        if (lastHomeActivity != null) {
            lastHomeActivity.moveTaskToBack(true);
        }
    }

    public void reset() {
        mMode = MODE_IDLE;
    }

    public boolean isActive() {
        return mMode == MODE_CALL;
    }

}
