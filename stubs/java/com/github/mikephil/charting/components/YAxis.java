// Stand-in for MPAndroidChart: a y axis; not drawn.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public void setPosition(YAxisLabelPosition position) {
    }

    public void setYOffset(float offset) {
    }

    public enum YAxisLabelPosition {
        INSIDE_CHART
    }

    public enum AxisDependency {
        LEFT
    }
}
