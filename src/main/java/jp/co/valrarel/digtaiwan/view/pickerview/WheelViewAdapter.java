package jp.co.valrarel.digtaiwan.view.pickerview;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the item views of a WheelView.
 */
public interface WheelViewAdapter {
    /**
     * Gets the number of items.
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets the view of the item at the given position.
     * @param index the item index
     * @param convertView a view of an earlier item that may be reused, or null
     * @param parent the parent view, which may be null
     * @return the item view, or null for an index outside the range
     */
    View getItem(int index, View convertView, ViewGroup parent);
}
