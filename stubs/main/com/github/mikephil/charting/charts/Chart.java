// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.charts.Chart,
// written from the project's calls (ChartFragment, custom/MoveViewJobX), including the members of
// the library variant the project was written for (setCalculateFormatterEnabled,
// setHighlightPerLongPressEnabled).
//
// It keeps the data, the view port, the listeners and the jobs that wait for the chart's size.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData = null;
    protected ViewPortHandler mViewPortHandler;
    protected Legend mLegend;
    protected String mDescription = "";
    protected String mNoDataText = "";
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTapEnabled = true;
    protected boolean mHighlightPerLongPressEnabled = false;
    protected boolean mDrawMarkerViews = true;
    protected boolean mCalculateFormatterEnabled = true;

    /** extra offsets around the content, in pixels */
    protected float mExtraLeftOffset = 0f;
    protected float mExtraTopOffset = 0f;
    protected float mExtraRightOffset = 0f;
    protected float mExtraBottomOffset = 0f;

    protected OnChartValueSelectedListener mSelectionListener;
    protected OnChartGestureListener mGestureListener;

    /** jobs added before the chart had a size; posted once it has one */
    private final List<Runnable> mJobs = new ArrayList<Runnable>();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        Utils.init(context);
        mViewPortHandler = new ViewPortHandler();
        mLegend = new Legend();
    }

    /** Computes the content offsets and passes them to the view port handler. */
    protected abstract void calculateOffsets();

    /** Recomputes what depends on the data (ranges, offsets) after it changed. */
    public abstract void notifyDataSetChanged();

    /**
     * Null is stored here and the chart recalculated, unlike the library, which logs an error and
     * keeps its data.
     */
    public void setData(T data) {
        mData = data;
        if (data != null)
            data.notifyDataChanged();
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Drops the data; the chart then draws nothing. */
    public void clear() {
        mData = null;
        invalidate();
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /** the x value (label) at index, "" when there is none */
    public String getXValue(int index) {
        // Unlike this stub, the library returns null here when there is no data or the index is
        // past the last x value.
        if (mData == null || index < 0 || index >= mData.getXValCount())
            return "";
        return mData.getXVals().get(index);
    }

    /**
     * Tells the value-selected listener about h: the entry at h's x index in h's data set, or
     * nothing selected when h is null or no entry sits at that index.
     */
    public void highlightTouch(Highlight h) {
        // Only the listener hears of the highlight; unlike the library, this stub keeps nothing
        // and draws no highlight mark.
        Entry e = null;
        if (h != null && mData != null) {
            e = mData.getEntryForHighlight(h);
            if (e != null && e.getXIndex() != h.getXIndex())
                e = null;
        }
        if (mSelectionListener != null) {
            if (e == null)
                mSelectionListener.onNothingSelected();
            else
                mSelectionListener.onValueSelected(e, h.getDataSetIndex(), h);
        }
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** kept; this stand-in draws no description */
    public void setDescription(String desc) {
        mDescription = desc != null ? desc : "";
    }

    /** kept; this stand-in draws nothing without data */
    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    /** kept; this stand-in draws no marker views */
    public void setDrawMarkerViews(boolean enabled) {
        mDrawMarkerViews = enabled;
    }

    /** kept; value labels are not drawn, so no formatter is ever calculated */
    public void setCalculateFormatterEnabled(boolean enabled) {
        mCalculateFormatterEnabled = enabled;
    }

    /** @param offset in dp */
    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = Utils.convertDpToPixel(offset);
    }

    /** @param offset in dp */
    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = Utils.convertDpToPixel(offset);
    }

    /** @param offset in dp */
    public void setExtraRightOffset(float offset) {
        mExtraRightOffset = Utils.convertDpToPixel(offset);
    }

    /** @param offset in dp */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = Utils.convertDpToPixel(offset);
    }

    /** false: touch events are ignored */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** true: a tap highlights the value nearest to it */
    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    /** true: a long press highlights the value nearest to it, as a tap does */
    public void setHighlightPerLongPressEnabled(boolean enabled) {
        mHighlightPerLongPressEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    /** Keeps a job that needs the chart's size; it is posted once the chart has one. */
    public void addJob(Runnable job) {
        mJobs.add(job);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            mViewPortHandler.setChartDimens(w, h);
            // The library calls notifyDataSetChanged here; this stub only recomputes the offsets.
            calculateOffsets();
            for (Runnable job : mJobs)
                post(job);
            mJobs.clear();
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
