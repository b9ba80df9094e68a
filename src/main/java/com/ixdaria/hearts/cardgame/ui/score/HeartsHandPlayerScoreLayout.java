/*
 * Draws one player's cell in a score row: a bold score left-aligned and a bold change value
 * right-aligned, both full height over overlapping areas, on a background chosen by row parity.
 * Each constructor builds both text views; the framework then measures and places them using
 * margins read from resources on each pass, and callers only push text and parity.
 */
package com.ixdaria.hearts.cardgame.ui.score;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.hearts.R;

public class HeartsHandPlayerScoreLayout extends ViewGroup
{
    TextView scoreTextView;
    /**
     * Added after the score view, so it draws on top where the two overlap.
     */
    TextView diffTextView;

    public HeartsHandPlayerScoreLayout(Context context)
    {
        super(context);
        setupViews();
    }

    public HeartsHandPlayerScoreLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupViews();
    }

    public HeartsHandPlayerScoreLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    private void setupViews()
    {
        scoreTextView = new TextView(getContext());
        scoreTextView.setTextColor(getResources().getColor(R.color.score_fragment_score_text_color));
        scoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.score_fragment_score_text_size));
        scoreTextView.setTypeface(Typeface.DEFAULT_BOLD);
        scoreTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(scoreTextView);

        diffTextView = new TextView(getContext());
        diffTextView.setTextColor(getResources().getColor(R.color.score_fragment_diff_text_color));
        diffTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.score_fragment_diff_text_size));
        diffTextView.setTypeface(Typeface.DEFAULT_BOLD);
        diffTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(diffTextView);

        // Every cell starts with the even-row background until a row sets its parity.
        setOddRow(false);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int scoreLeftMargin = getScoreLeftMargin();
        // Sizes are relative to this view and match onMeasure: at width 200 with a score margin of
        // 10 the score view spans 10 to 190, width 180, centred in the cell.
        scoreTextView.layout(scoreLeftMargin, 0, (r - l) - scoreLeftMargin, b - t);
        int diffRightMargin = getDiffRightMargin();
        // The change view starts at 0 and ends at the right margin, so at width 200 with a margin
        // of 8 it spans 0 to 192; right gravity keeps its text by that edge.
        diffTextView.layout(0, 0, (r - l) - diffRightMargin, b - t);

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // super.onMeasure fixes this view's own size first, and the children are then measured
        // exactly against it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        scoreTextView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - 2 * getScoreLeftMargin(), MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        diffTextView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getDiffRightMargin(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    protected int getScoreLeftMargin()
    {
        return getResources().getDimensionPixelOffset(R.dimen.score_fragment_score_left_margin);
    }

    protected int getDiffRightMargin()
    {
        return getResources().getDimensionPixelOffset(R.dimen.score_fragment_diff_right_margin);
    }

    public void setScoreValue(String s)
    {
        scoreTextView.setText(s);
    }

    public void setDiffValue(String s)
    {
        diffTextView.setText(s);
    }

    public void setOddRow(boolean oddRow)
    {
        if (oddRow)
        {
            setBackgroundColor(getResources().getColor(R.color.score_fragment_odd_row_color));

        }
        else
        {
            setBackgroundColor(getResources().getColor(R.color.score_fragment_even_row_color));
        }
    }
}
