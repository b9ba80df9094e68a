// Stand-in for MPAndroidChart: the chart's legend; the stand-in chart draws none.
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }

    public void setForm(LegendForm form) {
    }

    public enum LegendForm {
        LINE
    }
}
