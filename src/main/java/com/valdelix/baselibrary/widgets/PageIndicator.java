/*
 * Draws a horizontal row of dot views, one per page, and marks the selected dot with the focused
 * drawable at a slightly larger size. setSize rebuilds the dots and selects the first. setIndex
 * restyles every dot for a new selection. setViewPager makes page selections call setIndex. The
 * dot count does not come from the ViewPager, so setSize has to be called with the page count
 * before selections can show.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewHelper;

/**
 * 翻页指示器
 */
public class PageIndicator extends LinearLayout {

    /**
     * Static, so every instance shares these; each new instance overwrites them with its own
     * context's dp-to-px values.
     */
    private static int focusedSize;//被选中的指示器size
    private static int unfocusedSize;//未被选中的指示器size

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {

        setOrientation(HORIZONTAL);
        focusedSize = ViewHelper.dpToPx(context,8);
        unfocusedSize = ViewHelper.dpToPx(context,7);
    }

    /**
     * Each call adds another listener; only page selection is acted on.
     */
    public void setViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setIndex(position);
            }
        });
    }

    public void setSize(int size) {

        removeAllViews();

        //noinspection UnusedAssignment
        View indicator = null;

        for (int i = 0; i < size; i++) {
            indicator = new View(getContext());
            indicator.setBackgroundResource(R.drawable.indicator_unfocused);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unfocusedSize, unfocusedSize);
            // These margins are raw pixels, not dp, so two neighbouring dots sit 20 px apart.
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            addView(indicator, layoutParams);
        }

        // With size 0 this does nothing, because 0 is not below a child count of 0.
        setIndex(0);
    }

    public void setIndex(int index) {

        // An index at or past the dot count is ignored and the old highlight stays. A negative
        // index passes the check but matches no dot, so every dot turns unfocused. Example: with 3
        // dots, setIndex(3) changes nothing and setIndex(-1) unfocuses all three.
        if (index < getChildCount()){

            View indicator = null;
            LayoutParams layoutParams = null;

            for (int i = 0; i < getChildCount(); i++) {
                indicator = getChildAt(i);
                // Dots added by setSize carry LinearLayout.LayoutParams, which this cast expects.
                layoutParams = (LayoutParams) indicator
                        .getLayoutParams();

                if (i == index) {
                    indicator.setBackgroundResource(R.drawable.indicator_focused);
                    layoutParams.width = focusedSize;
                    layoutParams.height = focusedSize;

                } else {
                    indicator.setBackgroundResource(R.drawable.indicator_unfocused);
                    layoutParams.width = unfocusedSize;
                    layoutParams.height = unfocusedSize;
                }

                // The params were changed in place, so a new layout pass is needed before the new
                // size shows.
                indicator.requestLayout();
            }
        }
    }
}
