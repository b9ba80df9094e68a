// Stand-in for MPAndroidChart: the zoom limits; the stand-in chart does not zoom, so they are not kept.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    public void setMinimumScaleY(float scale) {
    }

    public void setMaximumScaleY(float scale) {
    }
}
