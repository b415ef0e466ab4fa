package jp.co.valrarel.digtaiwan.view.pickerview;

/**
 * Notified when an item of a WheelView is clicked, identified by its position.
 */
public interface OnWheelClickedListener {
    /**
     * Callback method to be invoked when current item clicked
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
