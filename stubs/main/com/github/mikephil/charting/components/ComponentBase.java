// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.components.ComponentBase,
// written from the project's calls: enabled flag, typeface, text size and colour, x offset.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected float mXOffset = Utils.convertDpToPixel(5f);
    protected float mYOffset = Utils.convertDpToPixel(5f);
    protected Typeface mTypeface = null;
    protected float mTextSize = Utils.convertDpToPixel(10f);
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** @param xOffset in dp */
    public void setXOffset(float xOffset) {
        mXOffset = Utils.convertDpToPixel(xOffset);
    }

    /** in pixels */
    public float getXOffset() {
        return mXOffset;
    }

    /** in pixels */
    public float getYOffset() {
        return mYOffset;
    }

    public void setTypeface(Typeface tf) {
        mTypeface = tf;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    /** @param size in dp */
    public void setTextSize(float size) {
        // Any size is taken here, unlike the library, which clamps it to 6 to 24 dp.
        mTextSize = Utils.convertDpToPixel(size);
    }

    /** in pixels */
    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
