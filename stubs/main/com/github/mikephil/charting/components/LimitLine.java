// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.components.LimitLine,
// written from the project's calls (ChartFragment), including setLimit and the label positions
// LEFT_ABOVE_AXIS / LEFT_BELOW_AXIS of the library variant the project was written for.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.utils.Utils;

public class LimitLine extends ComponentBase {

    /** where the label goes: in the left margin, above or below the line */
    public enum LimitLabelPosition {
        LEFT_ABOVE_AXIS, LEFT_BELOW_AXIS
    }

    private float mLimit;
    private String mLabel;
    private float mLineWidth = Utils.convertDpToPixel(2f);
    private int mLineColor = 0xFFE06060;
    private DashPathEffect mDashPathEffect = null;
    private LimitLabelPosition mLabelPosition = LimitLabelPosition.LEFT_ABOVE_AXIS;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public void setLimit(float limit) {
        mLimit = limit;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /** @param width in dp */
    public void setLineWidth(float width) {
        // Any width is taken here, unlike the library, which clamps it to 0.2 to 12 dp.
        mLineWidth = Utils.convertDpToPixel(width);
    }

    /** in pixels */
    public float getLineWidth() {
        return mLineWidth;
    }

    public int getLineColor() {
        return mLineColor;
    }

    /** lengths in pixels */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getDashPathEffect() {
        return mDashPathEffect;
    }

    public void setLabelPosition(LimitLabelPosition pos) {
        mLabelPosition = pos;
    }

    public LimitLabelPosition getLabelPosition() {
        return mLabelPosition;
    }
}
