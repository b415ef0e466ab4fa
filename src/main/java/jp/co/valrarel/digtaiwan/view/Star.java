/*
 * Draws a five-star rating in which each star is empty, half or full. setRating clamps the rating
 * to 0 through 5 and tests it against a pair of thresholds per star. It relies on the star views
 * that initView finds during construction.
 */
package jp.co.valrarel.digtaiwan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.valrarel.digtaiwan.R;

/**
 * StarView
 */

public class Star extends ConstraintLayout {

    private View mView;

    /**
     * Star views one to five; star n is judged against the thresholds n - 0.6 and n - 0.4.
     */
    private ImageView mStar1;
    private ImageView mStar2;
    private ImageView mStar3;
    private ImageView mStar4;
    private ImageView mStar5;


    public Star(Context context, AttributeSet attrs) {
        super(context, attrs);

        mView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.star, this);

        initView();
    }


    private void initView() {
        mStar1 = mView.findViewById(R.id.star_1);
        mStar2 = mView.findViewById(R.id.star_2);
        mStar3 = mView.findViewById(R.id.star_3);
        mStar4 = mView.findViewById(R.id.star_4);
        mStar5 = mView.findViewById(R.id.star_5);
    }


    public void setRating(float rating) {

        // Clamping makes -1 show five empty stars and 7 show five full ones. NaN fails both tests
        // and stays NaN, and every comparison below is then false, so all five stars show half.
        if( 0.0f > rating) {
            rating = 0.0f;
        } else if( 5.0f < rating ) {
            rating = 5.0f;
        }

        double value = rating;

        // For star n, a value below n - 0.6 is empty, one above n - 0.4 is full, and the band
        // between is half. For 2.5, stars 1 and 2 are full, star 3 is half because 2.5 lies
        // between 2.4 and 2.6, and stars 4 and 5 are empty.
        if( 0.4 > value ) {
            mStar1.setImageResource(R.drawable.icon_star_empty);
        } else if( 0.6 < value ) {
            mStar1.setImageResource(R.drawable.icon_star_full);
        } else {
            mStar1.setImageResource(R.drawable.icon_star_half);
        }

        if( 1.4 > value ) {
            mStar2.setImageResource(R.drawable.icon_star_empty);
        } else if( 1.6 < value ) {
            mStar2.setImageResource(R.drawable.icon_star_full);
        } else {
            mStar2.setImageResource(R.drawable.icon_star_half);
        }

        if( 2.4 > value ) {
            mStar3.setImageResource(R.drawable.icon_star_empty);
        } else if( 2.6 < value ) {
            mStar3.setImageResource(R.drawable.icon_star_full);
        } else {
            mStar3.setImageResource(R.drawable.icon_star_half);
        }

        if( 3.4 > value ) {
            mStar4.setImageResource(R.drawable.icon_star_empty);
        } else if( 3.6 < value ) {
            mStar4.setImageResource(R.drawable.icon_star_full);
        } else {
            mStar4.setImageResource(R.drawable.icon_star_half);
        }

        // The last star fills only above 4.6, so a rating of 4.5 leaves it half.
        if( 4.4 > value ) {
            mStar5.setImageResource(R.drawable.icon_star_empty);
        } else if( 4.6 < value ) {
            mStar5.setImageResource(R.drawable.icon_star_full);
        } else {
            mStar5.setImageResource(R.drawable.icon_star_half);
        }
    }

}
