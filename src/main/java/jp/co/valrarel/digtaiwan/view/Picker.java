/*
 * Shows a wheel of labelled choices taken from a SparseArray and reports the key of the chosen row
 * to a listener. setData stores the array and, through initView, builds the adapter, finds the
 * wheel and wires both buttons. It must therefore run before setSelectionIndex or any button
 * press, since both read the wheel and data set there. Rows appear in the array's ascending key
 * order, so a wheel index maps back to a value through keyAt.
 */
package jp.co.valrarel.digtaiwan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.view.pickerview.AbstractWheelTextAdapter;
import jp.co.valrarel.digtaiwan.view.pickerview.OnWheelScrollListener;
import jp.co.valrarel.digtaiwan.view.pickerview.WheelView;

public class Picker extends LinearLayout implements View.OnClickListener, OnWheelScrollListener {

    private Context mContext;
    private View mView;

    private WheelView mWheelView = null;

    private OnPickerListener mOnPickerListener = null;
    private LocationWheelAdapter mAdapter = null;

    /**
     * Choice values are the keys and their labels are the values; wheel row i shows the entry at
     * position i.
     */
    private SparseArray<String> mData = null;


    public interface OnPickerListener {
        void onSelected(int value);
        void onClosed();
    }

    public Picker(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // With a non-null root and attachment, inflate adds the layout to this Picker and returns
        // this Picker itself.
        mView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.picker, this);
        // Consuming every touch that reaches the picker itself keeps it from passing to views
        // behind; child views still get their touches first.
        mView.setOnTouchListener((v, event) -> true);
    }


    @Override
    public void onClick(View v) {
        // Done maps the wheel row back to its key: with keys {3, 7, 12} and the wheel on row 2,
        // the listener gets 12. Any other view wired to this method reports a close.
        if( R.id.picker_done_button == v.getId() ) {
            int selectedIndex = mWheelView.getCurrentItem();
            int selectValue = mData.keyAt(selectedIndex);
            notifySelected(selectValue);
        } else {
            notifyClosed();
        }
    }


    public void setData(SparseArray<String> data) {
        mData = data;
        initView(mData);
    }


    /**
     * Finds the row whose key equals the value, or falls back to row 0 when none matches. With
     * keys {3, 7, 12}, a value of 7 selects row 1 and a value of 5 selects row 0.
     */
    public void setSelectionIndex(int selectionValue) {
        int selectionIndex = 0;
        for(int i=0; i<mData.size(); i++) {
            if( mData.keyAt(i) == selectionValue ) {
                selectionIndex = i;
                break;
            }
        }
        mWheelView.setCurrentItem(selectionIndex);
    }


    public void registerListener(OnPickerListener listener) {
        mOnPickerListener = listener;
    }


    @Override
    public void onScrollingStarted(WheelView wheel) {

    }

    @Override
    public void onScrollingFinished(WheelView wheel) {

    }

    /**
     * The listener is optional; with none registered, the event is dropped.
     */
    private void notifySelected(int value) {
        if( null != mOnPickerListener ) {
            mOnPickerListener.onSelected(value);
        }
    }

    private void notifyClosed() {
        if( null != mOnPickerListener ) {
            mOnPickerListener.onClosed();
        }
    }


    /**
     * Each call builds a new adapter, so calling setData again replaces the rows.
     */
    private void initView(SparseArray<String> data) {
        mAdapter = new LocationWheelAdapter(mContext, data);

        mWheelView = mView.findViewById(R.id.picker_wheel_view);
        mWheelView.setViewAdapter(mAdapter);

        mView.findViewById(R.id.picker_close_button).setOnClickListener(this);
        mView.findViewById(R.id.picker_done_button).setOnClickListener(this);
    }


    private class LocationWheelAdapter extends AbstractWheelTextAdapter {

        private SparseArray<String> mData;

        LocationWheelAdapter(Context context, SparseArray<String> data) {
            super(context);
            mData = data;
        }

        @Override
        public int getItemsCount() {
            return mData.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            CharSequence text = "";

            // With an empty array there is no key to read, so the empty string is returned.
            if( 0 < mData.size() ) {
                text = mData.get(mData.keyAt(index));
            }

            return text;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            TextView tv = (TextView) super.getItem(index, cachedView, parent);
            tv.setText(mData.get(mData.keyAt(index)));
            // The 10-pixel padding on every side is set on each call, whether or not the base
            // class reused cachedView.
            tv.setPadding(10, 10, 10, 10);
            return tv;
        }

    }

}
