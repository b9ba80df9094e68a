// Stand-in for MPAndroidChart: a line data set as the chart reads it for drawing.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    float getCircleRadius();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();
}
