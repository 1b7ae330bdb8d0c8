// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.listener.ChartTouchListener.
// The project uses only its nested ChartGesture type; the touch handling itself is in BarLineChartBase.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    /** the gesture last performed on a chart */
    public enum ChartGesture {
        /**
         * Lacks the library's Y_ZOOM, PINCH_ZOOM and ROTATE.
         */
        NONE, DRAG, X_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
