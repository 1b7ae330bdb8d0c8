// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.components.YAxis,
// written from the project's calls. A fixed minimum/maximum set here is the y range the chart's
// Transformer maps; without them the data's range is used.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;
    protected boolean mDrawTopYLabelEntry = true;
    protected boolean mStartAtZero = true;
    protected float mCustomAxisMin = Float.NaN;
    protected float mCustomAxisMax = Float.NaN;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    /** kept; this stand-in draws no y labels */
    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }

    /** true: without a fixed minimum the range starts at 0 for positive data */
    public void setStartAtZero(boolean enabled) {
        mStartAtZero = enabled;
    }

    public boolean isStartAtZeroEnabled() {
        return mStartAtZero;
    }

    public void setAxisMinValue(float min) {
        mCustomAxisMin = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomAxisMax = max;
    }

    /** the fixed minimum, NaN when none was set */
    public float getAxisMinValue() {
        return mCustomAxisMin;
    }

    /** the fixed maximum, NaN when none was set */
    public float getAxisMaxValue() {
        return mCustomAxisMax;
    }
}
