// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.utils.ViewPortHandler,
// written from the project's calls (ChartFragment, custom/MoveViewJobX, custom/PairRelationRenderer,
// custom/CustomXAxisValueFormatter).
//
// It holds the chart's size, the content rectangle inside the offsets and the live touch matrix.
// The touch matrix works in content coordinates (origin at the content's left/top corner): a value
// point is first mapped onto the content at scale 1 (see Transformer), then through this matrix.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

public class ViewPortHandler {

    protected final Matrix mMatrixTouch = new Matrix();

    protected RectF mContentRect = new RectF();

    protected float mChartWidth = 0f;
    protected float mChartHeight = 0f;

    private float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;

    /** bounds of the X scale; they may be below 1, and given in either order */
    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;

    private final float[] mValues = new float[9];

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
        updateContentRect();
    }

    public boolean hasChartDimens() {
        return mChartWidth > 0 && mChartHeight > 0;
    }

    /** Sets the offsets of the content rectangle from the chart's edges, in pixels. */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mOffsetLeft = offsetLeft;
        mOffsetTop = offsetTop;
        mOffsetRight = offsetRight;
        mOffsetBottom = offsetBottom;
        updateContentRect();
    }

    private void updateContentRect() {
        if (!hasChartDimens()) {
            mContentRect.set(0f, 0f, 0f, 0f);
            return;
        }
        float left = Math.min(mOffsetLeft, mChartWidth);
        float top = Math.min(mOffsetTop, mChartHeight);
        mContentRect.set(left, top,
                Math.max(left, mChartWidth - mOffsetRight), Math.max(top, mChartHeight - mOffsetBottom));
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    /** centre of the content rectangle, in pixels */
    public PointF getContentCenter() {
        return new PointF(mContentRect.centerX(), mContentRect.centerY());
    }

    public boolean isInBoundsY(float y) {
        return y >= mContentRect.top && y <= mContentRect.bottom;
    }

    /** the live touch matrix (scale and translation of the content) */
    public Matrix getMatrixTouch() {
        return mMatrixTouch;
    }

    public float getScaleX() {
        mMatrixTouch.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Takes newMatrix as the touch matrix, keeps its scale and translation within bounds, writes
     * the result back into newMatrix and, if asked, redraws the chart.
     */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        // The caller may pass the live matrix itself (ChartFragment's syncCharts does); a matrix
        // set from itself is left as it is (Robolectric's legacy Matrix would reset it).
        if (newMatrix != mMatrixTouch)
            mMatrixTouch.set(newMatrix);
        limitTransAndScale(mMatrixTouch);
        if (newMatrix != mMatrixTouch)
            newMatrix.set(mMatrixTouch);
        // The library's refresh invalidates with no null check, so a null chart would throw there.
        if (invalidate && chart != null)
            chart.invalidate();
        return newMatrix;
    }

    /** Moves the content so that the pixel point pts lands on the content's left/top corner. */
    public void centerViewPort(float[] pts, View view) {
        Matrix save = new Matrix(mMatrixTouch);
        save.postTranslate(mContentRect.left - pts[0], mContentRect.top - pts[1]);
        refresh(save, view, true);
    }

    /** Sets the X scale bounds and brings the current scale within them. */
    public void setMinMaxScaleX(float minScaleX, float maxScaleX) {
        // No clamping here; the library raises a minimum below 1 to 1 and takes a maximum of 0 as
        // unbounded.
        mMinScaleX = minScaleX;
        mMaxScaleX = maxScaleX;
        limitTransAndScale(mMatrixTouch);
    }

    private void limitTransAndScale(Matrix matrix) {
        matrix.getValues(mValues);

        // The bounds are taken as a range whichever order they come in.
        float lower = Math.min(mMinScaleX, mMaxScaleX);
        float upper = Math.max(mMinScaleX, mMaxScaleX);
        float scaleX = Math.max(lower, Math.min(upper, mValues[Matrix.MSCALE_X]));
        // A scale of 0 (e.g. bounds computed from 0 records) or NaN would collapse the content.
        if (scaleX > 0f && !Float.isInfinite(scaleX))
            mValues[Matrix.MSCALE_X] = scaleX;
        if (!(mValues[Matrix.MSCALE_Y] >= 1f))
            mValues[Matrix.MSCALE_Y] = 1f;

        mValues[Matrix.MTRANS_X] = limitTrans(mValues[Matrix.MTRANS_X], mValues[Matrix.MSCALE_X], contentWidth());
        mValues[Matrix.MTRANS_Y] = limitTrans(mValues[Matrix.MTRANS_Y], mValues[Matrix.MSCALE_Y], contentHeight());

        matrix.setValues(mValues);
    }

    /**
     * The scaled content (size × scale) must cover the window: the translation lies between
     * -(size × scale - size) and 0. Content smaller than the window stays at the start.
     */
    private static float limitTrans(float trans, float scale, float size) {
        float min = -size * (scale - 1f);
        if (!(min < 0f) || Float.isNaN(trans))
            return 0f;
        return Math.max(min, Math.min(0f, trans));
    }
}
