package jp.co.valrarel.digtaiwan.view.pickerview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are centred TextViews showing getItemText. Subclasses supply the count
 * and the text of each item.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /** Item text size in sp. */
    private static final int TEXT_SIZE = 18;

    /** Item text colour. */
    private static final int TEXT_COLOR = 0xFF333333;

    private Context mContext;

    protected AbstractWheelTextAdapter(Context context) {
        mContext = context;
    }

    /**
     * Gets the text of the item at the given position.
     * @param index the item index, within 0..getItemsCount()-1
     * @return the text to show
     */
    protected abstract CharSequence getItemText(int index);

    /**
     * Reuses convertView when it is a TextView, otherwise creates one. Returns null for an index
     * outside the range.
     */
    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }

        TextView textView;

        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(mContext);
            // A TextView that has been laid out reads its layout params when its text changes,
            // so a reused item needs them even though it never joins a ViewGroup.
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
            textView.setTextColor(TEXT_COLOR);
            textView.setLines(1);
        }

        textView.setText(getItemText(index));
        return textView;
    }
}
