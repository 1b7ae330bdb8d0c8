// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.components.XAxis,
// written from the project's calls. Labels are the chart's x values, passed through the value
// formatter when one is set.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    protected XAxisPosition mPosition = XAxisPosition.TOP;
    protected int mLabelsToSkip = 0;
    protected float mLabelRotationAngle = 0f;
    protected boolean mAvoidFirstLastClipping = false;
    protected XAxisValueFormatter mXAxisValueFormatter = null;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /** number of labels left out between two drawn labels */
    public void setLabelsToSkip(int count) {
        mLabelsToSkip = Math.max(0, count);
    }

    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }

    /** kept; labels are drawn unrotated */
    public void setLabelRotationAngle(float angle) {
        mLabelRotationAngle = angle;
    }

    /** kept; labels are drawn centred on their x position */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public void setValueFormatter(XAxisValueFormatter formatter) {
        mXAxisValueFormatter = formatter;
    }

    public XAxisValueFormatter getValueFormatter() {
        return mXAxisValueFormatter;
    }
}
