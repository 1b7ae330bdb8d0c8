/*
 * Scrolls a bar or line chart so that a given x index moves into view horizontally. It runs as a
 * job that is either queued on the chart or posted to the chart's view.
 */
package com.github.mikephil.charting.custom;

import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.jobs.MoveViewJob;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * 只改变x左右位置的viewjob
 */
public class MoveViewJobX extends MoveViewJob {
	public MoveViewJobX(ViewPortHandler viewPortHandler, float xIndex, float yValue,
				   Transformer trans, View v) {
		super(viewPortHandler, xIndex, yValue, trans, v);
	}

	@Override
	public void run() {
		float[] pts = new float[] { xIndex, yValue };

		mTrans.pointValuesToPixel(pts);
		// The pixel y is replaced by the content top, so yValue has no influence on the move and
		// only the converted x pixel comes from the data.
		pts[1] = mViewPortHandler.contentTop();

		mViewPortHandler.centerViewPort(pts, view);
	}

	public static void moveViewToX(BarLineChartBase chart, float xIndex) {
		ViewPortHandler viewPortHandler = chart.getViewPortHandler();

		Runnable job = new MoveViewJobX(viewPortHandler, xIndex, 0f,
				chart.getTransformer(YAxis.AxisDependency.LEFT), chart);

		// Before the chart has dimensions, addJob holds the job. After that, post runs it through
		// the view's message queue.
		if (!viewPortHandler.hasChartDimens()) {
			chart.addJob(job);
		} else {
			chart.post(job);
		}
	}
}
