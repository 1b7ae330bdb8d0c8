// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.utils.Transformer,
// written from the project's calls (ChartFragment, custom/MoveViewJobX, custom/PairRelationRenderer).
//
// Value (x index, y value) to pixel: the axis ranges map the value onto the content at scale 1
// (x range left to right, y range bottom to top), then the ViewPortHandler's touch matrix scales and
// moves it, then the content's left/top offset is added. pixelsToValue is the exact inverse.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;

public class Transformer {

    protected ViewPortHandler mViewPortHandler;

    private float mXChartMin = 0f;
    private float mDeltaX = 1f;
    private float mYChartMin = 0f;
    private float mDeltaY = 1f;

    private final float[] mTouch = new float[9];

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges shown across the content at scale 1. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXChartMin = xChartMin;
        // A range of 0 or less is taken as 1 here; the library divides by the range as given.
        mDeltaX = deltaX > 0f ? deltaX : 1f;
        mYChartMin = yChartMin;
        mDeltaY = deltaY > 0f ? deltaY : 1f;
    }

    /** Converts pairs of (x index, y value) to pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        float w = mViewPortHandler.contentWidth();
        float h = mViewPortHandler.contentHeight();
        float left = mViewPortHandler.contentLeft();
        float top = mViewPortHandler.contentTop();
        mViewPortHandler.getMatrixTouch().getValues(mTouch);

        for (int i = 0; i + 1 < pts.length; i += 2) {
            float px = (pts[i] - mXChartMin) / mDeltaX * w;
            float py = (1f - (pts[i + 1] - mYChartMin) / mDeltaY) * h;
            pts[i] = mTouch[Matrix.MSCALE_X] * px + mTouch[Matrix.MSKEW_X] * py + mTouch[Matrix.MTRANS_X] + left;
            pts[i + 1] = mTouch[Matrix.MSKEW_Y] * px + mTouch[Matrix.MSCALE_Y] * py + mTouch[Matrix.MTRANS_Y] + top;
        }
    }

    /** Converts pairs of pixels to (x index, y value), in place. Left unchanged without a content area. */
    public void pixelsToValue(float[] pixels) {
        float w = mViewPortHandler.contentWidth();
        float h = mViewPortHandler.contentHeight();
        mViewPortHandler.getMatrixTouch().getValues(mTouch);
        float a = mTouch[Matrix.MSCALE_X], b = mTouch[Matrix.MSKEW_X];
        float c = mTouch[Matrix.MSKEW_Y], d = mTouch[Matrix.MSCALE_Y];
        float det = a * d - b * c;
        if (w <= 0f || h <= 0f || det == 0f)
            return;

        float left = mViewPortHandler.contentLeft();
        float top = mViewPortHandler.contentTop();
        for (int i = 0; i + 1 < pixels.length; i += 2) {
            float qx = pixels[i] - left - mTouch[Matrix.MTRANS_X];
            float qy = pixels[i + 1] - top - mTouch[Matrix.MTRANS_Y];
            float px = (d * qx - b * qy) / det;
            float py = (a * qy - c * qx) / det;
            pixels[i] = px / w * mDeltaX + mXChartMin;
            pixels[i + 1] = (1f - py / h) * mDeltaY + mYChartMin;
        }
    }
}
