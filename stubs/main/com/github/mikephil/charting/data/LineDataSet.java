// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.data.LineDataSet,
// written from the project's calls (ChartFragment), including the members of the library variant
// the project was written for: the display multiplier and the on-screen statistic text view.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.widget.TextView;

import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    private float mLineWidth = Utils.convertDpToPixel(1f);
    private float mCircleRadius = Utils.convertDpToPixel(4f);
    private int mCircleColor = Color.DKGRAY;
    private int mCircleHoleColor = Color.WHITE;
    private boolean mDrawFilled = false;
    private int mFillAlpha = 85;
    private boolean mDrawHighlightIndicators = true;
    private FillFormatter mFillFormatter = null;
    private float mMultiplierOfValueY = 1f;
    private TextView mStatiTextView = null;
    private String mStatiFormat = null;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }

    /** @param width in dp */
    public void setLineWidth(float width) {
        // No clamping here; the library's setLineWidth holds the width between 0.2 and 10 dp
        // before converting it.
        mLineWidth = Utils.convertDpToPixel(width);
    }

    /** in pixels */
    public float getLineWidth() {
        return mLineWidth;
    }

    /** @param radius in dp */
    public void setCircleRadius(float radius) {
        mCircleRadius = Utils.convertDpToPixel(radius);
    }

    /** in pixels */
    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public int getCircleHoleColor() {
        return mCircleHoleColor;
    }

    /** kept; this stand-in draws no fill */
    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    /** kept; this stand-in draws no fill */
    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    /** kept; this stand-in draws no highlight indicators */
    public void setDrawHighlightIndicators(boolean enabled) {
        mDrawHighlightIndicators = enabled;
    }

    /** kept; this stand-in draws no fill, so it is never asked */
    public void setFillFormatter(FillFormatter formatter) {
        mFillFormatter = formatter;
    }

    /** display scale of the values (statistic text); the entries keep their own unit */
    public void setMultiplierOfValueY(float multiplier) {
        mMultiplierOfValueY = multiplier;
    }

    public float getMultiplierOfValueY() {
        return mMultiplierOfValueY;
    }

    /**
     * On each draw the chart sets tv to String.format(format, mean of the entries on screen ×
     * the value multiplier).
     */
    public void enableCalcStatiInScreen(TextView tv, String format) {
        mStatiTextView = tv;
        mStatiFormat = format;
    }

    public TextView getStatiTextView() {
        return mStatiTextView;
    }

    public String getStatiFormat() {
        return mStatiFormat;
    }
}
