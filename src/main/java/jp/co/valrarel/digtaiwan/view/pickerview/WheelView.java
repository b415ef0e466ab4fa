package jp.co.valrarel.digtaiwan.view.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Vertical wheel showing the items of a WheelViewAdapter, the current item in the middle on a
 * highlighted band. A drag scrolls the items and, on release, the item nearest the middle becomes
 * the current one. The current item always stays within 0..getItemsCount()-1.
 */
public class WheelView extends View {

    /** Number of item rows the wheel is tall when its height is wrap_content. */
    private static final int VISIBLE_ITEMS = 5;

    /** Colour of the band behind the current item. */
    private static final int BAND_COLOR = 0x1F000000;

    private WheelViewAdapter mAdapter = null;
    private int mCurrentItem = 0;

    // How far the items are moved down from their rest position, in pixels. Scrolling keeps it
    // within half an item height, so the current item is always the one nearest the middle.
    private float mScrollOffset = 0;
    private int mItemHeight = 0;

    // Item views handed back to the adapter for reuse, one per drawn row.
    private View[] mItemViews = new View[VISIBLE_ITEMS + 2];

    private Paint mPaintBand = new Paint();
    private int mTouchSlop;
    private float mDownY;
    private float mLastY;
    private boolean isScrolling = false;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sets the adapter and shows its items from the current position, clamped to the new count.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        mItemViews = new View[VISIBLE_ITEMS + 2];
        mItemHeight = 0;
        setCurrentItem(mCurrentItem);
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Makes the given item the current one without scrolling. An index outside the range is
     * clamped to the first or last item.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();

        mCurrentItem = Math.max(0, Math.min(index, count - 1));
        mScrollOffset = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int itemHeight = measureItemHeight(width - getPaddingLeft() - getPaddingRight());
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getItemsCount();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();

        if (count == 0 || width <= 0 || height <= 0) {
            return;
        }

        if (mItemHeight == 0) {
            mItemHeight = measureItemHeight(width);
        }

        float centerY = top + height / 2f;

        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        canvas.drawRect(left, centerY - mItemHeight / 2f, left + width, centerY + mItemHeight / 2f,
                mPaintBand);

        // Rows from one above the first visible one to one below the last, so that a row sliding
        // in during a drag is drawn too.
        int half = VISIBLE_ITEMS / 2 + 1;

        for (int k = -half; k <= half; k++) {
            int index = mCurrentItem + k;

            if (index < 0 || index >= count) {
                continue;
            }

            int slot = k + half;
            View item = mAdapter.getItem(index, mItemViews[slot], null);

            if (item == null) {
                continue;
            }

            mItemViews[slot] = item;
            measureItem(item, width);

            float itemTop = centerY - item.getMeasuredHeight() / 2f + k * mItemHeight + mScrollOffset;

            canvas.save();
            canvas.translate(left, itemTop);
            item.draw(canvas);
            canvas.restore();
        }

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mLastY = y;
                isScrolling = false;

                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The items follow the finger from where it went down once it has moved past the
                // touch slop.
                if (!isScrolling && Math.abs(y - mDownY) > mTouchSlop) {
                    isScrolling = true;
                    mLastY = mDownY;
                }

                if (isScrolling) {
                    scrollBy(y - mLastY);
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The offset is within half an item, so the current item is already the nearest
                // one; snapping only moves it back to the middle.
                isScrolling = false;
                mScrollOffset = 0;
                invalidate();
                break;
        }

        return true;
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaintBand.setColor(BAND_COLOR);
        mPaintBand.setStyle(Paint.Style.FILL);
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /**
     * Moves the items down by dy pixels (up when negative). Whenever the offset passes half an
     * item the neighbouring item becomes the current one; at the first and last item the wheel
     * does not move further.
     */
    private void scrollBy(float dy) {
        int count = getItemsCount();

        if (count == 0 || mItemHeight == 0) {
            return;
        }

        mScrollOffset += dy;

        while (mScrollOffset > mItemHeight / 2f && mCurrentItem > 0) {
            mCurrentItem--;
            mScrollOffset -= mItemHeight;
        }

        while (mScrollOffset < -mItemHeight / 2f && mCurrentItem < count - 1) {
            mCurrentItem++;
            mScrollOffset += mItemHeight;
        }

        if ((mCurrentItem == 0 && mScrollOffset > 0)
                || (mCurrentItem == count - 1 && mScrollOffset < 0)) {
            mScrollOffset = 0;
        }

        invalidate();
    }

    /**
     * Height of one row, taken from the current item laid out at the given width; 0 without
     * items.
     */
    private int measureItemHeight(int width) {
        if (getItemsCount() == 0 || width <= 0) {
            return 0;
        }

        View item = mAdapter.getItem(mCurrentItem, mItemViews[0], null);

        if (item == null) {
            return 0;
        }

        mItemViews[0] = item;
        measureItem(item, width);
        mItemHeight = item.getMeasuredHeight();
        return mItemHeight;
    }

    private void measureItem(View item, int width) {
        item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
    }
}
