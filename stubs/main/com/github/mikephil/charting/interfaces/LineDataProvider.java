// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.interfaces.LineDataProvider:
// what a line chart offers to a FillFormatter.
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider {

    LineData getLineData();
}
