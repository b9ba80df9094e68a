/*
 * A GridView that ignores the height its parent offers and measures itself to the full height of
 * its content.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class VerticalExpandingGridView extends GridView {
    public VerticalExpandingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalExpandingGridView(Context context) {
        super(context);
    }

    public VerticalExpandingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to fit
     * the remaining bits; AT_MOST with that huge bound lets the grid report every row's height.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid grow tall enough to show all its rows
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
