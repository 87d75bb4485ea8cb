package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.dorvezo.util.Units;

/**
 * A popup list of menu items shown below an anchor view. The layout's root is the container the
 * items are added to. Clicking an item closes the popup and reports the item's id.
 */
public class MenuPopup {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int id);
    }

    private final ViewGroup mMenu;
    private final PopupWindow mPopup;
    private OnMenuItemClickListener mListener;

    public MenuPopup(Context context, @LayoutRes int layout) {
        mMenu = (ViewGroup) LayoutInflater.from(context).inflate(layout, null);
        mPopup = new PopupWindow(mMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Without a background the popup does not close on an outside touch on older platforms.
        mPopup.setBackgroundDrawable(mMenu.getBackground());
    }

    public void addMenu(int id, String title, Drawable icon) {
        TextView item = new TextView(mMenu.getContext());
        item.setText(title);
        item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        item.setCompoundDrawablePadding(Units.dp(8));
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinHeight(Units.dp(48));
        item.setPadding(Units.dp(16), 0, Units.dp(16), 0);
        item.setOnClickListener(v -> {
            mPopup.dismiss();
            if (mListener != null) {
                mListener.onMenuItemClick(id);
            }
        });
        mMenu.addView(item);
    }

    public void clearMenu() {
        mMenu.removeAllViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public void show(View anchor) {
        mPopup.showAsDropDown(anchor);
    }
}
