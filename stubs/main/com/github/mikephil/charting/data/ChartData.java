// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.data.ChartData,
// written from the project's calls: the x values and the data sets, kept in order.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    protected List<String> mXVals;
    protected List<T> mDataSets;
    protected float mYMin = 0f;
    protected float mYMax = 0f;
    protected Typeface mValueTypeface = null;
    protected float mValueTextSize = 0f;

    public ChartData(List<String> xVals, List<T> sets) {
        // The library throws IllegalArgumentException when a set has more entries than there are x
        // values; this stub checks nothing.
        mXVals = xVals != null ? xVals : new ArrayList<String>();
        mDataSets = sets != null ? sets : new ArrayList<T>();
        calcMinMax();
    }

    /** y minimum and maximum over all data sets */
    protected void calcMinMax() {
        // One range over all sets; the library also keeps a separate range for each y axis.
        boolean any = false;
        mYMin = 0f;
        mYMax = 0f;
        for (T set : mDataSets) {
            set.calcMinMax();
            if (set.getEntryCount() == 0)
                continue;
            mYMin = any ? Math.min(mYMin, set.getYMin()) : set.getYMin();
            mYMax = any ? Math.max(mYMax, set.getYMax()) : set.getYMax();
            any = true;
        }
    }

    public void notifyDataChanged() {
        calcMinMax();
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size())
            return null;
        return mDataSets.get(index);
    }

    public void addDataSet(T d) {
        if (d == null)
            return;
        mDataSets.add(d);
        calcMinMax();
    }

    public boolean removeDataSet(int index) {
        if (index < 0 || index >= mDataSets.size())
            return false;
        mDataSets.remove(index);
        calcMinMax();
        return true;
    }

    /** the entry the highlight points at (nearest to its x index in its data set), or null */
    public Entry getEntryForHighlight(Highlight h) {
        T set = getDataSetByIndex(h.getDataSetIndex());
        return set != null ? set.getEntryForXIndex(h.getXIndex()) : null;
    }

    /** applies to every data set */
    public void setDrawValues(boolean enabled) {
        for (T set : mDataSets)
            set.setDrawValues(enabled);
    }

    /** applies to every data set */
    public void setValueFormatter(ValueFormatter f) {
        for (T set : mDataSets)
            set.setValueFormatter(f);
    }

    /** kept; this stand-in draws no value labels */
    public void setValueTypeface(Typeface tf) {
        mValueTypeface = tf;
    }

    /** kept; this stand-in draws no value labels */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }
}
