// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.charts.LineChart,
// written from the project's calls (ChartFragment, custom/PairRelationRenderer), including the
// pair relation members of the library variant the project was written for.
//
// Draws each data set as a polyline in its colour with circles where enabled, the project's
// PairRelationRenderer between the first two sets when pair relation is on, and sets each set's
// statistic TextView to the mean of its entries on screen.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.mikephil.charting.custom.PairRelationRenderer;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.LineDataProvider;
import com.github.mikephil.charting.utils.Transformer;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> implements LineDataProvider {

    private boolean mPairRelationEnabled = false;
    private final PairRelationRenderer mPairRelationRenderer;
    private final Paint mLinePaint;
    private final Paint mCirclePaint;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPairRelationRenderer = new PairRelationRenderer(mViewPortHandler);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    /** true: dashed connectors between the points of the first two data sets are drawn */
    public void setPairRelationEnabled(boolean enabled) {
        mPairRelationEnabled = enabled;
    }

    public PairRelationRenderer getPairRelationRenderer() {
        return mPairRelationRenderer;
    }

    @Override
    protected void drawData(Canvas c) {
        LineData data = mData;
        int low = getLowestVisibleXIndex();
        int high = getHighestVisibleXIndex();

        if (mPairRelationEnabled && data.getDataSetCount() >= 2) {
            mPairRelationRenderer.setDataSets(data.getDataSetByIndex(0), data.getDataSetByIndex(1));
            mPairRelationRenderer.renderPairRelation(this, c);
        }

        for (int i = 0; i < data.getDataSetCount(); i++)
            drawDataSet(c, data.getDataSetByIndex(i), low, high);

        for (int i = 0; i < data.getDataSetCount(); i++)
            updateStatistic(data.getDataSetByIndex(i), low, high);
    }

    /** the points from one before the visible range to one after it */
    private void drawDataSet(Canvas c, LineDataSet set, int low, int high) {
        List<Entry> entries = set.getYVals();
        float[] pts = new float[entries.size() * 2];
        int n = 0;
        for (Entry e : entries) {
            if (e.getXIndex() < low - 1 || e.getXIndex() > high + 1)
                continue;
            pts[n++] = e.getXIndex();
            pts[n++] = drawnValue(set, e.getVal());
        }
        if (n == 0)
            return;
        Transformer trans = getTransformer(set.getAxisDependency());
        trans.pointValuesToPixel(pts);

        // Unlike the library's renderer, this stub draws only straight solid polylines and
        // circles: no cubic curves, fills, dashes, value labels or highlight lines.
        if (n >= 4) {
            Path path = new Path();
            path.moveTo(pts[0], pts[1]);
            for (int j = 2; j < n; j += 2)
                path.lineTo(pts[j], pts[j + 1]);
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(set.getLineWidth());
            c.drawPath(path, mLinePaint);
        }

        if (set.isDrawCirclesEnabled()) {
            float radius = set.getCircleRadius();
            for (int j = 0; j < n; j += 2) {
                mCirclePaint.setColor(set.getCircleColor());
                c.drawCircle(pts[j], pts[j + 1], radius, mCirclePaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mCirclePaint.setColor(set.getCircleHoleColor());
                    c.drawCircle(pts[j], pts[j + 1], radius / 2f, mCirclePaint);
                }
            }
        }
    }

    /**
     * With outlier scaling, a value beyond median ± half range is drawn an eighth of the half range
     * beyond that bound (the band the axis range leaves for outliers).
     */
    private static float drawnValue(LineDataSet set, float val) {
        if (!set.isOutlierScaling())
            return val;
        float half = set.getHalfOfYRange();
        float upper = set.getYMedian() + half;
        float lower = set.getYMedian() - half;
        if (val > upper)
            return upper + half * 0.125f;
        if (val < lower)
            return lower - half * 0.125f;
        return val;
    }

    /** tv = format of (mean of the entries with x index low..high) × the value multiplier */
    private static void updateStatistic(LineDataSet set, int low, int high) {
        TextView tv = set.getStatiTextView();
        String format = set.getStatiFormat();
        if (tv == null || format == null)
            return;
        float sum = 0f;
        int count = 0;
        for (Entry e : set.getYVals()) {
            if (e.getXIndex() >= low && e.getXIndex() <= high) {
                sum += e.getVal();
                count++;
            }
        }
        if (count == 0)
            return;
        String text = String.format(format, sum / count * set.getMultiplierOfValueY());
        if (!text.contentEquals(tv.getText()))
            tv.setText(text);
    }
}
