package jp.co.valrarel.digtaiwan.view.pickerview;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called when wheel begins to scroll <br/>
 * The onScrollingFinished() method is called when wheel completes scrolling and
 * settles on some item.<br/>
 * Note that onScrollingFinished() method can be called without previous 
 * onScrollingStarted() if the wheel should adjust position of currently settled item
 */
public interface OnWheelScrollListener {
	
	/**
	 * Callback method to be invoked when scrolling started.
	 * @param wheel the wheel view
	 */
    void onScrollingStarted(WheelView wheel);
	
	/**
	 * Callback method to be invoked when scrolling ended.
	 * @param wheel the wheel view
	 */
    void onScrollingFinished(WheelView wheel);

}
