// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.formatter.XAxisValueFormatter,
// the interface custom/CustomXAxisValueFormatter implements. The chart asks it for each x label it draws.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface XAxisValueFormatter {

    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}
