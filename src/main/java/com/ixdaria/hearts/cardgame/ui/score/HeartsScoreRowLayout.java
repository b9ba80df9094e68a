/*
 * Lays out a score row as five side-by-side children of fixed proportions: a narrow title column
 * and four equal player columns, inside side margins that grow with the row width. Measurement
 * gives each child an exact size, and layout then places them left to right with a 1dp gap after
 * each and a 1dp strip left free beneath them.
 */
package com.ixdaria.hearts.cardgame.ui.score;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsScoreRowLayout extends ViewGroup
{
    private static final Logger logger = LoggerFactory.getLogger(HeartsScoreRowLayout.class.getSimpleName());


    public HeartsScoreRowLayout(Context context) {
        super(context);
    }

    public HeartsScoreRowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HeartsScoreRowLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Layout needs exactly five children and throws otherwise; onMeasure reads the same five
        // slots.
        if (getChildCount() != 5)
        {
            throw new RuntimeException("HeartsScoreRowLayout should always have 5 children: a title view and a view for each player");
        }

        int left = getSideMarginSize(r - l);
        for (int i = 0; i < 5; i++)
        {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), (b - t) - (int) AndroidUtils.convertDpToPixel(1));
            left = left + child.getMeasuredWidth() + (int) AndroidUtils.convertDpToPixel(1);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Content width is the row width minus both side margins; the title takes 8% of it and
        // each player column 21%, 92% in all, so the rest of the content width stays empty on the
        // right.
        int childWidth = getMeasuredWidth() - (getSideMarginSize(getMeasuredWidth()) * 2);

        View child = getChildAt(0);
        child.measure(MeasureSpec.makeMeasureSpec((int)(childWidth * 0.08f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight() - (int) AndroidUtils.convertDpToPixel(1), MeasureSpec.EXACTLY));
        child = getChildAt(1);
        child.measure(MeasureSpec.makeMeasureSpec((int)(childWidth * 0.21f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight() - (int)AndroidUtils.convertDpToPixel(1), MeasureSpec.EXACTLY));
        child = getChildAt(2);
        child.measure(MeasureSpec.makeMeasureSpec((int)(childWidth * 0.21f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight() - (int)AndroidUtils.convertDpToPixel(1), MeasureSpec.EXACTLY));
        child = getChildAt(3);
        child.measure(MeasureSpec.makeMeasureSpec((int)(childWidth * 0.21f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight() - (int)AndroidUtils.convertDpToPixel(1), MeasureSpec.EXACTLY));
        child = getChildAt(4);
        child.measure(MeasureSpec.makeMeasureSpec((int)(childWidth * 0.21f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight() - (int)AndroidUtils.convertDpToPixel(1), MeasureSpec.EXACTLY));
    }

    private int getSideMarginSize(int width)
    {
        // Margin is 20% of the width less 42dp, truncated: at 1080px with 42dp equal to 126px this
        // gives 216 - 126 = 90px, and below 210dp of width it turns negative.
        return (int)((width * 0.20) - AndroidUtils.convertDpToPixel(42));
    }
}
