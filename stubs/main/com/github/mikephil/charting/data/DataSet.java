// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.data.DataSet,
// written from the project's calls (ChartFragment, custom/PairRelationRenderer), including the
// members of the library variant the project was written for: the value position, and the virtual
// median and half range that scale outliers into a band just outside the normal range.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    /** where value labels go relative to their point */
    public enum ValuePosition {
        VALUE_POSITION_UP, VALUE_POSITION_DOWN
    }

    /** the entries, ordered by x index */
    protected List<T> mYVals;
    protected String mLabel;
    protected int mColor = 0xFF5DA5DA;
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    protected boolean mDrawValues = true;
    protected ValueFormatter mValueFormatter = null;
    protected ValuePosition mValuePosition = ValuePosition.VALUE_POSITION_UP;
    protected float mYMin = 0f;
    protected float mYMax = 0f;

    private float mHalfOfYRange = Float.NaN;
    private float mYMedian = Float.NaN;

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals != null ? yVals : new ArrayList<T>();
        mLabel = label;
        calcMinMax();
    }

    /** recomputes the y minimum and maximum of the entries */
    public void calcMinMax() {
        if (mYVals.isEmpty()) {
            mYMin = 0f;
            mYMax = 0f;
            return;
        }
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (T e : mYVals) {
            mYMin = Math.min(mYMin, e.getVal());
            mYMax = Math.max(mYMax, e.getVal());
        }
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    public List<T> getYVals() {
        return mYVals;
    }

    /** the entry whose x index is nearest to xIndex; null without entries */
    public T getEntryForXIndex(int xIndex) {
        if (mYVals.isEmpty())
            return null;
        int low = 0;
        int high = mYVals.size() - 1;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (mYVals.get(mid).getXIndex() < xIndex)
                low = mid + 1;
            else
                high = mid;
        }
        // low is the first entry at or after xIndex; the one before it may be nearer.
        if (low > 0 && xIndex - mYVals.get(low - 1).getXIndex() < Math.abs(mYVals.get(low).getXIndex() - xIndex))
            low--;
        return mYVals.get(low);
    }

    /** the value of the entry nearest to xIndex; NaN without entries */
    public float getYValForXIndex(int xIndex) {
        T e = getEntryForXIndex(xIndex);
        return e != null ? e.getVal() : Float.NaN;
    }

    /** adds the entry at its place in x order */
    public void addEntry(T e) {
        if (e == null)
            return;
        // The library's addEntry appends at the end and keeps x order only in addEntryOrdered;
        // this stub always inserts in x order.
        int i = mYVals.size();
        while (i > 0 && mYVals.get(i - 1).getXIndex() > e.getXIndex())
            i--;
        mYVals.add(i, e);
        calcMinMax();
    }

    public void clear() {
        mYVals.clear();
        calcMinMax();
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /** kept; this stand-in draws no value labels */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    /** kept; this stand-in draws no value labels */
    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    /** kept; this stand-in draws no value labels */
    public void setValuePosition(ValuePosition position) {
        mValuePosition = position;
    }

    public void setHalfOfYRange(float halfOfYRange) {
        mHalfOfYRange = halfOfYRange;
    }

    public float getHalfOfYRange() {
        return mHalfOfYRange;
    }

    public void setYMedianInVirtual(float yMedian) {
        mYMedian = yMedian;
    }

    /** the virtual median, NaN when unset */
    public float getYMedian() {
        return mYMedian;
    }

    /**
     * True once a finite median and half range are set: values beyond median ± half range are
     * then drawn in the band of an eighth of the half range just outside it.
     */
    public boolean isOutlierScaling() {
        return !Float.isNaN(mYMedian) && !Float.isInfinite(mYMedian)
                && !Float.isNaN(mHalfOfYRange) && !Float.isInfinite(mHalfOfYRange);
    }
}
