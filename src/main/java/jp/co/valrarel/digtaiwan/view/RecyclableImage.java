package jp.co.valrarel.digtaiwan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for list rows whose bitmap may be recycled while the row is still bound. The screens
 * recycle the pictures of rows just outside the visible window (Card.recyclePicture), and drawing
 * a recycled bitmap would throw, so such a bitmap is simply not drawn.
 */
public class RecyclableImage extends ImageView {

    public RecyclableImage(Context context) {
        super(context);
    }

    public RecyclableImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclableImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            // The background has already been drawn by View.draw, so the row keeps it.
            if (bitmap != null && bitmap.isRecycled()) {
                return;
            }
        }

        super.onDraw(canvas);
    }
}
