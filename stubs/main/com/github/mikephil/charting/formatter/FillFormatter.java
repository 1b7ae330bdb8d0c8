// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.formatter.FillFormatter,
// the interface the project implements. This stand-in draws no fill, so it never asks it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.LineDataProvider;

public interface FillFormatter {

    float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider);
}
