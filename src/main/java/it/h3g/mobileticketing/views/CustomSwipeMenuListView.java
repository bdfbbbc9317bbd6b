/*
 * A SwipeMenuListView whose measured height is limited to at most 800 pixels, whatever the parent
 * allows.
 */
package it.h3g.mobileticketing.views;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 *
 * custom listview on SwipeMenuListView library
 *
 */

public class CustomSwipeMenuListView extends SwipeMenuListView {

    public CustomSwipeMenuListView(Context context) {
        super(context);
    }

    public CustomSwipeMenuListView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // height is capped at 800px regardless of the parent's constraint
        int expandSpec = MeasureSpec.makeMeasureSpec(800,MeasureSpec.AT_MOST);
        // Only the height spec is replaced; the width spec passes through. With AT_MOST the list
        // may be shorter than 800 if its content is, and a parent offering 500 is still handed
        // 800.
        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
