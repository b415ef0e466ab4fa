/*
 * Draws a horizontal progress bar: a thin rounded outline the size of the view, plus a thick
 * round-capped line whose length follows mLevel. setProgress turns now/total into a percentage
 * clamped to 0..100. setColor paints both parts in one color.
 */
package jp.co.valrarel.digtaiwan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DownloadProgress extends View {

    /**
     * Defaults to 0, which is fully transparent ARGB, so the bar is invisible until setColor is
     * called.
     */
    private int mColor;
    /**
     * Percentage in 0..100, guaranteed by setProgress.
     */
    private float mLevel = 0f;
    private RectF mRectF = new RectF();
    private Paint mPaintBackground = new Paint();
    private Paint mPaintLevel = new Paint();

    public DownloadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float level = mLevel / 100f;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float left = 0;
        float top = 0;
        float bottom = top + viewHeight;
        float radius = viewHeight / 2;
        float lineStartX = left + radius;
        float lineStartY = top + radius;
        // The line runs from x = radius for lineLength*level, and its round caps add radius at
        // each end, so a full bar spans 0..width. Example: width 200 and height 20 give radius 10
        // and length 180, so at 50% the line ends at x = 100.
        float lineLength = viewWidth - left - viewHeight;
        float lineEndY = top + radius;

        mPaintBackground.setColor(mColor);
        mPaintBackground.setStrokeWidth(3);
        mPaintBackground.setStrokeCap(Paint.Cap.ROUND);
        mPaintBackground.setStyle(Paint.Style.STROKE);
        mPaintBackground.setAntiAlias(true);

        mPaintLevel.setColor(mColor);
        mPaintLevel.setStrokeWidth(viewHeight);
        mPaintLevel.setStrokeCap(Paint.Cap.ROUND);
        mPaintLevel.setAntiAlias(true);

        mRectF.set(left, top, viewWidth - left, bottom);
        canvas.drawRoundRect(mRectF, radius, radius, mPaintBackground);

        canvas.drawLine(lineStartX, lineStartY, lineStartX + (lineLength * level), lineEndY, mPaintLevel);
    }

    public void setProgress(int now, int total) {

        // Avoids a zero division; an empty total shows as an empty bar.
        if (total == 0) {

            mLevel = 0;

        } else {

            // For example, now 3 and total 4 gives 75. Negative values clamp to 0 and values over
            // 100 clamp to 100.
            float percentage = (float) now / total * 100;

            if (0 > percentage) {

                mLevel = 0;

            } else if (100 < percentage) {

                mLevel = 100;

            } else {

                mLevel = percentage;
            }
        }

        invalidate();
    }

    public void setColor(int color) {

        mColor = color;
        invalidate();
    }
}
