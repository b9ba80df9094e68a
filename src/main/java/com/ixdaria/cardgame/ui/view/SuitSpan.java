package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.R;

/**
 * ImageSpan that draws a tinted, square suit icon inline in text.
 */
public class SuitSpan extends ImageSpan {

    /**
     * Return an appropriate image {@link Drawable} for
     * a given {@link Suit}.
     *
     * @param context {@link Context} for getting {@link Drawable}
     * @param suit Suit to represent
     * @param size Width/height in pixels of final {@link Drawable} image
     * @param color Color to "paint" the image
     *
     * @return {@link Drawable} appropriate for the Suit, runtime colorized, resized and styled
     */
    public static Drawable createSuitDrawable(Context context, Suit suit, int size, int color) {
        // A null suit makes the switch throw a NullPointerException. A suit with no case leaves
        // the id at 0, and the resource lookup fails.
        int drawableId = 0;

        switch (suit) {
            case Spades:
                drawableId = R.drawable.suit_spade;
                break;

            case Clubs:
                drawableId = R.drawable.suit_club;
                break;

            case Diamonds:
                drawableId = R.drawable.suit_diamond;
                break;

            case Hearts:
                drawableId = R.drawable.suit_heart;
                break;
        }

        // A fresh drawable is made from the constant state, then mutated, so the color filter and
        // bounds do not change other drawables of the same resource.
        Drawable d = context.getResources().getDrawable(drawableId).getConstantState().newDrawable();
        d.mutate();

        // Each RGB channel is multiplied by the color's channel, and black adds nothing. So white
        // pixels become the given color, and black pixels stay black.
        d.setColorFilter(new LightingColorFilter(color, Color.BLACK));

        // ImageSpan lays out using these bounds: a size by size square.
        d.setBounds(0, 0, size, size);

        return d;
    }

    /**
     * Return an {@link Spannable} of a one-character long
     * string with the {@link SuitSpan} introduced. This is useful
     * for representing designated {@link Suit}s in text views.
     *
     * @param context {@link Context} for obtaining the {@link Drawable} image
     * @param suit {@link Suit} to represent
     * @param size Size in pixels of the resulting image
     * @param color Color to "paint" the image
     * @param verticalAlignment {@link ImageSpan} vertical alignment. See {@link ImageSpan} for legal values
     *
     * @return {@link Spannable} with the {@link SuitSpan} included
     */
    public static Spannable createSuitSpannable(Context context, Suit suit, int size, int color, int verticalAlignment) {
        SuitSpan span = new SuitSpan(context, suit, size, color, verticalAlignment);

        // A single space serves as the placeholder character that the image replaces.
        Spannable s = (Spannable) Spannable.Factory.getInstance().newSpannable(" ");

        // With exclusive edges, text typed at either end of the span stays outside it.
        s.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    public SuitSpan(Context context, Suit suit, int size, int color, int verticalAlignment) {
        super(createSuitDrawable(context, suit, size, color), verticalAlignment);
    }
}
