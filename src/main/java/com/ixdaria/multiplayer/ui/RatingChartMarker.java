/*
 * Implements the chart library's marker by drawing a small white filled circle centred on the
 * highlighted point, once refreshContent has supplied an entry.
 */
package com.ixdaria.multiplayer.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixdaria.android.AndroidUtils;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Date;

/**
 * The rating chart marker for multiplayer.
 *
 *
 */
public class RatingChartMarker implements IMarker {

	Paint paint;

	/**
	 * Set from the highlighted entry; draw does nothing while date is still null, that is, before
	 * any highlight.
	 */
	Date date;
	int rating;

	public RatingChartMarker() {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
	}

	@Override
	public MPPointF getOffset() {
		// A zero offset centres the circle on the point.
		return new MPPointF(0, 0);
	}

	@Override
	public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
		return getOffset();
	}

	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		// The entry's x value is read as milliseconds since the epoch, and its y value is
		// truncated to an int, so 1520.7 becomes 1520.
		date = new Date((long)(e.getX()));
		rating = (int)e.getY();
	}

	@Override
	public void draw(Canvas canvas, float posX, float posY) {
		if (date == null) {
			return;
		}

		float radius = (float)AndroidUtils.convertDpToPixel(3);
		canvas.drawCircle(posX, posY, radius, paint);
	}
}
