/*
 * A title bar view that inflates its layout into itself and fans out left, right and menu clicks
 * to every registered listener. The left and right touch areas always forward clicks. The title
 * and menu icon forward clicks only while setTitleMenuVisible(true) is in effect. The setters
 * change the title, icons, colors, visibility and enabled state.
 */
package jp.co.valrarel.digtaiwan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import jp.co.valrarel.digtaiwan.R;

public class NavigationBar extends ConstraintLayout {

    public interface NavigationBarListener {

        void onLeftPressed();

        void onRightPressed();

        void onMenuPressed();
    }

    private View mView;

    private ImageButton mButtonLeft = null;

    private ImageButton mButtonRight = null;

    private ImageButton mButtonMenu = null;

    private TextView mTextViewTitle = null;

    private ArrayList<NavigationBarListener> mListenerArray = new ArrayList<>();

    public NavigationBar(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the layout, so mView is this view itself.
        mView = inflater.inflate(R.layout.navigationbar, this);

        initView();
    }

    private void initView() {

        mTextViewTitle = mView.findViewById(R.id.navigation_title);
        mButtonMenu = mView.findViewById(R.id.navigation_menu);
        mButtonLeft = mView.findViewById(R.id.navigation_left);
        mButtonRight = mView.findViewById(R.id.navigation_right);

        View leftArea = mView.findViewById(R.id.navigation_left_area);
        View rightArea = mView.findViewById(R.id.navigation_right_area);

        // The listeners sit on the area views, not on the buttons. setLeftButtonVisible and
        // setRightButtonVisible only change the icons; the areas keep forwarding clicks.
        leftArea.setOnClickListener(mClickListener);
        rightArea.setOnClickListener(mClickListener);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when initView()
     * uses it.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.navigation_left_area:

                    notifyLeftPressed();
                    break;

                case R.id.navigation_right_area:

                    notifyRightPressed();
                    break;

                // Title and menu both map to onMenuPressed, but only while
                // setTitleMenuVisible(true) has attached the listener.
                case R.id.navigation_title:
                case R.id.navigation_menu:

                    notifyMenuPressed();
                    break;
            }
        }
    };

    /**
     * Duplicates are allowed; a listener added twice is notified twice, and removeListener drops
     * one occurrence.
     */
    public void addListener(NavigationBarListener listener) {

        if (listener != null) {

            mListenerArray.add(listener);
        }
    }

    public void removeListener(NavigationBarListener listener) {

        if (listener != null) {

            mListenerArray.remove(listener);
        }
    }

    private void notifyLeftPressed() {

        if (mListenerArray != null) {

            // A listener must not add or remove listeners during the callback, or the ArrayList
            // iterator throws ConcurrentModificationException.
            for (NavigationBarListener navigationBarListener : mListenerArray) {

                navigationBarListener.onLeftPressed();
            }
        }
    }

    private void notifyRightPressed() {

        if (mListenerArray != null) {

            for (NavigationBarListener navigationBarListener : mListenerArray) {

                navigationBarListener.onRightPressed();
            }
        }
    }

    private void notifyMenuPressed() {

        if (mListenerArray != null) {

            for (NavigationBarListener navigationBarListener : mListenerArray) {

                navigationBarListener.onMenuPressed();
            }
        }
    }

    public void setNavigationBarBackgroundColor(int color) {

        mView.setBackgroundColor(color);
        mView.invalidate();
    }

    /**
     * INVISIBLE keeps the title's layout space, unlike GONE.
     */
    public void setTitleVisible(boolean visible) {

        if (visible) {

            mTextViewTitle.setVisibility(VISIBLE);

        } else {

            mTextViewTitle.setVisibility(INVISIBLE);
        }
    }

    /**
     * Attaching or detaching the click listener here is the only thing that switches menu clicks
     * on or off.
     */
    public void setTitleMenuVisible(boolean visible) {

        if (visible) {

            mButtonMenu.setVisibility(VISIBLE);
            mButtonMenu.setOnClickListener(mClickListener);
            mTextViewTitle.setOnClickListener(mClickListener);

        } else {

            mButtonMenu.setVisibility(INVISIBLE);
            mButtonMenu.setOnClickListener(null);
            mTextViewTitle.setOnClickListener(null);
        }
    }

    public void setRightButtonVisible(boolean visible) {

        if (visible) {

            mButtonRight.setVisibility(VISIBLE);

        } else {

            mButtonRight.setVisibility(INVISIBLE);
        }
    }

    public void setLeftButtonVisible(boolean visible) {

        if (visible) {

            mButtonLeft.setVisibility(VISIBLE);

        } else {

            mButtonLeft.setVisibility(INVISIBLE);
        }
    }

    public void setTitleText(String title) {

        mTextViewTitle.setText(title);
        mTextViewTitle.invalidate();
    }

    public void setTitleText(int resourceId) {

        mTextViewTitle.setText(resourceId);
        mTextViewTitle.invalidate();
    }

    public void setTitleTextColor(int color) {

        mTextViewTitle.setTextColor(color);
        mTextViewTitle.invalidate();
    }

    public void setRightButtonResource(int resourceId) {

        mButtonRight.setImageResource(resourceId);
    }

    public void setLeftButtonResource(int resourceId) {

        mButtonLeft.setImageResource(resourceId);
    }

    public void setRightButtonEnabled(boolean enabled) {

        mButtonRight.setEnabled(enabled);
    }

    public void setLeftButtonEnabled(boolean enabled) {

        mButtonLeft.setEnabled(enabled);
    }
}
