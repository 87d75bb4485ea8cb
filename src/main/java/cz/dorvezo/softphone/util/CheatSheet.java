package cz.dorvezo.softphone.util;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Long-press hints for icon-only buttons: the view's content description shows as a toast just
 * below the view.
 */
public final class CheatSheet {

    private CheatSheet() {
    }

    /**
     * Replaces the view's long-click listener. A view without a content description gets no hint
     * and the long press is not consumed.
     */
    public static void setup(View view) {
        view.setOnLongClickListener(v -> show(v, v.getContentDescription()));
    }

    private static boolean show(View view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        Toast toast = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.START, position[0], position[1] + view.getHeight());
        toast.show();
        return true;
    }
}
