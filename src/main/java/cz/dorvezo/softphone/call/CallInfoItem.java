/*
 * Defines a titled row for the call info screen that inflates its own layout and shows either a
 * text value or an image, never both. The constructor reads styled XML attributes for the row
 * type, title and separator, and the setters fill the value slot. Its setInfoText,
 * setInfoContentDescription and setInfoDrawable methods are what CallInfoDialog calls to fill its
 * rows.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class CallInfoItem extends RelativeLayout {

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_GRAPHIC = 2;

    private ImageView mInfoGraphicView;
    private TextView mTitleView;
    private TextView mInfoView;
    private int mType;

    public CallInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_info_item, this);

        mTitleView = findViewById(R.id.info_title);
        mInfoView = findViewById(R.id.info_view);
        mInfoGraphicView = findViewById(R.id.info_graphic);
        // init needs the child views found just above, because it sets their text and visibility.
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallInfo);
        // Without an infoType attribute the row is a text row.
        mType = a.getInt(R.styleable.CallInfo_infoType, CallInfoItem.TYPE_TEXT);
        boolean hideSeparator = a.getBoolean(R.styleable.CallInfo_hideSeparator, false);
        if (hideSeparator) {
            findViewById(R.id.separator).setVisibility(GONE);
        }
        mTitleView.setText(a.getString(R.styleable.CallInfo_textTitle));
        // Only the slot that matches the type stays visible, so setting text on a graphic row, or
        // an image on a text row, shows nothing.
        mInfoGraphicView.setVisibility(mType == TYPE_GRAPHIC ? VISIBLE : GONE);
        mInfoView.setVisibility(mType == TYPE_TEXT ? VISIBLE : GONE);

        // Hands the TypedArray back to the system once all attributes have been read; nothing may
        // read it after this.
        a.recycle();
    }

    public void setInfoText(String infoText) {
        mInfoView.setText(infoText);
    }

    public void setInfoContentDescription(String contentDescription) {
        mInfoView.setContentDescription(contentDescription);
    }

    /**
     * Also marks the title as the label of the image, so accessibility services read the title
     * together with the graphic.
     */
    public void setInfoDrawable(int drawableId, String contentDescription) {
        mInfoGraphicView.setImageResource(drawableId);
        mInfoGraphicView.setContentDescription(contentDescription);
        mTitleView.setLabelFor(R.id.info_graphic);
    }
}
