// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.charts.BarLineChartBase,
// written from the project's calls (ChartFragment, custom/MoveViewJobX, custom/PairRelationRenderer),
// including the members of the library variant the project was written for (setOnlyZoomX,
// setMinMaxScaleX, zoomInX4, zoomOutX2, zoomOutX4, centerViewToXY).
//
// Axes, transformers, the X zoom and pan of the view port, touch handling and the plain drawing of
// limit lines and x labels; the data itself is drawn by the subclass (drawData).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected XAxis mXAxis;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;

    /** minimum offset around the content, in pixels */
    protected float mMinOffset;

    protected boolean mDoubleTapToZoomEnabled = true;
    protected boolean mPinchZoomEnabled = false;
    protected boolean mScaleXEnabled = true;
    protected boolean mScaleYEnabled = true;
    protected boolean mOnlyZoomX = false;
    protected boolean mDrawBorders = false;
    protected boolean mDrawGridBackground = true;
    protected boolean mAutoScaleMinMaxEnabled = false;
    protected boolean mHighlightPerDragEnabled = true;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private MotionEvent mCurrentEvent;
    private ChartGesture mLastGesture = ChartGesture.NONE;

    /** fling: X velocity in px/s, decaying until it is small or the content stops */
    private float mDecelerationVelocityX = 0f;
    private long mDecelerationLastTime = 0;
    private MotionEvent mDecelerationEvent;
    private static final float DECELERATION_FRICTION = 0.9f;
    private static final float DECELERATION_MIN_VELOCITY = 10f;

    private final Paint mLimitLinePaint;
    private final Paint mLabelPaint;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mXAxis = new XAxis();
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mMinOffset = Utils.convertDpToPixel(15f);

        mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLimitLinePaint.setStyle(Paint.Style.STROKE);
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TouchHandler handler = new TouchHandler();
        mGestureDetector = new GestureDetector(context, handler);
        mScaleGestureDetector = new ScaleGestureDetector(context, handler);
        mScaleGestureDetector.setQuickScaleEnabled(false);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** the transformer of that axis, its ranges brought up to date with the data and the axis */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        // This stub recomputes both matrices on every call. MPAndroidChart's getTransformer only
        // returns the stored transformer.
        prepareValuePxMatrix();
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    /** x: index 0 to the last x value across the content; y: the axis's fixed range or the data's */
    private void prepareValuePxMatrix() {
        float deltaX = mData != null ? mData.getXValCount() - 1 : 1f;
        prepareTransformer(mLeftAxisTransformer, mAxisLeft, deltaX);
        prepareTransformer(mRightAxisTransformer, mAxisRight, deltaX);
    }

    private void prepareTransformer(Transformer trans, YAxis axis, float deltaX) {
        float dataMin = mData != null ? mData.getYMin() : 0f;
        float dataMax = mData != null ? mData.getYMax() : 1f;
        float min = axis.getAxisMinValue();
        float max = axis.getAxisMaxValue();
        if (Float.isNaN(min))
            min = axis.isStartAtZeroEnabled() && dataMin > 0f ? 0f : dataMin;
        if (Float.isNaN(max))
            max = axis.isStartAtZeroEnabled() && dataMax < 0f ? 0f : dataMax;
        // No spaceTop or spaceBottom margin is added here. When the axis has no fixed value,
        // MPAndroidChart widens the computed y range by those percentages.
        trans.prepareMatrixValuePx(0f, deltaX, max - min, min);
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData != null)
            mData.notifyDataChanged();
        calculateOffsets();
        prepareValuePxMatrix();
    }

    @Override
    protected void calculateOffsets() {
        float left = mMinOffset + mExtraLeftOffset;
        float top = mMinOffset + mExtraTopOffset;
        float right = mMinOffset + mExtraRightOffset;
        float bottom = mMinOffset + mExtraBottomOffset;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float labelSpace = labelHeight(mXAxis.getTextSize()) + mXAxis.getYOffset();
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM)
                bottom += labelSpace;
            else
                top += labelSpace;
        }
        // Only the x labels widen the offsets in this stub. MPAndroidChart also makes room for the
        // y axis labels and the legend.
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        mViewPortHandler.refresh(new Matrix(mViewPortHandler.getMatrixTouch()), this, false);
    }

    private float labelHeight(float textSize) {
        mLabelPaint.setTextSize(textSize);
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /** the X scale of the view port (not the View's own scale) */
    @Override
    public float getScaleX() {
        if (mViewPortHandler == null)
            return super.getScaleX();
        return mViewPortHandler.getScaleX();
    }

    public void setMinMaxScaleX(float minScaleX, float maxScaleX) {
        mViewPortHandler.setMinMaxScaleX(minScaleX, maxScaleX);
        invalidate();
    }

    /** X scale × 4 about the content's centre, within the min/max scale; invalidate: redraw */
    public void zoomInX4(boolean invalidate) {
        zoomX(4f, mViewPortHandler.contentWidth() / 2f, invalidate);
    }

    /** X scale × 1/2 about the content's centre, within the min/max scale; invalidate: redraw */
    public void zoomOutX2(boolean invalidate) {
        zoomX(0.5f, mViewPortHandler.contentWidth() / 2f, invalidate);
    }

    /** X scale × 1/4 about the content's centre, within the min/max scale; invalidate: redraw */
    public void zoomOutX4(boolean invalidate) {
        zoomX(0.25f, mViewPortHandler.contentWidth() / 2f, invalidate);
    }

    /** scales X by factor about focusX (content coordinates) */
    private void zoomX(float factor, float focusX, boolean invalidate) {
        Matrix m = new Matrix(mViewPortHandler.getMatrixTouch());
        float[] v = new float[9];
        m.getValues(v);
        v[Matrix.MSCALE_X] *= factor;
        v[Matrix.MTRANS_X] = focusX - (focusX - v[Matrix.MTRANS_X]) * factor;
        m.setValues(v);
        mViewPortHandler.refresh(m, this, invalidate);
    }

    /** Moves the view port so that the value point (xVal, yVal) sits at the content's centre. */
    public void centerViewToXY(final float xVal, final float yVal, final YAxis.AxisDependency axis) {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                float[] pts = new float[]{xVal, yVal};
                getTransformer(axis).pointValuesToPixel(pts);
                PointF center = mViewPortHandler.getContentCenter();
                Matrix m = new Matrix(mViewPortHandler.getMatrixTouch());
                m.postTranslate(center.x - pts[0], center.y - pts[1]);
                mViewPortHandler.refresh(m, BarLineChartBase.this, true);
            }
        };
        if (mViewPortHandler.hasChartDimens())
            job.run();
        else
            addJob(job);
    }

    /** the highlight of the x index nearest to pixel x (clamped to the x values) in data set 0 */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getDataSetCount() == 0 || mData.getXValCount() == 0)
            return null;
        float[] pts = new float[]{x, y};
        getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(pts);
        // MPAndroidChart picks the data set whose value at that index lies nearest the touched y.
        // This stub never does.
        return new Highlight(clampXIndex(Math.round(pts[0])), 0);
    }

    /** the first x index whose position lies within the content */
    public int getLowestVisibleXIndex() {
        float[] pts = new float[]{mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom()};
        getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(pts);
        return clampXIndex((int) Math.ceil(pts[0] - 0.001f));
    }

    /** the last x index whose position lies within the content */
    public int getHighestVisibleXIndex() {
        float[] pts = new float[]{mViewPortHandler.contentRight(), mViewPortHandler.contentBottom()};
        getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(pts);
        return clampXIndex((int) Math.floor(pts[0] + 0.001f));
    }

    private int clampXIndex(int index) {
        int last = mData != null ? mData.getXValCount() - 1 : 0;
        return Math.max(0, Math.min(last, index));
    }

    /** kept; double taps never zoom in this stand-in */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    /** kept; a pinch zooms X only in this stand-in */
    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    /** kept; a pinch zooms X only in this stand-in */
    public void setOnlyZoomX(boolean enabled) {
        mOnlyZoomX = enabled;
    }

    /** false: a pinch does not zoom */
    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    /** kept; a pinch zooms X only in this stand-in */
    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** kept; this stand-in draws no borders */
    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** kept; this stand-in draws no grid background */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** kept; the y range comes from the axis or the whole data */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    /** kept; a drag never highlights in this stand-in */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** @param minOffset in dp */
    public void setMinOffset(float minOffset) {
        mMinOffset = Utils.convertDpToPixel(minOffset);
    }

    // ---------------------------------------------------------------- touch

    /**
     * One finger drags X, two fingers pinch X, a fling keeps the content moving until it slows
     * down or a finger comes down again, a tap (and a long press where enabled) highlights. Only
     * while touch is enabled and there is data.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            stopDeceleration();
        if (!mTouchEnabled || mData == null)
            return false;

        mCurrentEvent = event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartGesture.NONE;
            if (mGestureListener != null)
                mGestureListener.onChartGestureStart(event, mLastGesture);
        }
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mGestureListener != null)
            mGestureListener.onChartGestureEnd(event, mLastGesture);
        mCurrentEvent = null;
        return true;
    }

    /** moves the content by dX pixels; true when it moved */
    private boolean translateX(float dX, MotionEvent me) {
        Matrix m = new Matrix(mViewPortHandler.getMatrixTouch());
        float[] v = new float[9];
        m.getValues(v);
        float before = v[Matrix.MTRANS_X];
        m.postTranslate(dX, 0f);
        mViewPortHandler.refresh(m, this, true);
        m.getValues(v);
        if (mGestureListener != null)
            mGestureListener.onChartTranslate(me, dX, 0f);
        return v[Matrix.MTRANS_X] != before;
    }

    private void startDeceleration(MotionEvent e, float velocityX) {
        stopDeceleration();
        if (Math.abs(velocityX) < DECELERATION_MIN_VELOCITY)
            return;
        mDecelerationEvent = MotionEvent.obtain(e);
        mDecelerationVelocityX = velocityX;
        mDecelerationLastTime = AnimationUtils.currentAnimationTimeMillis();
        postOnAnimation(mDecelerationStep);
    }

    private void stopDeceleration() {
        removeCallbacks(mDecelerationStep);
        mDecelerationVelocityX = 0f;
        if (mDecelerationEvent != null) {
            mDecelerationEvent.recycle();
            mDecelerationEvent = null;
        }
    }

    private final Runnable mDecelerationStep = new Runnable() {
        @Override
        public void run() {
            if (mData == null || mDecelerationEvent == null) {
                stopDeceleration();
                return;
            }
            long now = AnimationUtils.currentAnimationTimeMillis();
            long elapsed = now - mDecelerationLastTime;
            float dX = mDecelerationVelocityX * elapsed / 1000f;
            mDecelerationLastTime = now;
            // the friction applies per 16 ms, at least once a step
            mDecelerationVelocityX *= (float) Math.pow(DECELERATION_FRICTION, Math.max(1f, elapsed / 16f));

            boolean moved = dX == 0f || translateX(dX, mDecelerationEvent);
            if (moved && Math.abs(mDecelerationVelocityX) >= DECELERATION_MIN_VELOCITY)
                postOnAnimation(this);
            else
                stopDeceleration();
        }
    };

    private class TouchHandler extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e2.getPointerCount() > 1 || mScaleGestureDetector.isInProgress())
                return false;
            mLastGesture = ChartGesture.DRAG;
            translateX(-distanceX, e2);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLastGesture = ChartGesture.FLING;
            if (mGestureListener != null)
                mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
            if (e2.getPointerCount() == 1)
                startDeceleration(e2, velocityX);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mLastGesture = ChartGesture.SINGLE_TAP;
            if (mGestureListener != null)
                mGestureListener.onChartSingleTapped(e);
            if (mHighlightPerTapEnabled)
                highlightTouch(getHighlightByTouchPoint(e.getX(), e.getY()));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mLastGesture = ChartGesture.LONG_PRESS;
            if (mGestureListener != null)
                mGestureListener.onChartLongPressed(e);
            if (mHighlightPerLongPressEnabled)
                highlightTouch(getHighlightByTouchPoint(e.getX(), e.getY()));
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mLastGesture = ChartGesture.DOUBLE_TAP;
            if (mGestureListener != null)
                mGestureListener.onChartDoubleTapped(e);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mScaleXEnabled;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            mLastGesture = ChartGesture.X_ZOOM;
            zoomX(factor, detector.getFocusX() - mViewPortHandler.contentLeft(), true);
            if (mGestureListener != null)
                mGestureListener.onChartScale(mCurrentEvent, factor, 1f);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    // ---------------------------------------------------------------- drawing

    /** draws the data sets inside the content (the canvas is clipped to it) */
    protected abstract void drawData(Canvas c);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null)
            return;
        prepareValuePxMatrix();

        // This stub draws no y axis labels, axis lines, grid lines, legend or description.
        // MPAndroidChart draws all of these in onDraw.
        if (mAxisLeft.isDrawLimitLinesBehindDataEnabled())
            drawLimitLines(canvas, mAxisLeft);
        if (mAxisRight.isDrawLimitLinesBehindDataEnabled())
            drawLimitLines(canvas, mAxisRight);

        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        drawData(canvas);
        canvas.restoreToCount(save);

        if (!mAxisLeft.isDrawLimitLinesBehindDataEnabled())
            drawLimitLines(canvas, mAxisLeft);
        if (!mAxisRight.isDrawLimitLinesBehindDataEnabled())
            drawLimitLines(canvas, mAxisRight);

        drawXLabels(canvas);
    }

    /** each limit line across the content, its label in the left margin above or below it */
    private void drawLimitLines(Canvas c, YAxis axis) {
        if (!axis.isEnabled() || axis.getLimitLines().isEmpty())
            return;
        Transformer trans = getTransformer(axis.getAxisDependency());
        float gap = Utils.convertDpToPixel(2f);
        float[] pts = new float[2];
        Path path = new Path();
        for (LimitLine l : axis.getLimitLines()) {
            if (!l.isEnabled())
                continue;
            pts[0] = 0f;
            pts[1] = l.getLimit();
            trans.pointValuesToPixel(pts);
            float y = pts[1];
            if (y < mViewPortHandler.contentTop() || y > mViewPortHandler.contentBottom())
                continue;

            mLimitLinePaint.setColor(l.getLineColor());
            mLimitLinePaint.setStrokeWidth(l.getLineWidth());
            mLimitLinePaint.setPathEffect(l.getDashPathEffect());
            path.reset();
            path.moveTo(mViewPortHandler.contentLeft(), y);
            path.lineTo(mViewPortHandler.contentRight(), y);
            c.drawPath(path, mLimitLinePaint);

            String label = l.getLabel();
            if (label != null && label.length() > 0) {
                mLabelPaint.setTypeface(l.getTypeface());
                mLabelPaint.setTextSize(l.getTextSize());
                mLabelPaint.setColor(l.getTextColor());
                mLabelPaint.setTextAlign(Paint.Align.LEFT);
                float baseline;
                if (l.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BELOW_AXIS)
                    baseline = y + l.getLineWidth() / 2f + gap - mLabelPaint.getFontMetrics().ascent;
                else
                    baseline = y - l.getLineWidth() / 2f - gap;
                c.drawText(label, l.getXOffset(), baseline, mLabelPaint);
            }
        }
    }

    /**
     * The labels of the visible x indices (every labelsToSkip + 1), each through the axis's value
     * formatter, centred on its x position; a label that would overlap the one before is left out.
     */
    private void drawXLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled() || mData.getXValCount() == 0)
            return;
        mLabelPaint.setTypeface(mXAxis.getTypeface());
        mLabelPaint.setTextSize(mXAxis.getTextSize());
        mLabelPaint.setColor(mXAxis.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        float baseline = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mViewPortHandler.contentBottom() + mXAxis.getYOffset() - fm.ascent
                : mViewPortHandler.contentTop() - mXAxis.getYOffset() - fm.descent;

        XAxisValueFormatter formatter = mXAxis.getValueFormatter();
        Transformer trans = getTransformer(YAxis.AxisDependency.LEFT);
        int step = mXAxis.getLabelsToSkip() + 1;
        float lastRight = -Float.MAX_VALUE;
        float[] pts = new float[2];
        int high = getHighestVisibleXIndex();
        for (int i = getLowestVisibleXIndex(); i <= high; i++) {
            if (i % step != 0)
                continue;
            String xVal = mData.getXVals().get(i);
            String label = formatter != null ? formatter.getXValue(xVal, i, mViewPortHandler) : xVal;
            if (label == null || label.length() == 0)
                continue;
            pts[0] = i;
            pts[1] = 0f;
            trans.pointValuesToPixel(pts);
            float half = mLabelPaint.measureText(label) / 2f;
            if (pts[0] - half < lastRight)
                continue;
            c.drawText(label, pts[0], baseline, mLabelPaint);
            lastRight = pts[0] + half + Utils.convertDpToPixel(4f);
        }
    }
}
