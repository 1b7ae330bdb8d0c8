// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.listener.OnChartValueSelectedListener:
// told by Chart.highlightTouch what was selected.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, int dataSetIndex, Highlight h);

    void onNothingSelected();
}
