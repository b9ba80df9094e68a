// Stand-in for MPAndroidChart: the chart's description text; the stand-in chart draws none.
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
