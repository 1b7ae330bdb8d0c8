/*
 * Draws dashed connecting segments between the points of two line datasets that share an x index,
 * across the chart's visible x range. Callers first hand over the two datasets with setDataSets,
 * then call renderPairRelation with the chart and a canvas. The dash effect is put on one Paint
 * for the duration of that call. Values are mapped to pixels through the transformer of the
 * chart's first data set. Without outlier scaling, pixel y values are clamped to the content area.
 * With it, values outside the first dataset's median plus or minus half its range are pinned just
 * beyond that band, and pairs still off screen are logged instead of drawn.
 */
package com.github.mikephil.charting.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.Renderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * 用于绘制左右图点对应连线的Renderer
 */
public class PairRelationRenderer extends Renderer{
    /** the path effect that makes dashed lines possible */
    private DashPathEffect mDashPathEffect = null;

    // 用于绘制虚线
    protected Paint mPairRelationPaint = null;
    /**
     * Points with equal x index in these two sets are joined. Nothing is drawn unless both are
     * non-null LineDataSet instances.
     */
    protected DataSet<? extends Entry> mDataSet1 = null;
    protected DataSet<? extends Entry> mDataSet2 = null;

    public PairRelationRenderer(ViewPortHandler viewPortHandler) {
        super(viewPortHandler);
        mPairRelationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPairRelationPaint.setStyle(Paint.Style.STROKE);
        mPairRelationPaint.setStrokeWidth(2.0f);
        mPairRelationPaint.setColor(Color.RED);
        // The dash and the gap are each 20 dp, converted to pixels.
        float dp = Utils.convertDpToPixel(20);
        enableDashedLine(dp, dp, 0f);
    }

    public void setDataSets(DataSet<? extends Entry> dataSet1, DataSet<? extends Entry> dataSet2){
        mDataSet1 = dataSet1;
        mDataSet2 = dataSet2;
    }

    /**
     * enables the line to be drawn in dashed mode, e.g. like this "- - - - - -".
     *
     * @param lineLength the length of the line pieces
     * @param spaceLength the length of space in between the pieces
     * @param phase offset into the dash pattern (normally, use 0)
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        // The array gives the on-length and then the off-length; phase shifts where the pattern
        // starts.
        mDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /**
     * disables the line to be drawn in dashed mode
     */
    public void disableDashedLine() {
        mDashPathEffect = null;
    }

    /**
     * returns true if the dashed-line effect is enabled, false if not.
     */
    public boolean isDashedLineEnabled() {
        return mDashPathEffect != null;
    }

    /**
     * returns the DashPathEffect that is used for creating the dashed line effect.
     */
    public DashPathEffect getDashPathEffect() {
        return mDashPathEffect;
    }

    public Paint getPairRelationPaint(){
        return mPairRelationPaint;
    }

    public void setColor(int color){
        mPairRelationPaint.setColor(color);
    }

