/*
 * Switches between a looping loading animation with a loading hint and a success icon with a
 * success hint. setProgressType drives the switch, using the image and hint views looked up once
 * from the inflated layout.
 */
package jp.co.valrarel.digtaiwan.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.valrarel.digtaiwan.R;

/**
 * ProgressView
 */

public class Progress extends ConstraintLayout {

    /**
     * Only TYPE_PROGRESS_SUCCESS is tested for, so TYPE_PROGRESS_GOING and any other value show
     * the loading state.
     */
    public static final int TYPE_PROGRESS_SUCCESS = 1;
    public static final int TYPE_PROGRESS_GOING = 2;

    private ImageView mImageView;
    private TextView mTextViewHint;

    public Progress(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.progress, this);
        mImageView = view.findViewById(R.id.progress_image);
        mTextViewHint = view.findViewById(R.id.progress_hint);
    }

    public void setProgressType(int type) {
        if( TYPE_PROGRESS_SUCCESS != type ) {
            // The animation resource is set first so that the drawable read back below is the one
            // started. If it is not an AnimationDrawable, the failed cast is only logged.
            mImageView.setImageResource(R.drawable.anim_progress);
            mImageView.invalidate();
            try {
                ((AnimationDrawable) mImageView.getDrawable()).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mTextViewHint.setText(R.string.progress_loading);
        } else {
            // Stops the current animation before the icon replaces it. If the drawable is absent
            // or not an AnimationDrawable, the failure is caught and logged and the icon is still
            // set.
            try {
                ((AnimationDrawable) mImageView.getDrawable()).stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mImageView.setImageResource(R.drawable.icon_success);
            mTextViewHint.setText(R.string.progress_success);
        }
    }

}
