// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.renderer.Renderer,
// the base of custom/PairRelationRenderer, which reads mViewPortHandler.
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Renderer {

    protected ViewPortHandler mViewPortHandler;

    public Renderer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }
}
