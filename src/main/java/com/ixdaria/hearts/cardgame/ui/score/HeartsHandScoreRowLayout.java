/*
 * Addresses one score row's cells by position: child 0 holds the title text and children 1 to 4
 * hold one player cell each, while the base class sizes and places them.
 */
package com.ixdaria.hearts.cardgame.ui.score;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HeartsHandScoreRowLayout extends HeartsScoreRowLayout
{
    public HeartsHandScoreRowLayout(Context context) {
        super(context);
    }

    public HeartsHandScoreRowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HeartsHandScoreRowLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setTitle(String title)
    {
        TextView textView = (TextView) getChildAt(0);
        textView.setText(title);
    }

    public void setScoreValue(String score, int index)
    {
        // Columns are 0-based, so column 2 writes child 3; the cast throws if the inflated child
        // in that slot is another view type.
        HeartsHandPlayerScoreLayout scoreLayout = (HeartsHandPlayerScoreLayout) getChildAt(index + 1);
        scoreLayout.setScoreValue(score);
    }

    public void setDiffValue(String diff, int index)
    {
        HeartsHandPlayerScoreLayout scoreLayout = (HeartsHandPlayerScoreLayout) getChildAt(index + 1);
        scoreLayout.setDiffValue(diff);
    }

    public void setOddRow(boolean value)
    {
        // Covers the four player cells only, so the title child keeps its own background.
        for (int i = 1; i < 5; i++) {
            HeartsHandPlayerScoreLayout scoreLayout = (HeartsHandPlayerScoreLayout) getChildAt(i);
            scoreLayout.setOddRow(value);
        }
    }
}
