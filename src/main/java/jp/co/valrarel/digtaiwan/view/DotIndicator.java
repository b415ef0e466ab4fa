/*
 * Draws a horizontal row of mAmount round dots, centered in the view. The dot at
 * mIndicatedPosition is drawn in color wt01 and the others in wt02. Each setter triggers a redraw.
 */
package jp.co.valrarel.digtaiwan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.valrarel.digtaiwan.R;

public class DotIndicator extends View {

    private int mIndicatedPosition = 0;
    private int mAmount = 0;
    private Paint mPaintBackground = new Paint();
    private Paint mPaintIndicator = new Paint();

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float scale = getResources().getDisplayMetrics().density;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float space = 8 * scale;
        float radius = 3 * scale;
        // Dots sit 16dp apart, center to center. Example: at density 1 with 3 dots and a width of
        // 100, startX is (100-40)/2+3 = 33, giving centers at 33, 49 and 65.
        float startX = (viewWidth - space * (2 * mAmount - 1)) / 2 + radius;
        float y = viewHeight / 2;

        mPaintBackground.setColor(getResources().getColor(R.color.wt02));
        mPaintBackground.setStyle(Paint.Style.FILL);
        mPaintBackground.setAntiAlias(true);

        mPaintIndicator.setColor(getResources().getColor(R.color.wt01));
        mPaintIndicator.setStyle(Paint.Style.FILL);
        mPaintIndicator.setAntiAlias(true);

        for (int i = 0; i < mAmount; i++) {

            // A position outside 0..mAmount-1 leaves every dot in the background color.
            if (i == mIndicatedPosition) {
                canvas.drawCircle(startX + i * space * 2, y, radius, mPaintIndicator);
            } else {
                canvas.drawCircle(startX + i * space * 2, y, radius, mPaintBackground);
            }
        }
    }

    /**
     * Negative counts are clamped to 0, so nothing is drawn.
     */
    public void setItemCount(int amount) {

        if (amount < 0) {

            mAmount = 0;

        } else {

            mAmount = amount;
        }

        invalidate();
    }

    public void setIndicatedPosition(int position) {

        mIndicatedPosition = position;
        invalidate();
    }
}