    /**
     * 渲染连线，连线为dataset1和dataset2对应点之间的连线
     */
    public void renderPairRelation(LineChart linechart, Canvas c) {
        // This early return happens before the dash effect is applied, so the paint is left as it
        // was.
        if (linechart.getLineData() == null)
            return;
        if(isDashedLineEnabled()){
            // The effect is added to the shared paint only for this call and removed again at the
            // end, so between renders the paint from getPairRelationPaint carries no path effect.
            mPairRelationPaint.setPathEffect(getDashPathEffect());
        }
        if( mDataSet1 != null && mDataSet2 != null
                && mDataSet1 instanceof LineDataSet
                && mDataSet2 instanceof LineDataSet) {
            // Only indices present in both sets are counted. When there are none, the effect set
            // just above is cleared before returning.
            int entryCount = Math.min(mDataSet1.getEntryCount(), mDataSet2.getEntryCount());
            if(entryCount < 1){
                mPairRelationPaint.setPathEffect(null);
                return;
            }

            // The outlier flag, the median and the half range all come from the first dataset. The
            // transformer, however, comes from the chart's data set at index 0.
            boolean isOutlierScaling = mDataSet1.isOutlierScaling();

            //the first line represents the same Axis, choose the first dataset's axis
            //for drawing
            Transformer trans = linechart.getTransformer(linechart.getLineData()
                                    .getDataSetByIndex(0).getAxisDependency());

            //init the middle point
            float fYMedian = mDataSet1.getYMedian();
            if(Float.isNaN(fYMedian)){
                Log.e("LOG_TAG", "fYMedian== Float.NaN");
            }
            //init the range of y-axis
            float fYOffsetReserved4Outlier = mDataSet1.getHalfOfYRange() * 0.25f;
            float fCustomizedYMaxBound = fYMedian + mDataSet1.getHalfOfYRange();
            float fCustomizedYMinBound = fYMedian - mDataSet1.getHalfOfYRange();
            //add the offset for drawing out value easily
            float fCustYUpper = fCustomizedYMaxBound + fYOffsetReserved4Outlier / 2;
            float fCustYLower = fCustomizedYMinBound - fYOffsetReserved4Outlier / 2;

            // The x of 0 is only a placeholder; only the converted y of each padded limit is used.
            float[] ptsU = new float[]{0, fCustYUpper};
            float[] ptsL = new float[]{0, fCustYLower};
            trans.pointValuesToPixel(ptsU);
            trans.pointValuesToPixel(ptsL);
            float fTransYUpper = ptsU[1];
            float fTransYLower = ptsL[1];

            // Screen y grows downward, so top is the smaller pixel value and bot the larger.
            float top  = mViewPortHandler.contentTop();
            float bot  = mViewPortHandler.contentBottom();

            final Path linePath = new Path();

            if(!isOutlierScaling){
                // Both ends of the visible index range are included.
                for ( int index = linechart.getLowestVisibleXIndex(); index <= linechart.getHighestVisibleXIndex(); index++ ) {
                    float[] a = new float[] { index, mDataSet1.getYValForXIndex(index) };
                    float[] b = new float[] { index, mDataSet2.getYValForXIndex(index) };

                    trans.pointValuesToPixel(a);

                    // Points lying left or right of the content area are skipped before b is even
                    // converted.
                    if ( a[0] < mViewPortHandler.contentLeft() || a[0] > mViewPortHandler.contentRight()){
                        continue;
                    }
                    trans.pointValuesToPixel(b);

                    // Clamping both y pixels into the range top..bot makes a segment stop at the
                    // content edge instead of running past it.
                    if(a[1] < top) a[1] = top;
                    if(a[1] > bot) a[1] = bot;
                    if(b[1] < top) b[1] = top;
                    if(b[1] > bot) b[1] = bot;

                    linePath.reset();
                    //draw the dashes path
                    linePath.moveTo(a[0], a[1]);
                    linePath.lineTo(b[0], b[1]);
                    c.drawPath(linePath, mPairRelationPaint);
                }
            } else {
                //isOutlierScaling is true
                for ( int index = linechart.getLowestVisibleXIndex(); index <= linechart.getHighestVisibleXIndex(); index++ ) {
                    float Yvalue1 = mDataSet1.getYValForXIndex(index);
                    float[] a = new float[] { index, Yvalue1 };

                    trans.pointValuesToPixel(a);

                    if ( a[0] < mViewPortHandler.contentLeft() || a[0] > mViewPortHandler.contentRight()){
                        continue;
                    }

                    float Yvalue2 = mDataSet2.getYValForXIndex(index);
                    float[] b = new float[] {index, Yvalue2 };

                    trans.pointValuesToPixel(b);

                    //constrain a[1] and b[1] inside the range
                    if (Yvalue1 > fCustomizedYMaxBound) { //out of upper bound
                        // A value above the upper bound is drawn at the pixel for the padded upper
                        // limit, and one below the lower bound at the padded lower limit. Values
                        // inside the band keep their own pixel.
                        a[1] = fTransYUpper;
                    } else if (Yvalue1 < fCustomizedYMinBound) { //out of lower bound
                        a[1] = fTransYLower;
                    }

                    if (Yvalue2 > fCustomizedYMaxBound) {
                        b[1] = fTransYUpper;
                    } else if (Yvalue2 < fCustomizedYMinBound) {
                        b[1] = fTransYLower;
                    }

                    // If a y pixel is still outside the viewport after pinning, the pair is logged
                    // and not drawn. Point a is checked first, so when both are out only a is
                    // reported.
                    if(!mViewPortHandler.isInBoundsY(a[1])){
                        Log.e("LOG_TAG", "it's a error.  drawLinear().isInBoundsY(y1):false = " + a[1]);
                        Log.e("LOG_TAG", " drawLinear().Yvalue1=" + Yvalue1);
                        Log.e("LOG_TAG", " drawLinear().fTransYUpper=" + fTransYUpper);
                        Log.e("LOG_TAG", " drawLinear().fTransYLower=" + fTransYLower);
                        Log.e("LOG_TAG", " drawLinear().fCustomizedYMaxBound=" + fCustomizedYMaxBound);
                        Log.e("LOG_TAG", " drawLinear().fCustomizedYMinBound=" + fCustomizedYMinBound);
                    } else if(!mViewPortHandler.isInBoundsY(b[1])){
                        Log.e("LOG_TAG", "it's a error.  drawLinear().isInBoundsY(y2):false = " + b[1]);
                        Log.e("LOG_TAG", " drawLinear().Yvalue2=" + Yvalue2);
                        Log.e("LOG_TAG", " drawLinear().fTransYUpper=" + fTransYUpper);
                        Log.e("LOG_TAG", " drawLinear().fTransYLower=" + fTransYLower);
                        Log.e("LOG_TAG", " drawLinear().fCustomizedYMaxBound=" + fCustomizedYMaxBound);
                        Log.e("LOG_TAG", " drawLinear().fCustomizedYMinBound=" + fCustomizedYMinBound);
                    }else {
                        linePath.reset();
                        //draw the dashes
                        linePath.moveTo(a[0], a[1]);
                        linePath.lineTo(b[0], b[1]);
                        c.drawPath(linePath, mPairRelationPaint);
                    }
                }
            }
        }
        // This removes the effect set at the start, so later users of the paint draw solid lines
        // unless they set their own effect.
        if(isDashedLineEnabled()){
            mPairRelationPaint.setPathEffect(null);
        }
    }
}
