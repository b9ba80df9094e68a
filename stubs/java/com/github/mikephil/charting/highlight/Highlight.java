// Stand-in for MPAndroidChart: a highlighted point; the stand-in chart highlights nothing.
package com.github.mikephil.charting.highlight;

public class Highlight {

    Highlight() {
    }
}
