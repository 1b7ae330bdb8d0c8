/*
 * Shows one user's stored blood-pressure readings as four line charts that share one x axis. The
 * main chart plots systolic and diastolic values, and below it sits either a pulse chart or a pair
 * of AVI and API charts. fillData reads the records through DataCenter into data sets that share
 * one list of x labels, and refreshData resets zoom, scroll and selection around that load. A
 * transparent overlay takes every touch and forwards a copy to all four charts, and syncCharts
 * copies the main chart's x scale and translation to the others. A selected index is posted to a
 * main-thread handler, which draws highlight circles and fills a marker panel; a 500 ms timer
 * hides the panel after 3 s idle, and view state survives recreation through SharedPreferences.
 */
package torvinor.apk.Charting;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.custom.CustomXAxisValueFormatter;
import com.github.mikephil.charting.custom.LotsMode;
import com.github.mikephil.charting.custom.MoveViewJobX;
import com.github.mikephil.charting.data.DataSet.ValuePosition;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.LineDataProvider;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import torvinor.apk.BP01System;
import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;
import torvinor.apk.Menu.Units;
import torvinor.apk.R;
import torvinor.apk.Utils.ParamSet;

/**
 * Hosts the charts inside a parent fragment, which is taken as the day/night listener when the
 * view is built. The user id, time code and DataCenter may be set before onCreateView, and
 * onCreateView applies them. The restore flag, selected index, scale and centers pass between
 * instances through the static preferences handle, not through the Bundle.
 */
@SuppressLint("NewApi")
public class ChartFragment extends Fragment {
    /**
     * Source of record counts, record cursors and date lookups. When setDataCenter was not called
     * before onCreateView, onCreateView builds one from the activity.
     */
    private DataCenter mDataCenter;
    /**
     * Zero-based user id; setUsrId maps ids 0..3 to the USER1..USER4 birthday keys and passes the
     * id to every DataCenter query.
     */
    private int mUsrId = 0;
    /**
     * Birthday text handed to ParamSet to get the AVI and API limit ranges; it stays empty when no
     * birthday is stored for the user.
     */
    private String mUsrBirthday = "";
    /**
     * Filter passed as intValue() to every DataCenter query; setTimeCode also picks the day/night
     * icon from it.
     */
    private Table_AVE1100.TimeCode mTimeCode = Table_AVE1100.TimeCode.ALL24HR;
    private Typeface mTypeface;
    private LineChart mSysDiaChart;
    private LineChart mPulseChart;
    private LineChart mApiChart;
    private LineChart mAviChart;
    /**
     * Marker panel that shows the selected reading's date, pressure and the pulse, AVI and API
     * values; showUILayout fills it and hideUILayout makes it INVISIBLE.
     */
    private RelativeLayout mrlMarkerView;
    /**
     * Shown by refreshData only when a load finds no records, because every chart's own no-data
     * text is set to empty.
     */
    private TextView mtvNodata;
    private TextView mtvBP;
    private TextView mtvDateTime;
    private TextView mtvPulse;
    private TextView mtvAVI;
    private TextView mtvAPI;
    /**
     * Field labels built from string resources with an empty argument. The pulse, AVI and API
     * labels also prefix the values that showUILayout writes into the marker.
     */
    private TextView mLabelSYS;
    private TextView mLabelDIA;
    private TextView mLabelPulse;
    private TextView mLabelAVI;
    private TextView mLabelAPI;
    /**
     * Statistic text views that the data sets write into through enableCalcStatiInScreen. fillData
     * resets each one to a single space before it loads records.
     */
    private TextView mTextSYS;
    private TextView mTextDIA;
    private TextView mTextPulse;
    private TextView mTextAVI;
    private TextView mTextAPI;

    /**
     * Legend and average icons for the lower area; setPulseChartShown shows the pulse ones or the
     * AVI/API ones, never both groups at once.
     */
    private ImageView mImgAvgPulse;
    private ImageView mLegendPulse;
    private ImageView mImgAvgAVI;
    private ImageView mLegendAVI;
    private ImageView mImgAvgAPI;
    private ImageView mLegendAPI;

    /**
     * One formatter shared by all four x axes. setTotal must run after mRecordCount changes,
     * because the scale limits are read from its getMagnification results.
     */
    private CustomXAxisValueFormatter mCxvf;
    /**
     * Record count for the current user and time code. Every entry's x index lies in
     * 0..mRecordCount-1, and most chart work is skipped when the count is 0.
     */
    private long mRecordCount;

    private FrameLayout mflFloatMarkerView;
    /**
     * Set on each ACTION_DOWN to whether the finger landed inside the main chart. An upward fling
     * that starts there does not switch the lower charts.
     */
    private boolean mIsSysDiaChartTouched = false;
    private final String mIntialStatiStr = " ";
    /**
     * Half width of the normal band between the outer limit lines. fillData recomputes it, for
     * example (140 - 60) / 2 = 40 for blood pressure, and uses it as the data sets' half range and
     * to size the axis room kept for outliers. The fields are static, so every instance shares
     * them.
     */
    static private float m_fBPHalfOfNormalRange = 80.0f;
    static private float m_fPulseHalfOfNormalRange = 12.0f;
    static private float m_fAVIHalfOfNormalRange = 2.0f;
    static private float m_fAPIHalfOfNormalRange = 2.0f;
    /**
     * Circle radius used by both the record sets and the highlight sets, so a highlight circle is
     * drawn at the same size as the point it marks.
     */
    private float mCircleRadius = 4.0f;
    /**
     * True while the pulse chart replaces the AVI and API charts. It is saved with the chart state
     * and controls which lower charts setChartsVisibility and syncCharts touch.
     */
    private boolean mIsPulseChartShown = false;
    /**
     * Scale limits that mCxvf gives for the MANY point count (the minimum) and the FEW point count
     * (the maximum). moveViewToXIndex and the restore path compare mScaleX with them to tell the
     * zoom style. With no records, refreshData sets both to 1.
     */
    private float mMinScaleX;
    private float mMaxScaleX;
    /**
     * Last known x scale of the main chart. updateScale refreshes it after gestures, and
     * applyStyleByScale decides whether values and circles are drawn from it.
     */
    private float mScaleX;
    /**
     * X labels in yyyy/MM/dd HH:mm:ss form, one per record. The same list backs all four LineData
     * objects, so index i names the same reading on every chart.
     */
    private ArrayList<String> m_xVals;
    /**
     * X index of the selected reading. It stays Integer.MAX_VALUE until something is selected, and
     * refreshData clamps a restored value to the last record index.
     */
    private int mSelectedNdx = Integer.MAX_VALUE;

    /**
     * Created in onCreateView. onChartTranslate calls its syncCharts, so it must exist before the
     * charts receive any movement.
     */
    private CustomGestureListener mOnTouchListener = null;
    private OnChartValueSelectedListener mOnChartValueSelectedListener;
    private OnChartGestureListener mOnChartGestureListener;
    /**
     * Progress frame that refreshData shows before it reloads the charts and hides after the
     * reload.
     */
    private FrameLayout mflLoadingProgressBar;
    /**
     * Whether the marker and the highlight circles are hidden. It is volatile because SecTask
     * reads it on the Timer thread while the main thread writes it.
     */
    private volatile boolean mIsHideUI = true;
    /**
     * Bound to the main looper, so runnables posted from the Timer thread or from listeners run on
     * the UI thread that owns the views.
     */
    Handler mMsgHandler;
    public static String NAME = "torvinor.apk.Charting.ChartFragment";
    /**
     * Static, so all instances share one preferences handle. The chart-state keys written by
     * onSaveInstanceState and read by onCreateView and refreshData live there.
     */
    private static SharedPreferences mSP;

    private Timer mTimer = null;
    /**
     * System.nanoTime() of the last user action. It is -1 while a finger is down or before any
     * action, and SecTask then posts no hide.
     */
    private volatile long mlastInvokeForAct = -1;
    /**
     * SecTask period in milliseconds; it is also the delay before the first tick.
     */
    private final long mInterval = 500;
    /**
     * Idle time in milliseconds after which SecTask hides the marker. refreshUnit uses the same
     * value as the delay of its queued hide.
     */
    private final long mTimerLimit = 3000;

    /**
     * Removes the highlight sets from all four charts and hides the marker. Callers post it to the
     * handler, often with zero delay, so it runs on the main thread after the current event.
     */
    private Runnable mHideUICallback = new Runnable() {
        public void run() {
            hideUILayout();
        }
    };
    /**
     * Shows the marker for the value mSelectedNdx holds when the runnable runs, not the value it
     * held when it was posted.
     */
    private Runnable mShowUICallback = new Runnable() {
        public void run() {
            Log.d("LOG_TAG", "mShowUICallback.run()=" + mSelectedNdx);
            showUILayout(mSelectedNdx);
        }
    };

    /**
     * Parent callback for the day/night icon. onAttach(Fragment) sets it from the parent fragment,
     * and the click handler checks it for null.
     */
    private OnDayNightSelectionListener mOnDayNightSelectionListener;

    /**
     * Pressure unit from Units: 0 shows mmHg and 1 shows KPa. It is read when the view is built
     * and again in refreshUnit.
     */
    private int mBPUnit;
    private ImageView mImgviewDayNight;

    /**
     * Implemented by the parent fragment to learn that the day/night icon was tapped.
     */
    public interface OnDayNightSelectionListener {
        void OnDayNightClicked();
    }

    /**
     * Returns a new fragment with default state; the user, time code and data center are set
     * afterwards through the setters.
     */
    public static Fragment newInstance() {
        return new ChartFragment();
    }

    // The parent fragment must implement OnDayNightSelectionListener
    public void onAttach(Fragment ParentFragment) {
        // Overloads the lifecycle name and is called only from onCreateView with
        // getParentFragment(). A null parent casts without error and leaves the listener null,
        // which the click handler checks. A parent of another type fails the cast and rethrows
        // with a clearer message.
        try {
            mOnDayNightSelectionListener = (OnDayNightSelectionListener) ParentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(ParentFragment.toString() + " must implement OnDayNightSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so a configuration change builds a new instance; chart state crosses over
        // through SharedPreferences instead of the instance.
        setRetainInstance(false);
    }

    /**
     * Runs before any lifecycle callback, so the main-thread handler and the preferences exist
     * before the setters are called. BP01System.GetInstance() must already return the application
     * object.
     */
    public ChartFragment() {
        mMsgHandler = new Handler(Looper.getMainLooper());
        mSP = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Writes the view state to SharedPreferences rather than the Bundle: the restore flag,
     * selected index, chart choice, main-chart x scale, the nine touch-matrix values and each
     * chart's content center in value coordinates. Each put is committed synchronously, so the
     * values are stored before onDestroy checks for a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        Log.d("LOG_TAG", "onSaveInstanceState:" + toString());

        SharedPreferences sp = mSP;
        // A chart without entries is not saved at all, so the restore flag keeps whatever value it
        // had before.
        if (mSysDiaChart == null || mSysDiaChart.getLineData() == null ||
                mSysDiaChart.getLineData().getDataSetByIndex(0) == null ||
                mSysDiaChart.getLineData().getDataSetByIndex(0).getEntryCount() <= 0) {
            // No data in chart! ignore this saving.
            return;
        }

        // Mark the chart state to be restored on the next view creation
        sp.edit().putBoolean("isToRestoreChartState", true).commit();

        /*
         * Store Selected Data point index
         */
        sp.edit().putInt("selectedNdx", mSelectedNdx).commit();

        /**
         * Store current chart status.
         */
        sp.edit().putBoolean("isPulseChartShown", mIsPulseChartShown).commit();
        // Only the main chart's scale is stored, because the lower charts copy it through
        // syncCharts.
        mScaleX = mSysDiaChart.getScaleX();
        sp.edit().putFloat("scaleX", mScaleX).commit();

        // Android's Matrix.getValues fills the 3x3 matrix in row-major order. Index 0 holds the x
        // scale and index 2 the x translation, the two values syncCharts copies.
        float[] bpChartVals = new float[9];
        Matrix bpMatrix = mSysDiaChart.getViewPortHandler().getMatrixTouch();
        bpMatrix.getValues(bpChartVals);
        sp.edit().putFloat("bpChartVals_0", bpChartVals[0]).commit();
        sp.edit().putFloat("bpChartVals_1", bpChartVals[1]).commit();
        sp.edit().putFloat("bpChartVals_2", bpChartVals[2]).commit();
        sp.edit().putFloat("bpChartVals_3", bpChartVals[3]).commit();
        sp.edit().putFloat("bpChartVals_4", bpChartVals[4]).commit();
        sp.edit().putFloat("bpChartVals_5", bpChartVals[5]).commit();
        sp.edit().putFloat("bpChartVals_6", bpChartVals[6]).commit();
        sp.edit().putFloat("bpChartVals_7", bpChartVals[7]).commit();
        sp.edit().putFloat("bpChartVals_8", bpChartVals[8]).commit();
        // The center is turned from pixels into chart values, so a new view of a different size
        // can be re-centered in value space with centerViewToXY.
        PointF center = mSysDiaChart.getViewPortHandler().getContentCenter();
        float[] bpContentCenter = new float[]{center.x, center.y};
        mSysDiaChart.getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(bpContentCenter);
        sp.edit().putFloat("bpContentCenter_X", bpContentCenter[0]).commit();
        sp.edit().putFloat("bpContentCenter_Y", bpContentCenter[1]).commit();

        // Each lower chart's center is saved whether it is visible or not, so after a switch of
        // the lower charts the restore still has a position for every chart.
        center = mPulseChart.getViewPortHandler().getContentCenter();
        float[] pulseContentCenter = new float[]{center.x, center.y};
        mPulseChart.getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(pulseContentCenter);
        sp.edit().putFloat("pulseContentCenter_X", pulseContentCenter[0]).commit();
        sp.edit().putFloat("pulseContentCenter_Y", pulseContentCenter[1]).commit();

        center = mAviChart.getViewPortHandler().getContentCenter();
        float[] aviContentCenter = new float[]{center.x, center.y};
        mAviChart.getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(aviContentCenter);
        sp.edit().putFloat("aviContentCenter_X", aviContentCenter[0]).commit();
        sp.edit().putFloat("aviContentCenter_Y", aviContentCenter[1]).commit();

        center = mApiChart.getViewPortHandler().getContentCenter();
        float[] apiContentCenter = new float[]{center.x, center.y};
        mApiChart.getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(apiContentCenter);
        sp.edit().putFloat("apiContentCenter_X", apiContentCenter[0]).commit();
        sp.edit().putFloat("apiContentCenter_Y", apiContentCenter[1]).commit();
    }

    /*
     * Select the user and load the user's birthday
     */
    public void setUsrId(int usrId) {
        mUsrId = usrId;
        // Opens the same preferences file that mSP holds.
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        String birthday1;
        String birthday2;
        String birthday3;
        String birthday4;
        // Ids 0..3 select the USER1..USER4 keys, and a missing key gives an empty birthday. Any
        // other id leaves mUsrBirthday as it was.
        switch (mUsrId + 1) {
            case 1:
                birthday1 = sp.getString("USER1_BIRTHDAY", "");
                mUsrBirthday = birthday1;
                Log.d("LOG_TAG", "birthday1 = " + birthday1);
                break;
            case 2:
                birthday2 = sp.getString("USER2_BIRTHDAY", "");
                mUsrBirthday = birthday2;
                break;
            case 3:
                birthday3 = sp.getString("USER3_BIRTHDAY", "");
                mUsrBirthday = birthday3;
                break;
            case 4:
                birthday4 = sp.getString("USER4_BIRTHDAY", "");
                mUsrBirthday = birthday4;
                break;
        }

        Log.d("LOG_TAG", "setUsrId = " + mUsrId);
        Log.d("LOG_TAG", "mUsrBirthday = " + mUsrBirthday);
    }

    /**
     * Stores the filter for the next fillData or moveViewToXIndex and shows its icon, defaulting
     * to the all-day icon for any code other than DAY or NIGHT. It does not reload data. Before
     * onCreateView the image view is still null, so only the field changes, and onCreateView calls
     * this again once the view exists.
     */
    public void setTimeCode(Table_AVE1100.TimeCode timeCode) {
        mTimeCode = timeCode;
        int resInt = R.drawable.bp_all_day_icon;
        if (timeCode == Table_AVE1100.TimeCode.DAY) {
            resInt = R.drawable.bp_day_icon;
        } else if (timeCode == Table_AVE1100.TimeCode.NIGHT) {
            resInt = R.drawable.bp_night_icon;
        }
        // The theme-aware getDrawable overload is used only above LOLLIPOP. Both branches need the
        // fragment to be attached to an activity.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (mImgviewDayNight != null)
                mImgviewDayNight.setImageDrawable(getActivity().getResources().getDrawable(resInt, getActivity().getTheme()));
        } else {
            if (mImgviewDayNight != null)
                mImgviewDayNight.setImageDrawable(getActivity().getResources().getDrawable(resInt));
        }

        Log.d("LOG_TAG", "setTimeCode = " + mTimeCode.intValue());
    }

    /**
     * Reapplies the pressure unit only when Units reports a change. Entries stay in mmHg. A change
     * swaps the value formatter, the data-set y multiplier (0.13332236, the kPa per mmHg factor
     * used everywhere here) and the statistic format, and relabels the four limit lines without
     * moving them.
     */
    public void refreshUnit() {
        int bakBPUnit = mBPUnit;
        mBPUnit = Units.getPressureUnit();
        Log.d("LOG_TAG", "refreshUnit(): mBPUnit=" + mBPUnit);

        if (mBPUnit != bakBPUnit) {
            if (mBPUnit == 0) {
                // Line data exists only after records were loaded, so data sets 0 and 1 are
                // touched only then. The limit lines exist from onCreateView on and are relabelled
                // in either case.
                if (mRecordCount > 0) {
                    mSysDiaChart.getLineData().setValueFormatter(new DefaultValueFormatter(0));
                    mSysDiaChart.getLineData().getDataSetByIndex(0).setMultiplierOfValueY(1.0f);
                    mSysDiaChart.getLineData().getDataSetByIndex(1).setMultiplierOfValueY(1.0f);
                    mSysDiaChart.getLineData().getDataSetByIndex(0).enableCalcStatiInScreen(mTextSYS, "%.0f");
                    mSysDiaChart.getLineData().getDataSetByIndex(1).enableCalcStatiInScreen(mTextDIA, "%.0f");
                }

                String strSYSUpperLimit = String.valueOf(140);
                String strSYSLowerLimit = String.valueOf(100);
                String strDIAUpperLimit = String.valueOf(90);
                String strDIALowerLimit = String.valueOf(60);
                mSysDiaChart.getAxisLeft().getLimitLines().get(0).setLabel(strSYSUpperLimit);
                mSysDiaChart.getAxisLeft().getLimitLines().get(1).setLabel(strSYSLowerLimit);
                mSysDiaChart.getAxisLeft().getLimitLines().get(2).setLabel(strDIAUpperLimit);
                mSysDiaChart.getAxisLeft().getLimitLines().get(3).setLabel(strDIALowerLimit);
            } else if (mBPUnit == 1) {
                if (mRecordCount > 0) {
                    mSysDiaChart.getLineData().setValueFormatter(new DefaultValueFormatter(1));
                    mSysDiaChart.getLineData().getDataSetByIndex(0).setMultiplierOfValueY(0.13332236f);
                    mSysDiaChart.getLineData().getDataSetByIndex(1).setMultiplierOfValueY(0.13332236f);
                    mSysDiaChart.getLineData().getDataSetByIndex(0).enableCalcStatiInScreen(mTextSYS, "%.1f");
                    mSysDiaChart.getLineData().getDataSetByIndex(1).enableCalcStatiInScreen(mTextDIA, "%.1f");
                }

                // The kPa labels are the mmHg limits times 0.13332236, rounded to one decimal: 140
                // gives 18.7, 100 gives 13.3, 90 gives 12.0 and 60 gives 8.0.
                String strSYSUpperLimit = String.format("%.1f", 18.66513f);
                String strSYSLowerLimit = String.format("%.1f", 13.332235f);
                String strDIAUpperLimit = String.format("%.1f", 11.999012f);
                String strDIALowerLimit = String.format("%.1f", 7.9993415f);
                mSysDiaChart.getAxisLeft().getLimitLines().get(0).setLabel(strSYSUpperLimit);
                mSysDiaChart.getAxisLeft().getLimitLines().get(1).setLabel(strSYSLowerLimit);
                mSysDiaChart.getAxisLeft().getLimitLines().get(2).setLabel(strDIAUpperLimit);
                mSysDiaChart.getAxisLeft().getLimitLines().get(3).setLabel(strDIALowerLimit);
            }

            mSysDiaChart.invalidate();

            // If the marker is up, showing it again rewrites the pressure text in the new unit,
            // and a hide is queued mTimerLimit (3000 ms) later.
            if (!mIsHideUI) {
                mMsgHandler.postDelayed(mShowUICallback, 0);
                mMsgHandler.postDelayed(mHideUICallback, mTimerLimit);
            }
        }
    }

    /**
     * Marks index ndx on a two-set chart. If the last set is not yet Highlight2, it appends two
     * one-entry sets labelled Highlight1 and Highlight2; otherwise it moves their entries. The
     * appended sets draw circles with holes but no values, fill or highlight indicators. Data sets
     * 0 and 1 must exist whenever the chart has any set.
     */
    public void highlight2Circles(LineChart LChart, int ndx) {
        LineData ld = LChart.getLineData();
        if (ld != null) {
            int n = ld.getDataSetCount();
            // A chart with no data sets has no records loaded, so nothing is marked.
            if (n != 0) {
                float Yvalue1, Yvalue2;
                Yvalue1 = ld.getDataSetByIndex(0).getYValForXIndex(ndx);
                Yvalue2 = ld.getDataSetByIndex(1).getYValForXIndex(ndx);

                // With outlier scaling, values outside median ± half range are pinned into the
                // reserved band. Example: median 100 and half range 40 give bounds 60..140, so 180
                // becomes 140 + 40 * 0.25 / 2 = 145 and 50 becomes 60 - 5 = 55. Both values use
                // data set 0's median and half range, and fillData gives both pressure sets the
                // same ones. Only the circle moves; the marker text in showUILayout uses the
                // unclamped values.
                boolean isOutlierScaling = ld.getDataSetByIndex(0).isOutlierScaling();
                if (isOutlierScaling) {
                    float fCustomizedYMaxBound, fCustomizedYMinBound, fCustYLower, fCustYUpper;
                    float fYMedian = ld.getDataSetByIndex(0).getYMedian();
                    if (fYMedian == Float.NaN) {
                        Log.e("LOG_TAG", "fYMedian== Float.NaN");
                    }

                    // Clamp outliers into the reserved band just outside the normal range
                    fCustomizedYMaxBound = fYMedian + ld.getDataSetByIndex(0).getHalfOfYRange();
                    fCustomizedYMinBound = fYMedian - ld.getDataSetByIndex(0).getHalfOfYRange();
                    if (Yvalue1 > fCustomizedYMaxBound) {
                        fCustYUpper = fCustomizedYMaxBound + ld.getDataSetByIndex(0).getHalfOfYRange() * 0.25f / 2.0f;
                        Yvalue1 = fCustYUpper;
                    } else if (Yvalue1 < fCustomizedYMinBound) {
                        fCustYLower = fCustomizedYMinBound - ld.getDataSetByIndex(0).getHalfOfYRange() * 0.25f / 2.0f;
                        Yvalue1 = fCustYLower;
                    }
                    if (Yvalue2 > fCustomizedYMaxBound) {
                        fCustYUpper = fCustomizedYMaxBound + ld.getDataSetByIndex(0).getHalfOfYRange() * 0.25f / 2.0f;
                        Yvalue2 = fCustYUpper;
                    } else if (Yvalue2 < fCustomizedYMinBound) {
                        fCustYLower = fCustomizedYMinBound - ld.getDataSetByIndex(0).getHalfOfYRange() * 0.25f / 2.0f;
                        Yvalue2 = fCustYLower;
                    }
                }

                // Only these methods append the highlight sets, always after the record sets and
                // in the order Highlight1, Highlight2. The last set's label therefore tells
                // whether they are already attached.
                if (ld.getDataSetByIndex(n - 1).getLabel().compareTo("Highlight2") != 0) {
                    // Append 2 new extra data sets(their Labels are "Highlight1", "Highlight2") to the existing chart
                    ArrayList<Entry> vals1 = new ArrayList<>();
                    vals1.add(new Entry(Yvalue1, ndx));
                    LineDataSet highlightSet1 = new LineDataSet(vals1, "Highlight1");
                    // Values of this set are not drawn, but its formatter still follows the unit.
                    // Any mBPUnit other than 0 or 1 keeps the library's default formatter.
                    if (mBPUnit == 0)
                        highlightSet1.setValueFormatter(new DefaultValueFormatter(0));
                    else if (mBPUnit == 1) {
                        highlightSet1.setValueFormatter(new DefaultValueFormatter(1));
                    }
                    highlightSet1.setDrawValues(false);
                    highlightSet1.setDrawCircles(true);
                    highlightSet1.setDrawCircleHole(true);
                    highlightSet1.setLineWidth(1.8f);
                    highlightSet1.setCircleRadius(mCircleRadius);
                    highlightSet1.setCircleColor(Color.argb(255, 255, 0, 237));
                    highlightSet1.setDrawFilled(false);

                    // Disable the highlight indicator.
                    highlightSet1.setDrawHighlightIndicators(false);
                    // Attach the new data set to the chart data.
                    ld.addDataSet(highlightSet1);

                    ArrayList<Entry> vals2 = new ArrayList<>();
                    vals2.add(new Entry(Yvalue2, ndx));
                    LineDataSet highlightSet2 = new LineDataSet(vals2, "Highlight2");
                    if (mBPUnit == 0)
                        highlightSet2.setValueFormatter(new DefaultValueFormatter(0));
                    else if (mBPUnit == 1) {
                        highlightSet2.setValueFormatter(new DefaultValueFormatter(1));
                    }
                    highlightSet2.setDrawValues(false);
                    highlightSet2.setDrawCircles(true);
                    highlightSet2.setDrawCircleHole(true);
                    highlightSet2.setLineWidth(1.8f);
                    highlightSet2.setCircleRadius(mCircleRadius);
                    highlightSet2.setCircleColor(Color.argb(255, 255, 0, 237));
                    highlightSet2.setDrawFilled(false);

                    // Disable the highlight indicator.
                    highlightSet2.setDrawHighlightIndicators(false);
                    // Attach the new data set to the chart data.
                    ld.addDataSet(highlightSet2);
                } else {
                    // Just refresh the highlighted data sets' single entries with the latest ndx
                    ld.getDataSetByIndex(n - 2).clear();
                    // Reusing the two sets keeps the set count stable, so repeated taps do not
                    // stack up more highlight sets.
                    ld.getDataSetByIndex(n - 2).addEntry(new Entry(Yvalue1, ndx));
                    ld.getDataSetByIndex(n - 1).clear();
                    ld.getDataSetByIndex(n - 1).addEntry(new Entry(Yvalue2, ndx));
                }

                // The data and the chart are both told about the changed sets, so the chart
                // recomputes its ranges from them before the redraw.
                ld.notifyDataChanged();
                LChart.notifyDataSetChanged();
                LChart.invalidate();
            }
        }
    }

    /**
     * Single-set version of highlight2Circles for the pulse, AVI and API charts. It appends one
     * Highlight1 set, or replaces that set's entry when it is already last. The same clamp as on
     * the pressure chart is applied with the chart's own median and half range. For pulse, a
     * median of 80 and a half range of 20 move 110 to 100 + 20 * 0.25 / 2 = 102.5.
     */
    public void highlight1Circle(LineChart LChart, int ndx) {
        LineData ld = LChart.getLineData();
        if (ld != null) {
            int n = ld.getDataSetCount();
            if (n != 0) {
                float fCustomizedYMaxBound, fCustomizedYMinBound, fYMedian, fCustYLower, fCustYUpper;
                float Yvalue1;

                Yvalue1 = ld.getDataSetByIndex(0).getYValForXIndex(ndx);

                // Only data set 0 decides whether the circle is clamped, since these charts hold
                // one record set.
                boolean isOutlierScaling = ld.getDataSetByIndex(0).isOutlierScaling();
                if (isOutlierScaling) {
                    fYMedian = ld.getDataSetByIndex(0).getYMedian();
                    if (fYMedian == Float.NaN) {
                        Log.e("LOG_TAG", "fYMedian== Float.NaN");
                    }

                    // Clamp outliers into the reserved band just outside the normal range
                    fCustomizedYMaxBound = fYMedian + ld.getDataSetByIndex(0).getHalfOfYRange();
                    fCustomizedYMinBound = fYMedian - ld.getDataSetByIndex(0).getHalfOfYRange();
                    if (Yvalue1 > fCustomizedYMaxBound) {
                        fCustYUpper = fCustomizedYMaxBound + ld.getDataSetByIndex(0).getHalfOfYRange() * 0.25f / 2.0f;
                        Yvalue1 = fCustYUpper;
                    } else if (Yvalue1 < fCustomizedYMinBound) {
                        fCustYLower = fCustomizedYMinBound - ld.getDataSetByIndex(0).getHalfOfYRange() * 0.25f / 2.0f;
                        Yvalue1 = fCustYLower;
                    }
                }

                // The single-set charts never get a Highlight2 set, so checking the last label for
                // Highlight1 is enough to choose between appending and updating.
                if (ld.getDataSetByIndex(n - 1).getLabel().compareTo("Highlight1") != 0) {
                    // Append 1 new extra data set (its Label is "Highlight1") to the existing chart
                    ArrayList<Entry> vals1 = new ArrayList<>();
                    vals1.add(new Entry(Yvalue1, ndx));
                    LineDataSet highlightSet1 = new LineDataSet(vals1, "Highlight1");
                    if (mBPUnit == 0)
                        highlightSet1.setValueFormatter(new DefaultValueFormatter(0));
                    else if (mBPUnit == 1) {
                        highlightSet1.setValueFormatter(new DefaultValueFormatter(1));
                    }
                    highlightSet1.setDrawValues(false);
                    highlightSet1.setDrawCircles(true);
                    highlightSet1.setDrawCircleHole(true);
                    highlightSet1.setLineWidth(1.8f);
                    highlightSet1.setCircleRadius(mCircleRadius);
                    highlightSet1.setCircleColor(Color.argb(255, 255, 0, 237));
                    highlightSet1.setDrawFilled(false);

                    // Disable the highlight indicator.
                    highlightSet1.setDrawHighlightIndicators(false);
                    // Attach the new data set to the chart data.
                    ld.addDataSet(highlightSet1);
                } else {
                    // Just refresh the highlighted data set's single entry with the latest ndx
                    ld.getDataSetByIndex(n - 1).clear();
                    ld.getDataSetByIndex(n - 1).addEntry(new Entry(Yvalue1, ndx));
                }
                ld.notifyDataChanged();
                LChart.notifyDataSetChanged();
                LChart.invalidate();
            }
        }
    }


    /**
     * Removes Highlight2 and then Highlight1 from the end of the set list. Removing index n-1
     * first keeps index n-2 valid for the second removal. A chart without highlight sets keeps its
     * sets but is still notified and redrawn.
     */
    public void unhighlight2Circles(LineChart LChart) {

        LineData ld = LChart.getLineData();
        if (ld != null) {
            int n = ld.getDataSetCount();
            if (n != 0) {
                // Nothing is removed unless Highlight2 is last, so calling this on a chart without
                // highlights does nothing but redraw it.
                if (ld.getDataSetByIndex(n - 1).getLabel().compareTo("Highlight2") == 0) {
                    // Remove the extra 2 highlighted data sets(their Labels are "Highlight1", "Highlight2") from the existing chart
                    ld.getDataSetByIndex(n - 1).clear();
                    ld.removeDataSet(n - 1);
                    if (ld.getDataSetByIndex(n - 2).getLabel().compareTo("Highlight1") == 0) {
                        ld.getDataSetByIndex(n - 2).clear();
                        ld.removeDataSet(n - 2);
                    }
                }

                ld.notifyDataChanged();
                LChart.notifyDataSetChanged();
                LChart.invalidate();
            }
        }
    }

    /**
     * Removes a trailing Highlight1 set, if present, then refreshes and redraws the chart either
     * way.
     */
    public void unhighlight1Circle(LineChart LChart) {

        LineData ld = LChart.getLineData();
        if (ld != null) {
            int n = ld.getDataSetCount();
            if (n != 0) {
                if (ld.getDataSetByIndex(n - 1).getLabel().compareTo("Highlight1") == 0) {
                    // Remove the extra highlighted data set (its Label is "Highlight1") from the existing chart
                    ld.getDataSetByIndex(n - 1).clear();
                    ld.removeDataSet(n - 1);
                }
                ld.notifyDataChanged();
                LChart.notifyDataSetChanged();
                LChart.invalidate();
            }
        }
    }

    /**
     * Runs on the main thread through mHideUICallback. After it only the record sets remain, so
     * the next show appends fresh highlight sets. Setting mIsHideUI stops SecTask from posting
     * more hides.
     */
    private void hideUILayout() {
        unhighlight2Circles(mSysDiaChart);
        unhighlight1Circle(mPulseChart);
        unhighlight1Circle(mAviChart);
        unhighlight1Circle(mApiChart);

        if (mrlMarkerView != null) {
            mrlMarkerView.setVisibility(View.INVISIBLE);
        }
        mIsHideUI = true;
    }

    /**
     * Marks ndx on all four charts and fills the marker. The marker shows the date and time
     * without seconds, SYS and DIA coloured against their limit lines, and pulse, AVI and API
     * coloured against their upper limits only. Values are read from the charts' data sets, so ndx
     * must lie below the record count.
     */
    private void showUILayout(int ndx) {
        Log.d("LOG_TAG", "showUILayout=" + ndx);
        highlight2Circles(mSysDiaChart, ndx);
        highlight1Circle(mPulseChart, ndx);
        highlight1Circle(mAviChart, ndx);
        highlight1Circle(mApiChart, ndx);

        // Without records only the highlight calls above run and the marker stays hidden. The
        // lower charts are read without a check because fillData fills all four charts together.
        if (mSysDiaChart.getLineData() != null &&
                mSysDiaChart.getLineData().getDataSetCount() != 0) {
            String strDateTime;
            float maxBP, minBP, fPulse, fAvi, fApi;
            strDateTime = mSysDiaChart.getXValue(ndx);
            maxBP = mSysDiaChart.getLineData().getDataSetByIndex(0).getYValForXIndex(ndx);
            minBP = mSysDiaChart.getLineData().getDataSetByIndex(1).getYValForXIndex(ndx);
            fPulse = mPulseChart.getLineData().getDataSetByIndex(0).getYValForXIndex(ndx);
            fAvi = mAviChart.getLineData().getDataSetByIndex(0).getYValForXIndex(ndx);
            fApi = mApiChart.getLineData().getDataSetByIndex(0).getYValForXIndex(ndx);

            // Labels built by fillData have 19 characters (yyyy/MM/dd HH:mm:ss). A label of
            // another length leaves the previous date text in place.
            if (strDateTime.length() == 19)
                // Drop the seconds part (":ss") of the datetime string
                mtvDateTime.setText(strDateTime.substring(0, (strDateTime.length() - 3)));

            Spannable dividerSpan, remainingSpan;
            Spannable maxBPSpan = null;
            Spannable minBPSpan = null;
            remainingSpan = null;
            dividerSpan = Spannable.Factory.getInstance().newSpannable("/");
            dividerSpan.setSpan(new ForegroundColorSpan(0xFF4C4C4C), 0, dividerSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            float fUpperSYS, fLowerSYS, fUpperDIA, fLowerDIA, fUpperPulse, fUpperAVI, fUpperAPI;
            // The lines are read by index in the order onCreateView added them: SYS upper, SYS
            // lower, DIA upper, DIA lower. refreshUnit only relabels them, so the limits stay in
            // mmHg and are compared with the raw mmHg values in either unit.
            fUpperSYS = mSysDiaChart.getAxisLeft().getLimitLines().get(0).getLimit();
            fLowerSYS = mSysDiaChart.getAxisLeft().getLimitLines().get(1).getLimit();
            fUpperDIA = mSysDiaChart.getAxisLeft().getLimitLines().get(2).getLimit();
            fLowerDIA = mSysDiaChart.getAxisLeft().getLimitLines().get(3).getLimit();
            fUpperPulse = mPulseChart.getAxisLeft().getLimitLines().get(0).getLimit();
            fUpperAVI = mAviChart.getAxisLeft().getLimitLines().get(0).getLimit();
            fUpperAPI = mApiChart.getAxisLeft().getLimitLines().get(0).getLimit();
            // In mmHg a value is shown with no decimals. For KPa it is multiplied by 0.13332236
            // and shown with one, for example 120 gives 15.9987 and prints as 16.0 KPa.
            // Locale.ENGLISH keeps a dot as the decimal separator.
            if (mBPUnit == 0) {
                maxBPSpan = Spannable.Factory.getInstance().newSpannable(String.format(Locale.ENGLISH, "%.0f", maxBP));
                minBPSpan = Spannable.Factory.getInstance().newSpannable(String.format(Locale.ENGLISH, "%.0f", minBP));
                remainingSpan = Spannable.Factory.getInstance().newSpannable(" mmHg");
            } else if (mBPUnit == 1) {
                float fMaxBP, fMinBP;
                fMaxBP = maxBP * 0.13332236f;
                fMinBP = minBP * 0.13332236f;
                maxBPSpan = Spannable.Factory.getInstance().newSpannable(String.format(Locale.ENGLISH, "%.1f", fMaxBP));
                minBPSpan = Spannable.Factory.getInstance().newSpannable(String.format(Locale.ENGLISH, "%.1f", fMinBP));
                remainingSpan = Spannable.Factory.getInstance().newSpannable(" KPa");
            }
            remainingSpan.setSpan(new ForegroundColorSpan(0xFF4C4C4C), 0, remainingSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // Systolic values below the lower limit get one colour, values above the upper limit
            // another, and values in between the neutral text colour. With limits 100 and 140,
            // both 100 and 140 count as inside.
            if (maxBP < fLowerSYS) {
                maxBPSpan.setSpan(new ForegroundColorSpan(0xFF4AAAD3), 0, maxBPSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (maxBP > fUpperSYS) {
                maxBPSpan.setSpan(new ForegroundColorSpan(0xFFE83828), 0, maxBPSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                maxBPSpan.setSpan(new ForegroundColorSpan(0xFF4C4C4C), 0, maxBPSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // Diastolic values follow the same rule against 60 and 90.
            if (minBP < fLowerDIA) {
                minBPSpan.setSpan(new ForegroundColorSpan(0xFF4AAAD3), 0, minBPSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (minBP > fUpperDIA) {
                minBPSpan.setSpan(new ForegroundColorSpan(0xFFE83828), 0, minBPSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                minBPSpan.setSpan(new ForegroundColorSpan(0xFF4C4C4C), 0, minBPSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            mtvBP.setText(maxBPSpan);
            mtvBP.append(dividerSpan);
            mtvBP.append(minBPSpan);
            mtvBP.append(remainingSpan);

            // Only the upper limit is checked for the lower charts, and a value equal to the limit
            // keeps the neutral colour.
            if (fPulse > fUpperPulse) {
                mtvPulse.setTextColor(0xFFE83828);
            } else {
                mtvPulse.setTextColor(0xFF4C4C4C);
            }
            if (fAvi > fUpperAVI)
                mtvAVI.setTextColor(0xFFE83828);
            else
                mtvAVI.setTextColor(0xFF4C4C4C);
            if (fApi > fUpperAPI)
                mtvAPI.setTextColor(0xFFE83828);
            else
                mtvAPI.setTextColor(0xFF4C4C4C);

            // Each value follows its field label and is rounded to a whole number. AVI and API
            // were stored as tenths, so a stored 83 reads 8.3 on the chart and prints here as 8.
            mtvPulse.setText(mLabelPulse.getText() + String.format(Locale.ENGLISH, "%.0f", fPulse));
            mtvAVI.setText(mLabelAVI.getText() + String.format(Locale.ENGLISH, "%.0f", fAvi));
            mtvAPI.setText(mLabelAPI.getText() + String.format(Locale.ENGLISH, "%.0f", fApi));

            if (mrlMarkerView != null)
                mrlMarkerView.setVisibility(View.VISIBLE);
            // Cleared only after the views are filled. SecTask posts hides only while this flag is
            // false.
            mIsHideUI = false;
        }
    }

    // Hides the marker UI once no interaction happened for mTimerLimit milliseconds
    private class SecTask extends TimerTask {
        private long now = -1;

        /**
         * Runs on the Timer's own thread every mInterval ms and only posts to the handler, so no
         * view is touched off the main thread. Example: a last action 3.2 s ago gives (now - last)
         * / 1000000 = 3200 ms, which is over 3000, so a hide is posted. While a finger is down the
         * last-action value is -1 and nothing is posted.
         */
        @Override
        public void run() {
            now = System.nanoTime();
            if (!mIsHideUI && mlastInvokeForAct != -1 && (now - mlastInvokeForAct) / 1000000 > mTimerLimit) {
                mMsgHandler.postDelayed(mHideUICallback, 0);
            }
        }
    }

    /**
     * Does nothing while a timer exists. The first tick comes after mInterval, and the last-action
     * time is reset to -1, so a new timer does not hide the marker on its first tick.
     */
    private void createTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new SecTask(), mInterval, mInterval);
            mlastInvokeForAct = -1;
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared for createTimer to
     * build a new one. A hide already queued on the handler is dropped as well.
     */
    private void removeTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            Log.d("LOG_TAG", "stop mTimer");
        }
        mMsgHandler.removeCallbacks(mHideUICallback);
        Log.d("LOG_TAG", "remove mTimer");
    }

    /**
     * Queues a hide and restarts the timer. createTimer does nothing if onCreateView already made
     * a timer for this view.
     */
    @Override
    public void onResume() {
        Log.d("LOG_TAG", "onResume:" + toString());
        mMsgHandler.postDelayed(mHideUICallback, 0);
        createTimer();
        super.onResume();
    }

    /**
     * Stops the timer and drops a queued hide while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        Log.d("LOG_TAG", "onPause:" + toString());
        removeTimer();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clear the restore flag so the next chart creation starts from scratch, unless the
        // activity is being recreated (rotation) and the new chart restores the saved state
        Log.d("LOG_TAG", "onDestroy:" + toString());
        SharedPreferences sp = mSP;
        // During a configuration change the flag written by onSaveInstanceState survives for the
        // new view, and the new view clears it after use. Otherwise it is cleared here, so the
        // next view starts fresh. The fragment must still be attached at this point.
        if (!getActivity().isChangingConfigurations())
            sp.edit().putBoolean("isToRestoreChartState", false).commit();
        super.onDestroy();
    }

    /**
     * Takes effect only if called before onCreateView; otherwise onCreateView builds its own
     * DataCenter.
     */
    public void setDataCenter(DataCenter dc) {
        mDataCenter = dc;
    }

    /**
     * Builds and styles the four charts, loads the data through refreshData and, when the restore
     * flag was set, reapplies the saved zoom, touch matrix and centers. The flag and saved values
     * are read into locals before refreshData clears the stored flag, so the restore below still
     * runs. It ends by queueing the first marker show and starting the idle timer when there are
     * records.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LOG_TAG", "onCreateView:" + toString());
        SharedPreferences sp = mSP;
        // A chart the system recreates (rotation) is not handed a DataCenter; it opens the store
        if (mDataCenter == null)
            mDataCenter = new DataCenter(getActivity());
        boolean isToRestoreChartState = sp.getBoolean("isToRestoreChartState", false);
        // Read on every creation but used only when the restore flag is set.
        float fScaleX = sp.getFloat("scaleX", 2.4285715f);

        float[] bpChartVals = new float[9];
        Matrix bpMatrix;
        float[] bpContentCenter = new float[2];
        bpContentCenter[0] = 0.f;
        bpContentCenter[1] = 0.f;

        float[] pulseContentCenter = new float[2];
        pulseContentCenter[0] = 0.f;
        pulseContentCenter[1] = 0.f;

        float[] aviContentCenter = new float[2];
        aviContentCenter[0] = 0.f;
        aviContentCenter[1] = 0.f;

        float[] apiContentCenter = new float[2];
        apiContentCenter[0] = 0.f;
        apiContentCenter[1] = 0.f;

        if (isToRestoreChartState) {
            /**
             *  the chart needs to retrieve its last status/state
             */
            Log.i("LOG_TAG", "bpChartVals imported...");
            // A saved index may be beyond the new record count; refreshData clamps it to the last
            // index.
            mSelectedNdx = sp.getInt("selectedNdx", Integer.MAX_VALUE);
            Log.d("LOG_TAG", "1 : mSelectedNdx =" + mSelectedNdx);
            mIsPulseChartShown = sp.getBoolean("isPulseChartShown", false);

            // onSaveInstanceState writes all these keys in the same call that sets the flag, so
            // the defaults apply only if a key is missing.
            bpChartVals[0] = sp.getFloat("bpChartVals_0", 0.f);
            bpChartVals[1] = sp.getFloat("bpChartVals_1", 1.f);
            bpChartVals[2] = sp.getFloat("bpChartVals_2", 2.f);
            bpChartVals[3] = sp.getFloat("bpChartVals_3", 3.f);
            bpChartVals[4] = sp.getFloat("bpChartVals_4", 4.f);
            bpChartVals[5] = sp.getFloat("bpChartVals_5", 5.f);
            bpChartVals[6] = sp.getFloat("bpChartVals_6", 6.f);
            bpChartVals[7] = sp.getFloat("bpChartVals_7", 7.f);
            bpChartVals[8] = sp.getFloat("bpChartVals_8", 8.f);

            bpContentCenter[0] = sp.getFloat("bpContentCenter_X", 0.f);
            bpContentCenter[1] = sp.getFloat("bpContentCenter_Y", 0.f);

            pulseContentCenter[0] = sp.getFloat("pulseContentCenter_X", 0.f);
            pulseContentCenter[1] = sp.getFloat("pulseContentCenter_Y", 0.f);

            aviContentCenter[0] = sp.getFloat("aviContentCenter_X", 0.f);
            aviContentCenter[1] = sp.getFloat("aviContentCenter_Y", 0.f);

            apiContentCenter[0] = sp.getFloat("apiContentCenter_X", 0.f);
            apiContentCenter[1] = sp.getFloat("apiContentCenter_Y", 0.f);
        } else {
            /**
             *  the chart needs to be created from scratch; remove old shared screenshots
             */
            String DirectoryPath = "/mnt/sdcard/Pictures/Screenshots/";

            // listFiles returns null when the folder is missing or unreadable. Only files whose
            // names start with the bp01ScreenShot_ prefix are deleted, and a failed delete is
            // logged and skipped.
            File[] targets = new File(DirectoryPath).listFiles();
            if (targets == null) {
                Log.d("LOG_TAG", "The folder /mnt/sdcard/Pictures/Screenshots/ does not exist !");
            } else {
                for(File file: targets) {
                    if(file.getName().startsWith("bp01ScreenShot_")) {
                        if (file.delete())
                            Log.d("LOG_TAG", "A file removed in ShareSnapshotFileFolder: " + file.getAbsolutePath());
                        else
                            Log.w("LOG_TAG", "Can't remove a file in ShareSnapshotFileFolder: " + file.getAbsolutePath());
                    }
                }
            }
        }

        mTypeface = Typeface.SANS_SERIF;
        // Same pattern as the labels built by fillData.
        mCxvf = new CustomXAxisValueFormatter(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));

        boolean IsSelfMadeFakeData = false;
        if (IsSelfMadeFakeData) {
            mRecordCount = 289;
        } else {
            if (mDataCenter != null) {
                // -1 asks for all records in the period, as fillData does. This early count sizes
                // the formatter and scale limits before the view exists, and refreshData counts
                // again.
                mRecordCount = mDataCenter.GetDataCount(mUsrId, mTimeCode.intValue(), -1);
                Log.d("LOG_TAG", "mRecordCount =" + mRecordCount);
            }
        }

        // The formatter needs the total before getMagnification is asked for the MANY (smallest
        // allowed) and FEW (largest allowed) scales.
        mCxvf.setTotal(mRecordCount);
        mMinScaleX = mCxvf.getMagnification(LotsMode.MANY.getNum());
        mMaxScaleX = mCxvf.getMagnification(LotsMode.FEW.getNum());

        // A new view starts at the largest allowed x scale.
        mScaleX = mMaxScaleX;

        View v = inflater.inflate(R.layout.frag_charting, container, false);
        // Runs after inflation, taking the parent fragment as the listener for the day/night icon
        // set up below.
        onAttach(getParentFragment());

        mflLoadingProgressBar = (FrameLayout) v.findViewById(R.id.flLoadingProgressBar);
        mflFloatMarkerView = (FrameLayout) v.findViewById(R.id.flFloatMarkerView);

        // Views of Marker View
        mrlMarkerView = (RelativeLayout) v.findViewById(R.id.rlMarkerView);
        mtvNodata = (TextView) v.findViewById(R.id.tvNoData);
        mtvBP = (TextView) v.findViewById(R.id.tvBP);
        mtvDateTime = (TextView) v.findViewById(R.id.tvDateTime);
        mtvPulse = (TextView) v.findViewById(R.id.tvPulse);
        mtvAVI = (TextView) v.findViewById(R.id.tvAVI);
        mtvAPI = (TextView) v.findViewById(R.id.tvAPI);

        mLegendPulse = (ImageView) v.findViewById(R.id.legendPulse);
        mLegendAVI = (ImageView) v.findViewById(R.id.legendAVI);
        mLegendAPI = (ImageView) v.findViewById(R.id.legendAPI);

        mImgAvgPulse = (ImageView) v.findViewById(R.id.imgAvgPulse);
        mImgAvgAVI = (ImageView) v.findViewById(R.id.imgAvgAVI);
        mImgAvgAPI = (ImageView) v.findViewById(R.id.imgAvgAPI);

        mLabelSYS = (TextView) v.findViewById(R.id.labelSYS);
        mLabelDIA = (TextView) v.findViewById(R.id.labelDIA);
        mLabelPulse = (TextView) v.findViewById(R.id.labelPulse);
        mLabelAVI = (TextView) v.findViewById(R.id.labelAVI);
        mLabelAPI = (TextView) v.findViewById(R.id.labelAPI);

        mTextSYS = (TextView) v.findViewById(R.id.textSYS);
        mTextDIA = (TextView) v.findViewById(R.id.textDIA);
        mTextPulse = (TextView) v.findViewById(R.id.textPulse);
        mTextAVI = (TextView) v.findViewById(R.id.textAVI);
        mTextAPI = (TextView) v.findViewById(R.id.textAPI);

        // The field strings are format patterns; an empty argument leaves only the label text,
        // which showUILayout later prefixes to the values.
        mLabelSYS.setText(String.format(getActivity().getString(R.string.Field_SYS), ""));
        mLabelDIA.setText(String.format(getActivity().getString(R.string.Field_DIA), ""));
        mLabelPulse.setText(String.format(getActivity().getString(R.string.Field_Pulse), ""));
        mLabelAVI.setText(String.format(getActivity().getString(R.string.Field_AVI), ""));
        mLabelAPI.setText(String.format(getActivity().getString(R.string.Field_API), ""));

        // These views are filled by the data sets through enableCalcStatiInScreen; fillData resets
        // them before every load.
        mTextSYS.setText(" ");
        mTextDIA.setText(" ");
        mTextPulse.setText(" ");
        mTextAVI.setText(" ");
        mTextAPI.setText(" ");

        /* DayNightSelection ImageView */
        mImgviewDayNight = (ImageView) v.findViewById(R.id.imgviewDayNight);
        // The time code set earlier (setTimeCode, before the view existed) is kept and its icon
        // shown.
        setTimeCode(mTimeCode);

        // Read before any data set is built, because the limit labels here and the data sets in
        // fillData branch on it.
        mBPUnit = Units.getPressureUnit();
        Log.d("LOG_TAG", "mBPUnit=" + mBPUnit);

        // Define a callback when mImgviewDayNight is clicked
        mImgviewDayNight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click only reaches the parent; changing the filter and reloading happen
                // through setTimeCode and refreshData.
                if (mOnDayNightSelectionListener != null) {
                    mOnDayNightSelectionListener.OnDayNightClicked();
                }
            }
        });

        // The four chart views; every method below that touches a chart assumes onCreateView has
        // set these fields.
        mSysDiaChart = (LineChart) v.findViewById(R.id.sysDiaChart);
        mPulseChart = (LineChart) v.findViewById(R.id.pulseChart);
        mAviChart = (LineChart) v.findViewById(R.id.aviChart);
        mApiChart = (LineChart) v.findViewById(R.id.apiChart);

        /*
         * disable all chart touch interactions to accept the touch events from main chart in the top
         */
        setChartsTouchEnabled(false);

        // Add setOnChartValueSelectedListener to invoke mShowUICallback(the moments when gesture of single-tapping a data point)
        mOnChartValueSelectedListener = new OnChartValueSelectedListener() {
            // A burst of selections shows only the last index, because any queued show is replaced
            // and a new one runs 10 ms later. The selection arrives from the highlights that
            // CustomGestureListener applies to the main chart.
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                Log.d("LOG_TAG", "milisec@" + System.nanoTime() / 1000000 + " value=" + e.getVal() + " " + h.getXIndex());
                mMsgHandler.removeCallbacks(mShowUICallback);

                int delayMillis = 10;
                mSelectedNdx = h.getXIndex();
                Log.d("LOG_TAG", "2 : mSelectedNdx =" + mSelectedNdx);
                mMsgHandler.postDelayed(mShowUICallback, delayMillis);
            }

            @Override
            public void onNothingSelected() {
                // It is called when single-tapping an empty position where no data point is.
                Log.d("LOG_TAG", "onNothingSelected(): milisec@" + System.nanoTime()/1000000);
                // Cancel a pending show so it cannot override the hide
                mMsgHandler.removeCallbacks(mShowUICallback);
                mMsgHandler.postDelayed(mHideUICallback, 0);
            }
        };
        // Only the main chart reports selections; the lower charts are marked from showUILayout.
        mSysDiaChart.setOnChartValueSelectedListener(mOnChartValueSelectedListener);

        // Shared by all four charts. Only flings and translations act here, and both hide the
        // marker at once.
        mOnChartGestureListener = new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }

            // A fling drops any queued show and hides the marker at once.
            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                mMsgHandler.removeCallbacks(mShowUICallback);
                mMsgHandler.postDelayed(mHideUICallback, 0);
            }



            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            // Each moving chart calls syncCharts, which copies the main chart's x scale and
            // translation to the visible lower charts; mOnTouchListener is created just below and
            // must exist before any translate arrives.
            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                    mMsgHandler.removeCallbacks(mShowUICallback);
                    mMsgHandler.postDelayed(mHideUICallback, 0);
                    mOnTouchListener.syncCharts();
            }
        };

        mSysDiaChart.setOnChartGestureListener(mOnChartGestureListener);
        mPulseChart.setOnChartGestureListener(mOnChartGestureListener);
        mAviChart.setOnChartGestureListener(mOnChartGestureListener);
        mApiChart.setOnChartGestureListener(mOnChartGestureListener);

        // The overlay frame above the charts receives the touches and passes them to all four
        // charts in CustomGestureListener.onTouch.
        mOnTouchListener = new CustomGestureListener(v.getContext());
        mflFloatMarkerView.setOnTouchListener(mOnTouchListener);

        mSysDiaChart.setHardwareAccelerationEnabled(false);
        mPulseChart.setHardwareAccelerationEnabled(false);
        mAviChart.setHardwareAccelerationEnabled(false);
        mApiChart.setHardwareAccelerationEnabled(false);

        // Empty no-data text on the charts; tvNoData shows the message instead and refreshData
        // toggles it.
        mSysDiaChart.setNoDataText("");
        mPulseChart.setNoDataText("");
        mAviChart.setNoDataText("");
        mApiChart.setNoDataText("");

        mSysDiaChart.setDescription("");
        mSysDiaChart.setDrawBorders(false);
        mSysDiaChart.setDrawGridBackground(false);

        // Only x zoom is allowed, which matches syncCharts copying only x scale and x translation.
        mSysDiaChart.setDoubleTapToZoomEnabled(false);
        mSysDiaChart.setPinchZoom(false);
        mSysDiaChart.setOnlyZoomX(true);
        mSysDiaChart.setScaleYEnabled(false);
        mSysDiaChart.setScaleXEnabled(true);

        mSysDiaChart.setCalculateFormatterEnabled(false);

        if (IsSelfMadeFakeData) {
            // set data
            mSysDiaChart.setData(generateSysData());
        }

        mSysDiaChart.setMinOffset(5f);
        // The same left and right extra offsets are used on all four charts, so their content
        // areas have equal width and a copied x scale and translation show the same indexes.
        mSysDiaChart.setExtraLeftOffset(30f);
        mSysDiaChart.setExtraRightOffset(13f);
        mSysDiaChart.setExtraTopOffset(10f);
        mSysDiaChart.setExtraBottomOffset(30f);
        mSysDiaChart.setBackgroundColor(0xFFE2EDE3);

        // Highlights come from taps and long presses, not drags, so panning does not change the
        // selection.
        mSysDiaChart.setHighlightPerDragEnabled(false);

        // Prepare for setOnChartValueSelectedListener()
        mSysDiaChart.setHighlightPerTapEnabled(true);
        mSysDiaChart.setHighlightPerLongPressEnabled(true);

        // Pinch zoom is held between the MANY and FEW scales; refreshData sets these limits again
        // after each load.
        mSysDiaChart.setMinMaxScaleX(mMinScaleX, mMaxScaleX);
        // Six dp in pixels, used as both dash and gap length for every dashed line below.
        final float dpDash = Utils.convertDpToPixel(6f);
        {
            // Pair relation drawing is turned on only for the pressure chart, with dashes of the
            // same dpDash length.
            mSysDiaChart.setPairRelationEnabled(true);
            mSysDiaChart.getPairRelationRenderer().enableDashedLine(dpDash, dpDash, 0f);
            mSysDiaChart.getPairRelationRenderer().setColor(0xFF9FA0A0);
            Legend SysDiaL = mSysDiaChart.getLegend();
            SysDiaL.setEnabled(false);

            // Limit lines are built from mmHg values and only relabelled for KPa, so getLimit()
            // stays in mmHg for showUILayout and fillData. They must be added in the order SYS
            // upper, SYS lower, DIA upper, DIA lower, because later code reads them by index.
            String strSYSUpperLimit = String.valueOf(140);
            LimitLine ll1 = new LimitLine(Float.valueOf(strSYSUpperLimit), strSYSUpperLimit);
            // Show the label in KPa when that unit is selected
            if (mBPUnit == 1) {
                strSYSUpperLimit = String.format("%.1f", 18.66513f);
                ll1.setLabel(strSYSUpperLimit);
            }
            ll1.setTypeface(mTypeface);
            ll1.setTextSize(10f);
            ll1.setTextColor(Color.argb(179, 255, 102, 102));
            ll1.setXOffset(10f);
            // Upper limit labels sit above their line and lower limit labels below theirs.
            ll1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_ABOVE_AXIS);
            ll1.setLineWidth(1f);
            ll1.enableDashedLine(dpDash, dpDash, 0f);
            String strSYSLowerLimit = String.valueOf(100);
            LimitLine ll2 = new LimitLine(Float.valueOf(strSYSLowerLimit), strSYSLowerLimit);
            // Show the label in KPa when that unit is selected
            if (mBPUnit == 1) {
                strSYSLowerLimit = String.format("%.1f", 13.332235f);
                ll2.setLabel(strSYSLowerLimit);
            }
            ll2.setTypeface(mTypeface);
            ll2.setTextSize(10f);
            ll2.setTextColor(0xB34C4C4C);
            ll2.setXOffset(10f);
            ll2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BELOW_AXIS);
            ll2.setLineWidth(1f);
            ll2.enableDashedLine(dpDash, dpDash, 0f);
            String strDIAUpperLimit = String.valueOf(90);
            LimitLine ll3 = new LimitLine(Float.valueOf(strDIAUpperLimit), strDIAUpperLimit);
            // Show the label in KPa when that unit is selected
            if (mBPUnit == 1) {
                strDIAUpperLimit = String.format("%.1f", 11.999012f);
                ll3.setLabel(strDIAUpperLimit);
            }
            ll3.setTypeface(mTypeface);
            ll3.setTextSize(10f);
            ll3.setTextColor(Color.argb(179, 255, 102, 102));
            ll3.setXOffset(10f);
            ll3.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_ABOVE_AXIS);
            ll3.setLineWidth(1f);
            ll3.enableDashedLine(dpDash, dpDash, 0f);
            String strDIALowerLimit = String.valueOf(60);
            LimitLine ll4 = new LimitLine(Float.valueOf(strDIALowerLimit), strDIALowerLimit);
            // Show the label in KPa when that unit is selected
            if (mBPUnit == 1) {
                strDIALowerLimit = String.format("%.1f", 7.9993415f);
                ll4.setLabel(strDIALowerLimit);
            }
            ll4.setTypeface(mTypeface);
            ll4.setTextSize(10f);
            ll4.setTextColor(0xB34C4C4C);
            ll4.setXOffset(10f);
            ll4.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BELOW_AXIS);
            ll4.setLineWidth(1f);
            ll4.enableDashedLine(dpDash, dpDash, 0f);

            // Y bounds stay fixed, and fillData sets them from the limit lines.
            mSysDiaChart.setAutoScaleMinMaxEnabled(false);

            YAxis leftAxis = mSysDiaChart.getAxisLeft();
            leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
            leftAxis.addLimitLine(ll1);
            leftAxis.addLimitLine(ll2);
            leftAxis.addLimitLine(ll3);
            leftAxis.addLimitLine(ll4);
            leftAxis.setTypeface(mTypeface);
            leftAxis.setDrawLimitLinesBehindData(true);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawGridLines(false);
            // Axis labels are off, so the limit-line labels are the only y text.
            leftAxis.setDrawLabels(false);

            leftAxis.setDrawTopYLabelEntry(false);

            // The axis does not have to include zero; fillData sets its minimum just below the
            // lowest limit line.
            leftAxis.setStartAtZero(false);

            if (IsSelfMadeFakeData) {
                float fMaxBP, fMinBP;
                fMaxBP = mSysDiaChart.getAxisLeft().getLimitLines().get(0).getLimit();
                fMinBP = mSysDiaChart.getAxisLeft().getLimitLines().get(3).getLimit();
                if (fMinBP < 0.0f) {
                    fMinBP = 0;
                }
                m_fBPHalfOfNormalRange = (fMaxBP - fMinBP) / 2.0f;
                mSysDiaChart.getLineData().getDataSetByIndex(0).setHalfOfYRange(m_fBPHalfOfNormalRange);
                mSysDiaChart.getLineData().getDataSetByIndex(1).setHalfOfYRange(m_fBPHalfOfNormalRange);
                mSysDiaChart.getLineData().getDataSetByIndex(0).setYMedianInVirtual(fMaxBP - m_fBPHalfOfNormalRange);
                mSysDiaChart.getLineData().getDataSetByIndex(1).setYMedianInVirtual(fMaxBP - m_fBPHalfOfNormalRange);
                float bpReserved4Outlier = m_fBPHalfOfNormalRange * 0.25f;

                YAxis bpLeftAxis = mSysDiaChart.getAxisLeft();
                bpLeftAxis.setAxisMinValue(fMinBP - 1.3f * bpReserved4Outlier);
                bpLeftAxis.setAxisMaxValue(fMaxBP + 0.8f * bpReserved4Outlier);
            }

            mSysDiaChart.getAxisRight().setEnabled(false);

            XAxis xAxis = mSysDiaChart.getXAxis();
            xAxis.setPosition(XAxisPosition.BOTTOM);
            xAxis.setDrawAxisLine(false);
            // A label is requested at every index, and the shared formatter mCxvf decides the
            // text.
            xAxis.setLabelsToSkip(0);
            xAxis.setValueFormatter(mCxvf);

            xAxis.setDrawGridLines(false);
            xAxis.setLabelRotationAngle(0.f);
            xAxis.setAvoidFirstLastClipping(false);
        }
        mSysDiaChart.setDrawMarkerViews(false);

        //Initialize PulseChart
        mPulseChart.setDescription("");
        mPulseChart.setDrawBorders(false);
        mPulseChart.setDrawGridBackground(false);
        Legend l = mPulseChart.getLegend();
        l.setEnabled(false);

        mPulseChart.setDoubleTapToZoomEnabled(false);
        mPulseChart.setPinchZoom(false);
        mPulseChart.setOnlyZoomX(true);
        mPulseChart.setScaleYEnabled(false);
        mPulseChart.setScaleXEnabled(true);

        mPulseChart.setCalculateFormatterEnabled(false);

        if (IsSelfMadeFakeData) {
            mPulseChart.setData(generatePulseData());
        }

        mPulseChart.setMinOffset(5f);
        mPulseChart.setExtraLeftOffset(30f);
        mPulseChart.setExtraRightOffset(13f);
        mPulseChart.setExtraTopOffset(10f);
        mPulseChart.setExtraBottomOffset(5f);
        mPulseChart.setBackgroundColor(0xFFE2EDE3);

        mPulseChart.setHighlightPerDragEnabled(false);

        // Prepare for setOnChartValueSelectedListener()
        mPulseChart.setHighlightPerTapEnabled(true);
        mPulseChart.setHighlightPerLongPressEnabled(true);

        mPulseChart.setMinMaxScaleX(mMinScaleX, mMaxScaleX);

        Legend PulseL = mPulseChart.getLegend();
        PulseL.setEnabled(false);

        // Pulse limits are fixed at 100 and 60. fillData derives a half range of 20, a median of
        // 80, an outlier reserve of 5 and an axis of 55..105 from them.
        String strPulseUpperLimit = String.valueOf(100);
        LimitLine pulseLL1 = new LimitLine(Float.valueOf(strPulseUpperLimit), strPulseUpperLimit);
        pulseLL1.setTypeface(mTypeface);
        pulseLL1.setTextSize(10f);
        pulseLL1.setTextColor(Color.argb(179, 255, 102, 102));
        pulseLL1.setXOffset(10f);
        pulseLL1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_ABOVE_AXIS);
        pulseLL1.setLineWidth(1f);
        pulseLL1.enableDashedLine(dpDash, dpDash, 0f);
        String strPulseLowerLimit = String.valueOf(60);
        LimitLine pulseLL2 = new LimitLine(Float.valueOf(strPulseLowerLimit), strPulseLowerLimit);
        pulseLL2.setTypeface(mTypeface);
        pulseLL2.setTextSize(10f);
        pulseLL2.setTextColor(0xB34C4C4C);
        pulseLL2.setXOffset(10f);
        pulseLL2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BELOW_AXIS);
        pulseLL2.setLineWidth(1f);
        pulseLL2.enableDashedLine(dpDash, dpDash, 0f);


        mPulseChart.setAutoScaleMinMaxEnabled(false);

        YAxis pulseLeftAxis = mPulseChart.getAxisLeft();
        pulseLeftAxis.removeAllLimitLines();
        pulseLeftAxis.addLimitLine(pulseLL1);
        pulseLeftAxis.addLimitLine(pulseLL2);
        pulseLeftAxis.setTypeface(mTypeface);
        pulseLeftAxis.setDrawLimitLinesBehindData(true);
        pulseLeftAxis.setDrawAxisLine(false);
        pulseLeftAxis.setDrawGridLines(false);
        pulseLeftAxis.setDrawLabels(false);

        pulseLeftAxis.setDrawTopYLabelEntry(false);

        pulseLeftAxis.setStartAtZero(false);

        if (IsSelfMadeFakeData) {
            float fMaxPulse, fMinPulse;
            fMaxPulse = mPulseChart.getAxisLeft().getLimitLines().get(0).getLimit();
            fMinPulse = mPulseChart.getAxisLeft().getLimitLines().get(1).getLimit();
            if (fMinPulse < 0.0f) {
                fMinPulse = 0;
            }
            m_fPulseHalfOfNormalRange = (fMaxPulse - fMinPulse) / 2.0f;
            mPulseChart.getLineData().getDataSetByIndex(0).setHalfOfYRange(m_fPulseHalfOfNormalRange);
            mPulseChart.getLineData().getDataSetByIndex(0).setYMedianInVirtual(fMaxPulse - m_fPulseHalfOfNormalRange);
            float pulseReserved4Outlier = m_fPulseHalfOfNormalRange * 0.25f;
            pulseLeftAxis.setAxisMinValue(fMinPulse - pulseReserved4Outlier);
            pulseLeftAxis.setAxisMaxValue(fMaxPulse + pulseReserved4Outlier);
        }

        mPulseChart.getAxisRight().setEnabled(false);

        XAxis pulseXAxis;
        {   // // X-Axis Style // //
            pulseXAxis = mPulseChart.getXAxis();
            pulseXAxis.setPosition(XAxisPosition.BOTTOM);
            pulseXAxis.setDrawAxisLine(false);
            pulseXAxis.setValueFormatter(mCxvf);
            pulseXAxis.setDrawGridLines(false);
            pulseXAxis.setLabelsToSkip(0);
            // Only the main chart draws x labels; the lower charts share its x positions through
            // syncCharts.
            pulseXAxis.setDrawLabels(false);
        }

        //Initialize AVIChart
        mAviChart.setDescription("");
        mAviChart.setDrawBorders(false);
        mAviChart.setDrawGridBackground(false);

        Legend AviL = mAviChart.getLegend();
        AviL.setEnabled(false);

        mAviChart.setDoubleTapToZoomEnabled(false);
        mAviChart.setPinchZoom(false);
        mAviChart.setOnlyZoomX(true);
        mAviChart.setScaleYEnabled(false);
        mAviChart.setScaleXEnabled(true);

        mAviChart.setCalculateFormatterEnabled(false);

        if (IsSelfMadeFakeData) {
            // set data
            mAviChart.setData(this.generateAviData());
        }

        mAviChart.setMinOffset(5f);
        mAviChart.setExtraLeftOffset(30f);
        mAviChart.setExtraRightOffset(13f);
        mAviChart.setExtraTopOffset(10f);
        mAviChart.setExtraBottomOffset(8f);

        mAviChart.setHighlightPerDragEnabled(false);

        // Prepare for setOnChartValueSelectedListener()
        mAviChart.setHighlightPerTapEnabled(true);
        mAviChart.setHighlightPerLongPressEnabled(true);

        mAviChart.setBackgroundColor(0xFFE2EDE3);
        mAviChart.setMinMaxScaleX(mMinScaleX, mMaxScaleX);
        {
            Legend AviL1 = mAviChart.getLegend();
            AviL1.setEnabled(false);

            // Limits depend on the user's age
            ParamSet.Range aviRange = ParamSet.getInstance().getAVIRange(mUsrBirthday);

            // The first AVI lines use the birthday known at creation. fillData asks ParamSet again
            // and moves both lines on every load, so a user change takes effect on reload.
            String strLimit = String.valueOf(aviRange.mUpper);

            LimitLine aviLL1 = new LimitLine(aviRange.mUpper, strLimit);
            aviLL1.setTypeface(mTypeface);
            aviLL1.setTextSize(10f);
            aviLL1.setTextColor(Color.argb(179, 255, 102, 102));
            aviLL1.setXOffset(10f);
            aviLL1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_ABOVE_AXIS);
            aviLL1.setLineWidth(1f);
            aviLL1.enableDashedLine(dpDash, dpDash, 0f);

            strLimit = String.valueOf(aviRange.mLower);
            LimitLine aviLL2 = new LimitLine(aviRange.mLower, strLimit);
            aviLL2.setTypeface(mTypeface);
            aviLL2.setTextSize(10f);
            aviLL2.setTextColor(0xB34C4C4C);
            aviLL2.setXOffset(10f);
            aviLL2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BELOW_AXIS);
            aviLL2.setLineWidth(1f);
            aviLL2.enableDashedLine(dpDash, dpDash, 0f);


            mAviChart.setAutoScaleMinMaxEnabled(false);

            YAxis aviLeftAxis = mAviChart.getAxisLeft();
            aviLeftAxis.removeAllLimitLines();
            aviLeftAxis.addLimitLine(aviLL1);
            aviLeftAxis.addLimitLine(aviLL2);
            aviLeftAxis.setTypeface(mTypeface);
            aviLeftAxis.setDrawLimitLinesBehindData(true);
            aviLeftAxis.setDrawAxisLine(false);
            aviLeftAxis.setDrawGridLines(false);
            aviLeftAxis.setDrawLabels(false);

            aviLeftAxis.setDrawTopYLabelEntry(false);

            aviLeftAxis.setStartAtZero(false);

            if (IsSelfMadeFakeData) {
                float fMaxAvi, fMinAvi;
                fMaxAvi = mAviChart.getAxisLeft().getLimitLines().get(0).getLimit();
                fMinAvi = mAviChart.getAxisLeft().getLimitLines().get(1).getLimit();
                if (fMinAvi < 0.0f) {
                    fMinAvi = 0;
                }
                m_fAVIHalfOfNormalRange = (fMaxAvi - fMinAvi) / 2.0f;
                mAviChart.getLineData().getDataSetByIndex(0).setHalfOfYRange(m_fAVIHalfOfNormalRange);
                mAviChart.getLineData().getDataSetByIndex(0).setYMedianInVirtual(fMaxAvi - m_fAVIHalfOfNormalRange);
                float aviReserved4Outlier = m_fAVIHalfOfNormalRange * 0.25f;
                aviLeftAxis.setAxisMinValue(fMinAvi - 0.6f * aviReserved4Outlier);
                aviLeftAxis.setAxisMaxValue(fMaxAvi + 1.4f * aviReserved4Outlier);
            }

           mAviChart.getAxisRight().setEnabled(false);

            XAxis aviXAxis = mAviChart.getXAxis();
            aviXAxis.setPosition(XAxisPosition.BOTTOM);
            aviXAxis.setDrawAxisLine(false);
            aviXAxis.setValueFormatter(mCxvf);
            aviXAxis.setDrawGridLines(false);
            aviXAxis.setLabelsToSkip(0);
            aviXAxis.setDrawLabels(false);
        }

        //Initialize APIChart
        mApiChart.setDescription("");
        mApiChart.setDrawBorders(false);
        mApiChart.setDrawGridBackground(false);

        Legend ApiL = mApiChart.getLegend();
        ApiL.setEnabled(false);

        mApiChart.setDoubleTapToZoomEnabled(false);
        mApiChart.setPinchZoom(false);
        mApiChart.setOnlyZoomX(true);
        mApiChart.setScaleYEnabled(false);
        mApiChart.setScaleXEnabled(true);

        mApiChart.setCalculateFormatterEnabled(false);

        if (IsSelfMadeFakeData) {
            // set data
            mApiChart.setData(this.generateApiData());
        }

        mApiChart.setMinOffset(5f);
        mApiChart.setExtraLeftOffset(30f);
        mApiChart.setExtraRightOffset(13f);
        mApiChart.setExtraTopOffset(10f);
        mApiChart.setExtraBottomOffset(5f);

        mApiChart.setHighlightPerDragEnabled(false);

        // Prepare for setOnChartValueSelectedListener()
        mApiChart.setHighlightPerTapEnabled(true);
        mApiChart.setHighlightPerLongPressEnabled(true);

        mApiChart.setBackgroundColor(0xFFE2EDE3);
        mApiChart.setMinMaxScaleX(mMinScaleX, mMaxScaleX);
        {
            Legend ApiL1 = mApiChart.getLegend();
            ApiL1.setEnabled(false);

            // Limits depend on the user's age
            ParamSet.Range apiRange = ParamSet.getInstance().getAPIRange(mUsrBirthday);

            // The API lines are set up the same way as the AVI lines, and fillData updates them on
            // every load.
            String strLimit = String.valueOf(apiRange.mUpper);

            LimitLine apiLL1 = new LimitLine(apiRange.mUpper, strLimit);
            apiLL1.setTypeface(mTypeface);
            apiLL1.setTextSize(10f);
            apiLL1.setTextColor(Color.argb(179, 255, 102, 102));
            apiLL1.setXOffset(10f);
            apiLL1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_ABOVE_AXIS);
            apiLL1.setLineWidth(1f);
            apiLL1.enableDashedLine(dpDash, dpDash, 0f);

            strLimit = String.valueOf(apiRange.mLower);
            LimitLine apiLL2 = new LimitLine(apiRange.mLower, strLimit);
            apiLL2.setTypeface(mTypeface);
            apiLL2.setTextSize(10f);
            apiLL2.setTextColor(0xB34C4C4C);
            apiLL2.setXOffset(10f);
            apiLL2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BELOW_AXIS);
            apiLL2.setLineWidth(1f);
            apiLL2.enableDashedLine(dpDash, dpDash, 0f);


            mApiChart.setAutoScaleMinMaxEnabled(false);

            YAxis apiLeftAxis = mApiChart.getAxisLeft();
            apiLeftAxis.removeAllLimitLines();
            apiLeftAxis.addLimitLine(apiLL1);
            apiLeftAxis.addLimitLine(apiLL2);
            apiLeftAxis.setTypeface(mTypeface);
            apiLeftAxis.setDrawLimitLinesBehindData(true);
            apiLeftAxis.setDrawAxisLine(false);
            apiLeftAxis.setDrawGridLines(false);
            apiLeftAxis.setDrawLabels(false);

            apiLeftAxis.setDrawTopYLabelEntry(false);
            apiLeftAxis.setStartAtZero(false);

            if (IsSelfMadeFakeData) {
                float fMaxApi, fMinApi;
                fMaxApi = mApiChart.getAxisLeft().getLimitLines().get(0).getLimit();
                fMinApi = mApiChart.getAxisLeft().getLimitLines().get(1).getLimit();
                if (fMinApi < 0.0f) {
                    fMinApi = 0;
                }
                m_fAPIHalfOfNormalRange = (fMaxApi - fMinApi) / 2.0f;
                mApiChart.getLineData().getDataSetByIndex(0).setHalfOfYRange(m_fAPIHalfOfNormalRange);
                mApiChart.getLineData().getDataSetByIndex(0).setYMedianInVirtual(fMaxApi - m_fAPIHalfOfNormalRange);
                float apiReserved4Outlier = m_fAPIHalfOfNormalRange * 0.25f;
                apiLeftAxis.setAxisMinValue(fMinApi - 0.6f * apiReserved4Outlier);
                apiLeftAxis.setAxisMaxValue(fMaxApi + 1.4f * apiReserved4Outlier);
            }

            mApiChart.getAxisRight().setEnabled(false);

            XAxis apiXAxis = mApiChart.getXAxis();
            apiXAxis.setPosition(XAxisPosition.BOTTOM);
            apiXAxis.setDrawAxisLine(false);
            apiXAxis.setValueFormatter(mCxvf);
            apiXAxis.setDrawGridLines(false);
            apiXAxis.setLabelsToSkip(0);
            apiXAxis.setDrawLabels(false);
        }

        if (IsSelfMadeFakeData == false) {
            // Loads the records, sets the scale limits and selects the last or restored index.
            refreshData();
        } else if ( mRecordCount > 0) {
            mSysDiaChart.zoomInX4(true);
            mPulseChart.zoomInX4(true);
            mAviChart.zoomInX4(true);
            mApiChart.zoomInX4(true);

            int LastXIndex = ((int) mRecordCount - 1);
            if (isToRestoreChartState == false) {
                mSelectedNdx = LastXIndex;
                Log.d("LOG_TAG", "3 : mSelectedNdx =" + mSelectedNdx);
                float xIndex = mSelectedNdx;
                MoveViewJobX.moveViewToX(mSysDiaChart, xIndex);
                MoveViewJobX.moveViewToX(mPulseChart, xIndex);
                MoveViewJobX.moveViewToX(mAviChart, xIndex);
                MoveViewJobX.moveViewToX(mApiChart, xIndex);
            } else { // (isToRestoreChartState == true)
                if (sp.getBoolean("isToRestoreChartState", false)) {
                    Log.d("LOG_TAG", "4.1 : mSelectedNdx =" + mSelectedNdx);
                    if (mSelectedNdx > LastXIndex) {
                        mSelectedNdx = LastXIndex;
                        Log.d("LOG_TAG", "4.1.1 : mSelectedNdx =" + mSelectedNdx);
                    }
                } else {
                    mSelectedNdx = LastXIndex;
                    Log.d("LOG_TAG", "4.2 : mSelectedNdx =" + mSelectedNdx);
                }
            }

            if (isToRestoreChartState == true)
                // Clear the flag for needing to restore Charts
                sp.edit().putBoolean("isToRestoreChartState", false).commit();

            setChartsTouchEnabled(true);
        }

        // With records loaded, any show or hide queued during the load is cancelled, the saved
        // view is reapplied on restore, and one show is queued for the selected index.
        if (mRecordCount > 0) {
            mMsgHandler.removeCallbacks(mHideUICallback);
            mMsgHandler.removeCallbacks(mShowUICallback);
            if (isToRestoreChartState == true) {
                // Sets the saved chart choice first, because setChartsVisibility toggles only the
                // lower charts of that choice.
                setPulseChartShown(mIsPulseChartShown);
                // The charts are hidden here, presumably to avoid drawing the intermediate zoom
                // steps, and shown again once the saved view is applied.
                setChartsVisibility(false);
                // Recomputed after refreshData; the formatter total now matches the loaded count.
                mMinScaleX = mCxvf.getMagnification(LotsMode.MANY.getNum());
                mMaxScaleX = mCxvf.getMagnification(LotsMode.FEW.getNum());
                mScaleX = fScaleX;
                // refreshData left the charts at the largest scale. A saved scale equal to the
                // smallest zooms out by four, and any other smaller one by two. The reached scale
                // is read back from the chart rather than taken from the saved value.
                if (mScaleX != mMaxScaleX) {
                    if (mScaleX == mMinScaleX)
                        mSysDiaChart.zoomOutX4(false);
                    else
                        mSysDiaChart.zoomOutX2(false);
                }
                mScaleX = mSysDiaChart.getScaleX();
                // Points show values and circles only at or above the SEVERAL scale, as
                // applyStyleByScale decides.
                applyStyleByScale();

                // Writing the saved nine values into the touch matrix restores the main chart's
                // scale and translation. centerViewToXY then centers each chart on its saved value
                // coordinates, and the charts are shown again.
                bpMatrix = mSysDiaChart.getViewPortHandler().getMatrixTouch();
                bpMatrix.setValues(bpChartVals);
                mSysDiaChart.centerViewToXY(bpContentCenter[0], bpContentCenter[1], YAxis.AxisDependency.LEFT);
                mPulseChart.centerViewToXY(pulseContentCenter[0], pulseContentCenter[1], YAxis.AxisDependency.LEFT);
                mAviChart.centerViewToXY(aviContentCenter[0], aviContentCenter[1], YAxis.AxisDependency.LEFT);
                mApiChart.centerViewToXY(apiContentCenter[0], apiContentCenter[1], YAxis.AxisDependency.LEFT);
                setChartsVisibility(true);
            }
            // Queued with the same 10 ms delay as a tap. createTimer does nothing if a timer
            // exists, and setting the last-action time starts the 3 s countdown.
            mMsgHandler.postDelayed(mShowUICallback, 10);

            createTimer();
            mlastInvokeForAct = System.nanoTime();
        }

        if (isToRestoreChartState == true) // and no data
            // Clear the flag for needing to restore Charts
            sp.edit().putBoolean("isToRestoreChartState", false).commit();
        return v;
    }

    /**
     * Scrolls all charts to the first record on a date and selects it; monthOfYear is zero-based,
     * as Calendar expects. The date becomes whole seconds since local midnight 2000-01-01, the
     * form fillData reads back. DataCenter returns the first index on or for that date, or a
     * negative value when there is none.
     */
    public void moveViewToXIndex(int year, int monthOfYear, int dayOfMonth) {
        if (mDataCenter != null) {
            GregorianCalendar clndr = new GregorianCalendar();
            // Both set calls leave the millisecond field as it was when the calendar was created,
            // so it cancels in the difference, and dividing by 1000 gives whole seconds.
            clndr.set(2000, 0, 1, 0, 0, 0);
            long milisecs1 = clndr.getTimeInMillis();
            clndr.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            long milisecs2 = clndr.getTimeInMillis();
            long deltaSecs = (milisecs2 - milisecs1) / 1000;
            long XIndex;
            // Get 1st xIndex of the target date in data set
            XIndex = mDataCenter.GetDataIndex(mUsrId, mTimeCode.intValue(), deltaSecs);
            // The found index is kept for the selection before the copy used for scrolling is
            // shifted.
            int XIndexForSelectedNdx = (int)XIndex;

            if (XIndex < 0)
                Log.e("LOG_TAG", "XIndex < 0 : record not found in moveViewToXIndex()!");
            else {
                // Shift the displayed chart half a view window earlier...
                if (mScaleX == mMaxScaleX) {
                    // The current zoom-style is "FEW"...
                    XIndex -= (LotsMode.FEW.getNum() / 2);
                } else if (mScaleX == mMinScaleX) {
                    // The current zoom-style is "MANY"...
                    XIndex -= (LotsMode.MANY.getNum() / 2);
                } else {
                    // The current zoom-style is "SEVERAL"...
                    XIndex -= (LotsMode.SEVERAL.getNum() / 2);
                }
                // Example: a found index of 3 with a half window of 5 gives -2, which is clamped
                // to 0, so the view starts at the first record.
                if (XIndex < 0)
                    XIndex = 0;

                // Stops any running fling so it does not keep scrolling past the new position.
                notifyChartsToStopFlingReaction();
                if (mRecordCount > 0) {
                    MoveViewJobX.moveViewToX(mSysDiaChart, XIndex);
                    MoveViewJobX.moveViewToX(mPulseChart, XIndex);
                    MoveViewJobX.moveViewToX(mAviChart, XIndex);
                    MoveViewJobX.moveViewToX(mApiChart, XIndex);

                    mMsgHandler.removeCallbacks(mHideUICallback);
                    mMsgHandler.removeCallbacks(mShowUICallback);
                    mSelectedNdx = XIndexForSelectedNdx;
                    Log.d("LOG_TAG", "0 : mSelectedNdx =" + mSelectedNdx);
                    // Both queues are cleared so only this show runs, and the last-action time
                    // restarts the countdown to the hide.
                    mMsgHandler.postDelayed(mShowUICallback, 0);
                    mlastInvokeForAct = System.nanoTime();
                }
            }
        }
    }

    /**
     * Builds random SYS and DIA sets over mRecordCount indexes with the same styling as fillData.
     * DIA is 20 plus up to 161 and SYS adds up to 180 on top, so SYS is never below DIA. It
     * replaces m_xVals, which the other generate methods reuse, so it must run before them.
     */
    protected LineData generateSysData() {
        int count = (int) mRecordCount;
        float range = 160.f;
        float mult = 0.0f;
        float val = 0.0f;

        ArrayList<Entry> vals1 = new ArrayList<Entry>();
        ArrayList<Entry> vals2 = new ArrayList<Entry>();

        for (int i = 0; i < count; i++) {
            mult = range + 1;
            val = (float) (Math.random() * mult) + 20;
            vals1.add(new Entry((float) (Math.random() * 180) + val, i));
            vals2.add(new Entry(val, i));
        }


        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(vals1, "SYS");
        set1.setDrawCircles(true);
        set1.setDrawCircleHole(true);
        set1.setLineWidth(1.8f);
        set1.setCircleRadius(mCircleRadius);
        set1.setCircleColor(0xFFDCDDDD);
        set1.setColor(0xFFF39800);
        set1.setDrawFilled(false);
        set1.setDrawHighlightIndicators(false); // disabled the highlight indicator
        if (mBPUnit == 0) {
            // show value in the original unit
            set1.setMultiplierOfValueY(1.0f);
            set1.enableCalcStatiInScreen(mTextSYS, "%.0f");
        } else if (mBPUnit == 1) {
            // show value in the counterpart unit
            set1.setMultiplierOfValueY(0.13332236f);
            set1.enableCalcStatiInScreen(mTextSYS, "%.1f");
        }

        set1.setFillFormatter(new FillFormatter() {
            @Override
            public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                return -10.f; // Ensure no filling to any position
            }
        });

        // create another dataset a give it a type
        LineDataSet set2 = new LineDataSet(vals2, "DIA");
        set2.setDrawCircles(true);
        set2.setDrawCircleHole(true);
        set2.setLineWidth(1.8f);
        set2.setCircleRadius(mCircleRadius);
        set2.setCircleColor(0xFFDCDDDD);
        set2.setColor(0xFF2FCC42);
        set2.setDrawFilled(false);
        set2.setDrawHighlightIndicators(false); // disabled the highlight indicator
        if (mBPUnit == 0) {
            // show value in the original unit
            set2.setMultiplierOfValueY(1.0f);
            set2.enableCalcStatiInScreen(mTextDIA, "%.0f");
        } else if (mBPUnit == 1) {
            // show value in the counterpart unit
            set2.setMultiplierOfValueY(0.13332236f);
            set2.enableCalcStatiInScreen(mTextDIA, "%.1f");
        }
        set2.setFillFormatter(new FillFormatter() {
            @Override
            public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                return -10.f; // Ensure no filling to any position
            }
        });

        // DIA value text is drawn below its point.
        set2.setValuePosition(ValuePosition.VALUE_POSITION_DOWN);

        ArrayList<LineDataSet> sets = new ArrayList<LineDataSet>();
        sets.add(set1);
        sets.add(set2);

        m_xVals = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        GregorianCalendar clndr = new GregorianCalendar();
        clndr.set(2015, 11, 3, 14, 00, 00);
        for (int i = 0; i < count; i++) {
            // Each step adds 21 days and i + 10 minutes, so the labels rise strictly and the
            // minute offsets grow by one each time.
            clndr.add(Calendar.DATE, 21);
            clndr.add(Calendar.MINUTE, (i + 10));
            m_xVals.add(sdf.format(clndr.getTime()));
        }

        LineData data = new LineData(m_xVals, sets);
        data.setValueTypeface(mTypeface);
        data.setValueTextSize(10f);
        data.setDrawValues(true);
        if (mBPUnit == 0) {
            data.setValueFormatter(new DefaultValueFormatter(0));
        } else if (mBPUnit == 1) {
            data.setValueFormatter(new DefaultValueFormatter(1));
        }
        return data;
    }

    /**
     * Random pulse entries from 40 up to, but not including, 111 over mRecordCount indexes, styled
     * like fillData. It reuses m_xVals, so generateSysData must have run first.
     */
    protected LineData generatePulseData() {
        int count = (int) mRecordCount;
        float range = 70.f;
        float val = 0.f;

        ArrayList<Entry> vals1 = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            float mult = range + 1;
            val = 40 + (float) (Math.random() * mult);
            vals1.add(new Entry(val, i));
        }


        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(vals1, "Pulse");
        set1.setDrawCircles(true);
        set1.setDrawCircleHole(true);
        set1.setLineWidth(1.8f);
        set1.setCircleRadius(mCircleRadius);
        set1.setCircleColor(0xFFDCDDDD);
        set1.setColor(0xFFE60012);
        set1.setDrawFilled(false);
        set1.setFillAlpha(0x88);
        set1.setDrawHighlightIndicators(false); // disabled the highlight indicator
        set1.enableCalcStatiInScreen(mTextPulse, "%.0f");

        set1.setFillFormatter(new FillFormatter() {
            @Override
            public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                return -10.f; // Ensure no filling to any position
            }
        });

        ArrayList<LineDataSet> sets = new ArrayList<LineDataSet>();
        sets.add(set1);

        // create a data object with the datasets
        LineData data = new LineData(m_xVals, sets);
        data.setValueTypeface(mTypeface);
        data.setValueTextSize(10f);
        data.setDrawValues(true);
        data.setValueFormatter(new DefaultValueFormatter(0));
        return data;
    }

    /**
     * Random API entries from 10 up to, but not including, 46 over mRecordCount indexes. It reuses
     * m_xVals from generateSysData.
     */
    protected LineData generateApiData() {
        int count = (int) mRecordCount;
        float range = 35.f;
        float val = 0.0f;

        ArrayList<Entry> vals1 = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            float mult = range + 1;
            val = 10 + (float) (Math.random() * mult);
            vals1.add(new Entry(val, i));
        }


        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(vals1, "API");
        set1.setDrawCircles(true);
        set1.setDrawCircleHole(true);
        set1.setLineWidth(1.8f);
        set1.setCircleRadius(mCircleRadius);
        set1.setCircleColor(0xFFDCDDDD);
        set1.setColor(0xFF036EB8);
        set1.setDrawFilled(false);
        set1.setFillAlpha(0x88);
        set1.setDrawHighlightIndicators(false); // disabled the highlight indicator
        set1.enableCalcStatiInScreen(mTextAPI, "%.0f");

        set1.setFillFormatter(new FillFormatter() {
            @Override
            public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                return -10.f; // Ensure no filling to any position
            }
        });

        ArrayList<LineDataSet> sets = new ArrayList<LineDataSet>();
        sets.add(set1);

        // create a data object with the datasets
        LineData data = new LineData(m_xVals, sets);
        data.setValueTypeface(mTypeface);
        data.setValueTextSize(10f);
        data.setDrawValues(true);
        data.setValueFormatter(new DefaultValueFormatter(0));
        return data;
    }

    /**
     * Random AVI entries from 10 up to, but not including, 46 over mRecordCount indexes. It reuses
     * m_xVals from generateSysData.
     */
    protected LineData generateAviData() {
        int count = (int) mRecordCount;
        float range = 35.f;
        float val = 0.0f;

        ArrayList<Entry> vals1 = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            float mult = range + 1;
            val = 10 + (float) (Math.random() * mult);
            vals1.add(new Entry(val, i));
        }


        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(vals1, "AVI");
        set1.setColor(0xFF601986);
        set1.setDrawCircles(true);
        set1.setDrawCircleHole(true);
        set1.setLineWidth(1.8f);
        set1.setCircleRadius(mCircleRadius);
        set1.setCircleColor(0xFFDCDDDD);
        set1.setDrawFilled(false);
        set1.setFillAlpha(0x88);
        set1.setDrawHighlightIndicators(false); // disabled the highlight indicator
        set1.enableCalcStatiInScreen(mTextAVI, "%.0f");

        set1.setFillFormatter(new FillFormatter() {
            @Override
            public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                return -10.f; // Ensure no filling to any position
            }
        });

        ArrayList<LineDataSet> sets = new ArrayList<LineDataSet>();
        sets.add(set1);

        // create a data object with the datasets
        LineData data = new LineData(m_xVals, sets);
        data.setValueTypeface(mTypeface);
        data.setValueTextSize(10f);
        data.setDrawValues(true);
        data.setValueFormatter(new DefaultValueFormatter(0));
        return data;
    }

    /**
     * Switches the lower area between pulse and the AVI/API pair: legend icon, average icon,
     * label, statistic text and chart. It then records the choice that setChartsVisibility,
     * syncCharts (visible charts only) and onSaveInstanceState rely on.
     */
    public void setPulseChartShown(boolean enabled) {
        if (enabled == true) {
            /* Legends Visibility */
            mLegendAVI.setVisibility(View.GONE);
            mLegendAPI.setVisibility(View.GONE);
            mLegendPulse.setVisibility(View.VISIBLE);
            mImgAvgAVI.setVisibility(View.GONE);
            mImgAvgAPI.setVisibility(View.GONE);
            mImgAvgPulse.setVisibility(View.VISIBLE);
            mLabelAVI.setVisibility(View.GONE);
            mLabelAPI.setVisibility(View.GONE);
            mLabelPulse.setVisibility(View.VISIBLE);
            mTextAVI.setVisibility(View.GONE);
            mTextAPI.setVisibility(View.GONE);
            mTextPulse.setVisibility(View.VISIBLE);
            // charts Visibility
            mAviChart.setVisibility(View.GONE);
            mApiChart.setVisibility(View.GONE);
            mPulseChart.setVisibility(View.VISIBLE);
        } else {
            /* Legends Visibility */
            mLegendPulse.setVisibility(View.GONE);
            mLegendAVI.setVisibility(View.VISIBLE);
            mLegendAPI.setVisibility(View.VISIBLE);
            mImgAvgPulse.setVisibility(View.GONE);
            mImgAvgAVI.setVisibility(View.VISIBLE);
            mImgAvgAPI.setVisibility(View.VISIBLE);
            mLabelPulse.setVisibility(View.GONE);
            mLabelAVI.setVisibility(View.VISIBLE);
            mLabelAPI.setVisibility(View.VISIBLE);
            mTextPulse.setVisibility(View.GONE);
            mTextAVI.setVisibility(View.VISIBLE);
            mTextAPI.setVisibility(View.VISIBLE);
            // charts Visibility
            mPulseChart.setVisibility(View.GONE);
            mAviChart.setVisibility(View.VISIBLE);
            mApiChart.setVisibility(View.VISIBLE);
        }
        mIsPulseChartShown = enabled;
    }

    /**
     * Touches only the main chart and the lower charts of the current choice, so
     * setPulseChartShown must run first. INVISIBLE keeps their layout space while hidden.
     */
    public void setChartsVisibility(boolean visibile) {
        if (visibile == true) {
            mSysDiaChart.setVisibility(View.VISIBLE);
            if (mIsPulseChartShown) {
                mPulseChart.setVisibility(View.VISIBLE);
            } else {
                mAviChart.setVisibility(View.VISIBLE);
                mApiChart.setVisibility(View.VISIBLE);
            }
        } else {
            mSysDiaChart.setVisibility(View.INVISIBLE);
            if (mIsPulseChartShown) {
                mPulseChart.setVisibility(View.INVISIBLE);
            } else {
                mAviChart.setVisibility(View.INVISIBLE);
                mApiChart.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Applies to all four charts at once. refreshData turns touch off while it reloads and back on
     * only when records were loaded.
     */
    public void setChartsTouchEnabled(boolean enabled) {
        mSysDiaChart.setTouchEnabled(enabled);
        mPulseChart.setTouchEnabled(enabled);
        mAviChart.setTouchEnabled(enabled);
        mApiChart.setTouchEnabled(enabled);
    }

    /**
     * Attached to the overlay frame above the charts. It feeds each touch to a gesture detector
     * and a scale detector, then passes a copy moved to y = 0 to all four charts so they pan and
     * zoom together. Taps and long presses become main-chart highlights, upward flings switch the
     * lower charts, and syncCharts keeps the lower charts' x scale and translation equal to the
     * main chart's.
     */
    class CustomGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

        /**
         * The charts are captured when the listener is built, so it must be created after the
         * chart fields are set, as onCreateView does.
         */
        private final LineChart mSrcChart;
        private final LineChart[] mDstCharts;

        /**
         * Pixel thresholds: a fling counts as horizontal beyond 30 px in x and as upward beyond 20
         * px in y.
         */
        final int X_DISTANCE_THRESHOLD = 30;
        final int Y_DISTANCE_THRESHOLD = 20;

        private GestureDetector mDetector;
        private ScaleGestureDetector mScaleDetector;
        private float mStartScale, mEndScale;

        public CustomGestureListener() {
            mSrcChart = mSysDiaChart;
            mDstCharts = new LineChart[]{mPulseChart, mAviChart, mApiChart};
        }

        public CustomGestureListener(Context context) {
            this(context, null, null);
        }

        /**
         * Detectors passed in are used as given, and null ones are built with this object as their
         * listener.
         */
        public CustomGestureListener(Context context, GestureDetector gd, ScaleGestureDetector sgd) {
            mSrcChart = mSysDiaChart;
            mDstCharts = new LineChart[]{mPulseChart, mAviChart, mApiChart};
            // Create a new gesture detector
            mDetector = gd == null ? new GestureDetector(context, this) : gd;
            mScaleDetector = sgd == null ? new ScaleGestureDetector(context, this) : sgd;
        }

        public GestureDetector getDetector() {
            return mDetector;
        }

        public ScaleGestureDetector getScaleDetector() {
            return mScaleDetector;
        }

        // Copy the x-scale and x-translation of the main chart to the visible sub charts
        public void syncCharts() {
            float srcVals[] = new float[9];
            float dstVals[] = new float[9];
            Matrix srcMatrix = mSrcChart.getViewPortHandler().getMatrixTouch();
            srcMatrix.getValues(srcVals);
            // Hidden charts are skipped and take the main chart's values at the next sync after
            // they are shown. Each chart keeps its own y scale and y translation, and refresh with
            // invalidate true applies the new matrix and redraws.
            for (Chart dstChart : mDstCharts) {
                if (dstChart.getVisibility() == View.VISIBLE) {
                    Matrix dstMatrix = dstChart.getViewPortHandler().getMatrixTouch();
                    dstMatrix.getValues(dstVals);
                    dstVals[Matrix.MTRANS_X] = srcVals[Matrix.MTRANS_X];
                    dstVals[Matrix.MSCALE_X] = srcVals[Matrix.MSCALE_X];
                    dstMatrix.setValues(dstVals);
                    dstChart.getViewPortHandler().refresh(dstMatrix, dstChart, true);
                }
            }
        }

        /**
         * A pinch hides the marker at once, and a queued show is dropped so it cannot bring the
         * marker back during the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mStartScale = detector.getScaleFactor();
            mMsgHandler.removeCallbacks(mShowUICallback);
            mMsgHandler.postDelayed(mHideUICallback, 0);
            return true;
        }

        /**
         * The detector factor is only stored; the charts scale from the forwarded touch events,
         * and updateScale reads the main chart's result.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mStartScale = detector.getScaleFactor();
            updateScale();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mEndScale = detector.getScaleFactor();
            updateScale();
        }

        /**
         * Restyles only when the main chart's scale has changed since the last check, then syncs
         * the lower charts. Without records only the sync runs.
         */
        private void updateScale() {
            if (mRecordCount > 0) {
                if (mScaleX != mSysDiaChart.getScaleX()) {
                    mScaleX = mSysDiaChart.getScaleX();

                    applyStyleByScale();
                }
            }

            syncCharts();
        }

        /**
         * Selects the point under the finger on the main chart, whichever chart was pressed; only
         * x matters because the event is moved to the top edge. The main chart then reports the
         * selection to its value-selected listener, which queues the marker.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("LOG_TAG", "onLongPress...detected");
            // Counts as user activity, so SecTask measures idle time from this press.
            mlastInvokeForAct = System.nanoTime();
            final MotionEvent me = MotionEvent.obtain(e);

            // Move main chart's touch point corresponding to the current point in the subchart
            me.offsetLocation(0, -e.getY());
            Highlight h = mSrcChart.getHighlightByTouchPoint(me.getX(), me.getY());
            if (h != null) {
                // Refresh chart
                mSrcChart.highlightTouch(h);
            }

            me.recycle();
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d("LOG_TAG", "onShowPress...detected");
        }

        /**
         * Same as onLongPress followed by syncCharts; returning true marks the tap as handled.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("LOG_TAG", "onSingleTapUp...detected");
            mlastInvokeForAct = System.nanoTime();
            final MotionEvent me = MotionEvent.obtain(e);

            // Move main chart's touch point corresponding to the current point in the subchart
            me.offsetLocation(0, -e.getY());
            Highlight h = mSrcChart.getHighlightByTouchPoint(me.getX(), me.getY());
            if (h != null) {
                // Refresh chart
                mSrcChart.highlightTouch(h);
            }

            me.recycle();

            syncCharts();

            return true;
        }

        /**
         * Ignored without records, without both events, or for two-finger gestures. An upward
         * swipe that did not start on the main chart, moving up more than 20 px and more than it
         * moves sideways, toggles the lower charts with a 500 ms slide and fade. A horizontal
         * swipe over 30 px only hides the marker. Example: y from 400 to 350 with x moving 10
         * gives distanceY -50, so the charts switch.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean retFlag = false;

            // To exclude some unexpected conditions...
            if (mRecordCount <= 0)
                return retFlag;
            if (e1 == null || e2 == null)
                return retFlag;
            if (e2.getPointerCount() == 2)
                return retFlag;

            final float distanceX = e2.getX() - e1.getX();
            final float distanceY = e2.getY() - e1.getY();

            //NOTE: stop triggering vertical-fling event while canvas is touched in SysDiaChart.
            if (!mIsSysDiaChartTouched &&
                    -distanceY > Y_DISTANCE_THRESHOLD && Math.abs(distanceY) > Math.abs(distanceX)) {
                // Upward fling: switch between the Pulse chart and the AVI/API charts
                mPulseChart.clearAnimation();
                mAviChart.clearAnimation();
                mApiChart.clearAnimation();

                if (mPulseChart.getVisibility() == View.GONE) {
                    Log.d("LOG_TAG", "onFling(): Show Pulse Chart");
                    setPulseChartShown(true);
                    // The pulse chart slides up from 120 dp below while fading in; the AVI/API
                    // pair uses 60 dp.
                    Animation amTranslate = new TranslateAnimation(0, 0, Utils.convertDpToPixel(120.f), 0);
                    amTranslate.setDuration(500);
                    amTranslate.setRepeatCount(0);
                    Animation amAlpha = new AlphaAnimation(0.f, 1.f);
                    amAlpha.setDuration(500);
                    amAlpha.setRepeatCount(0);

                    AnimationSet amSet = new AnimationSet(false);
                    amSet.addAnimation(amTranslate);
                    amSet.addAnimation(amAlpha);
                    mPulseChart.startAnimation(amSet);
                } else {
                    Log.d("LOG_TAG", "onFling(): Show Api/Avi Charts");
                    setPulseChartShown(false);
                    Animation amTranslate = new TranslateAnimation(0, 0, Utils.convertDpToPixel(60.f), 0);
                    amTranslate.setDuration(500);
                    amTranslate.setRepeatCount(0);
                    Animation amAlpha = new AlphaAnimation(0.f, 1.f);
                    amAlpha.setDuration(500);
                    amAlpha.setRepeatCount(0);

                    AnimationSet amSet = new AnimationSet(false);
                    amSet.addAnimation(amTranslate);
                    amSet.addAnimation(amAlpha);
                    mAviChart.startAnimation(amSet);
                    mApiChart.startAnimation(amSet);
                }

                mMsgHandler.removeCallbacks(mShowUICallback);
                mMsgHandler.postDelayed(mHideUICallback, 0);
            } else if (Math.abs(distanceX) > X_DISTANCE_THRESHOLD && Math.abs(distanceX) > Math.abs(distanceY)) {
                // Horizontal fling
                Log.d("LOG_TAG", "onFling(): distanceX:" + distanceX + " velocityX:" + velocityX);
                mMsgHandler.removeCallbacks(mShowUICallback);
                mMsgHandler.postDelayed(mHideUICallback, 0);
            }
            retFlag = super.onFling(e1, e2, velocityX, velocityY);
            return retFlag;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e2.getPointerCount() == 1) {
            } else if (e2.getPointerCount() == 2) {
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Returning true lets GestureDetector go on to report scrolls, flings and taps for this
         * gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Only logs the position; double-tap zoom is turned off on every chart.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            Log.d("LOG_TAG", "Double Tapped at: (" + x + "," + y + ")");

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        /**
         * Consumes every overlay touch except a null event. State is updated first, then both
         * detectors see the event and may fire the callbacks above. Last, each chart gets a copy
         * moved to y = 0, so all charts pan and zoom along x from the same coordinates.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean ret = true;
            if (motionEvent == null) {
                return false;
            } else {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Check if this is in the "mSysDiaChart" region
                        Log.d("LOG_TAG", "milisec@" + System.nanoTime() / 1000000 + " onTouch/ACTION_DOWN");
                        // Overlay coordinates are tested against the main chart's hit rectangle,
                        // which is given in its parent's coordinates.
                        Rect rect = new Rect();
                        mSysDiaChart.getHitRect(rect);
                        mIsSysDiaChartTouched = rect.contains((int) motionEvent.getX(), (int) motionEvent.getY());

                        // A finger down cancels a queued hide and sets the last-action time to -1,
                        // so the marker stays up during the touch.
                        mMsgHandler.removeCallbacks(mHideUICallback);

                        mlastInvokeForAct = -1;
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("LOG_TAG", "milisec@" + System.nanoTime() / 1000000 + " onTouch/ACTION_UP");
                        // Lifting the finger starts the idle countdown and picks up any scale
                        // change from the gesture.
                        mlastInvokeForAct = System.nanoTime();
                        updateScale();
                        break;
                }
                mScaleDetector.onTouchEvent(motionEvent);

                mDetector.onTouchEvent(motionEvent);

                // let the touched motion event to be passed to all the charts including mSysDiaChart
                final MotionEvent me = MotionEvent.obtain(motionEvent);
                // Move the event to the top edge so every chart receives the same y
                me.offsetLocation(0, -motionEvent.getY());
                mSysDiaChart.onTouchEvent(me);
                mPulseChart.onTouchEvent(me);
                mAviChart.onTouchEvent(me);
                mApiChart.onTouchEvent(me);
                me.recycle();
            }

            return ret;
        }

    }

    /**
     * At or above the SEVERAL magnification, values and circles are drawn; below it both are off.
     * Values are first switched off for the whole LineData, including any highlight sets, and then
     * on for the record sets only, so highlight sets show no value text. The method needs data on
     * all four charts, which fillData provides whenever mRecordCount is above 0.
     */
    private void applyStyleByScale() {
        boolean isShowValues = false;

        if (mRecordCount > 0) {
            if (mScaleX >= mCxvf.getMagnification(LotsMode.SEVERAL.getNum()))
                isShowValues = true;

            if (isShowValues) {
                mSysDiaChart.getData().setDrawValues(false);
                mSysDiaChart.getData().getDataSetByIndex(0).setDrawValues(true);
                mSysDiaChart.getData().getDataSetByIndex(1).setDrawValues(true);
                mSysDiaChart.getData().getDataSetByIndex(0).setDrawCircles(isShowValues);
                mSysDiaChart.getData().getDataSetByIndex(1).setDrawCircles(isShowValues);
                mPulseChart.getData().setDrawValues(false);
                mPulseChart.getData().getDataSetByIndex(0).setDrawValues(true);
                mPulseChart.getData().getDataSetByIndex(0).setDrawCircles(isShowValues);
                mAviChart.getData().setDrawValues(false);
                mAviChart.getData().getDataSetByIndex(0).setDrawValues(true);
                mAviChart.getData().getDataSetByIndex(0).setDrawCircles(isShowValues);
                mApiChart.getData().setDrawValues(false);
                mApiChart.getData().getDataSetByIndex(0).setDrawValues(true);
                mApiChart.getData().getDataSetByIndex(0).setDrawCircles(isShowValues);
            } else {
                mSysDiaChart.getData().setDrawValues(isShowValues);
                mSysDiaChart.getData().getDataSetByIndex(0).setDrawCircles(isShowValues);
                mSysDiaChart.getData().getDataSetByIndex(1).setDrawCircles(isShowValues);
                mPulseChart.getData().setDrawValues(isShowValues);
                mPulseChart.getData().getDataSetByIndex(0).setDrawCircles(isShowValues);
                mAviChart.getData().setDrawValues(isShowValues);
                mAviChart.getData().getDataSetByIndex(0).setDrawCircles(isShowValues);
                mApiChart.getData().setDrawValues(isShowValues);
                mApiChart.getData().getDataSetByIndex(0).setDrawCircles(isShowValues);
            }
        }
    }

    // Sends a synthetic down/up pair to every chart to stop an ongoing fling
    private void notifyChartsToStopFlingReaction() {
        if (mSysDiaChart != null) {
            try {
                // All four charts get a down event at (0, 0) before any of them gets the matching
                // up. If any dispatch throws, the error is logged and the remaining events are
                // skipped.
                mSysDiaChart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                mPulseChart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                mAviChart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                mApiChart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                mSysDiaChart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                mPulseChart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                mAviChart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                mApiChart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
            } catch (Exception e) {
                Log.e("LOG_TAG", "Charts' dispatchTouchEvent cause: " + e.getMessage());
            }
        }
    }

    /**
     * Reloads the records for the current user and time code into all four charts and resets the
     * view. It sets the scale limits, zooms in, scrolls to the last record or keeps the restored
     * index, and queues a show 10 ms later. Call it only after onCreateView, since the progress
     * and marker views are used at once. With no records the charts are left empty, the scale is
     * pinned to 1 and the no-data text is shown.
     */
    public void refreshData() {
        notifyChartsToStopFlingReaction();
        Log.d("LOG_TAG", "refreshData():" + toString());

        mflLoadingProgressBar.setVisibility(View.VISIBLE);

        // Cancel a pending show so it cannot run while the charts are reloading
        mMsgHandler.removeCallbacks(mShowUICallback);

        mrlMarkerView.setVisibility(View.INVISIBLE);
        mIsHideUI = true;

        if (mSysDiaChart == null) {
            Log.d("LOG_TAG", "mSysDiaChart == null");
        } else {
            setChartsTouchEnabled(false);

            // Clearing drops the old data sets, including any highlight sets, before fillData sets
            // new data.
            mSysDiaChart.clear();
            mPulseChart.clear();
            mApiChart.clear();
            mAviChart.clear();

            fillData();

            // The formatter total must match the new count before the magnifications are read.
            mCxvf.setTotal(mRecordCount);

            // With no records the scale range collapses to 1..1, so the empty charts do not zoom.
            if (mRecordCount == 0) {
                mMaxScaleX = 1f;
                mMinScaleX = 1f;
                mScaleX = 1f;
            } else {
                mMinScaleX = mCxvf.getMagnification(LotsMode.MANY.getNum());
                mMaxScaleX = mCxvf.getMagnification(LotsMode.FEW.getNum());
                mScaleX = mMaxScaleX;
            }
            mSysDiaChart.setMinMaxScaleX(mMinScaleX, mMaxScaleX);
            mPulseChart.setMinMaxScaleX(mMinScaleX, mMaxScaleX);
            mAviChart.setMinMaxScaleX(mMinScaleX, mMaxScaleX);
            mApiChart.setMinMaxScaleX(mMinScaleX, mMaxScaleX);

            if (mRecordCount > 0) {
                // All four charts zoom by the same step, which keeps them aligned before the
                // scroll below.
                mSysDiaChart.zoomInX4(true);
                mPulseChart.zoomInX4(true);
                mAviChart.zoomInX4(true);
                mApiChart.zoomInX4(true);

                SharedPreferences sp = mSP;
                boolean isToRestoreChartState = sp.getBoolean("isToRestoreChartState", false);
                int LastXIndex = ((int) mRecordCount - 1);
                // Without a restore the last record is selected and scrolled to. On restore the
                // saved index is kept but clamped to the last index, for example a saved 120 with
                // 100 records becomes 99, and the saved view is left to onCreateView.
                if (isToRestoreChartState == false) {
                    mSelectedNdx = LastXIndex;
                    Log.d("LOG_TAG", "5 : mSelectedNdx =" + mSelectedNdx);
                    float xIndex = mSelectedNdx;
                    MoveViewJobX.moveViewToX(mSysDiaChart, xIndex);
                    MoveViewJobX.moveViewToX(mPulseChart, xIndex);
                    MoveViewJobX.moveViewToX(mAviChart, xIndex);
                    MoveViewJobX.moveViewToX(mApiChart, xIndex);
                } else { // (isToRestoreChartState == true)
                    Log.d("LOG_TAG", "6.0 : mSelectedNdx =" + mSelectedNdx);
                    if (sp.getBoolean("isToRestoreChartState", false)) {
                        Log.d("LOG_TAG", "6.1 : mSelectedNdx =" + mSelectedNdx);
                        if (mSelectedNdx > LastXIndex) {
                            mSelectedNdx = LastXIndex;
                            Log.d("LOG_TAG", "6.1.1 : mSelectedNdx =" + mSelectedNdx);
                        }
                    } else {
                        mSelectedNdx = LastXIndex;
                        Log.d("LOG_TAG", "6.2 : mSelectedNdx =" + mSelectedNdx);
                    }
                }

                mMsgHandler.removeCallbacks(mHideUICallback);
                mMsgHandler.removeCallbacks(mShowUICallback);
                mMsgHandler.postDelayed(mShowUICallback, 10);
                mlastInvokeForAct = System.nanoTime();

                // Cleared after use here; onCreateView read its own copy of the flag before
                // calling this, so its restore still runs.
                if (isToRestoreChartState == true)
                    // Clear the flag for needing to restore Charts
                    sp.edit().putBoolean("isToRestoreChartState", false).commit();

                setChartsTouchEnabled(true);
                // With records present the no-data message is hidden.
                mtvNodata.setVisibility(View.GONE);
            } else {
                mSysDiaChart.invalidate();
                mPulseChart.invalidate();
                mAviChart.invalidate();
                mApiChart.invalidate();
                mtvNodata.setVisibility(View.VISIBLE);
            }
            mflLoadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds all chart data from DataCenter. It counts the records, reads them row by row into
     * five entry lists and the label list, and builds the styled data sets. It then derives each
     * chart's half range, median and y-axis bounds from its limit lines. The half ranges are reset
     * to their defaults first and keep them when there are no records.
     */
    private void fillData() {
        m_fBPHalfOfNormalRange = 80.0f;
        m_fPulseHalfOfNormalRange = 12.0f;
        m_fAVIHalfOfNormalRange = 2.0f;
        m_fAPIHalfOfNormalRange = 2.0f;

        mTextSYS.setText(" ");
        mTextDIA.setText(" ");
        mTextPulse.setText(" ");
        mTextAPI.setText(" ");
        mTextAVI.setText(" ");

        if (mDataCenter != null) {
            // Count the records of the user in the selected time period
            mRecordCount = mDataCenter.GetDataCount(mUsrId, mTimeCode.intValue(), -1/* all available records */);

            // The count just read also bounds the loop below, so the cursor is read for exactly
            // mRecordCount rows.
            if (mRecordCount != 0) {
                // read records from the database
                Cursor queryResult = mDataCenter.GetDataSets(mUsrId, mTimeCode.intValue(), -1/* all available records */);

                // A new cursor sits before its first row, so it is moved there before reading.
                queryResult.moveToFirst();

                ArrayList<Entry> sysVals1 = new ArrayList<Entry>();
                ArrayList<Entry> sysVals2 = new ArrayList<Entry>();
                ArrayList<Entry> pulseVals = new ArrayList<Entry>();
                ArrayList<Entry> apiVals = new ArrayList<Entry>();
                ArrayList<Entry> aviVals = new ArrayList<Entry>();

                // Column indexes of the query result
                final int IndexOf_db_epoch_time = 0; // seconds since 2000-01-01
                final int IndexOf_db_sys = 3;
                final int IndexOf_db_dia = 4;
                final int IndexOf_db_pulse = 5;
                final int IndexOf_db_avi = 6;
                final int IndexOf_db_api = 7;

                m_xVals = new ArrayList<String>();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                GregorianCalendar clndr = new GregorianCalendar();


                for (int i = 0; i < mRecordCount; i++) {
                    // Convert seconds since 2000-01-01 to a date
                    clndr.set(2000, 0, 1, 0, 0, 0);
                    // The calendar is reset to 2000-01-01 for every row, because add would
                    // otherwise build on the previous row; the seconds are added as an int.
                    clndr.add(Calendar.SECOND, Long.valueOf(queryResult.getLong(IndexOf_db_epoch_time)).intValue());
                    m_xVals.add(sdf.format(clndr.getTime()));
                    // Every list gets x index i for this row, which ties SYS, DIA, pulse, AVI, API
                    // and label i together.
                    sysVals1.add(new Entry(queryResult.getInt(IndexOf_db_sys), i));
                    sysVals2.add(new Entry(queryResult.getInt(IndexOf_db_dia), i));
                    pulseVals.add(new Entry(queryResult.getInt(IndexOf_db_pulse), i));
                    // AVI and API are stored as tenths; a stored 83 becomes 8.3.
                    aviVals.add(new Entry(0.1f * (queryResult.getInt(IndexOf_db_avi)), i));
                    apiVals.add(new Entry(0.1f * (queryResult.getInt(IndexOf_db_api)), i));
                    queryResult.moveToNext();
                }
                // Closed once every row has been read.
                queryResult.close();

                LineDataSet sysSet1, sysSet2, pulseSet1, apiSet1, aviSet1;

                // create a dataset and give it a type
                sysSet1 = new LineDataSet(sysVals1, "SYS");
                sysSet1.setDrawCircles(true);
                sysSet1.setDrawCircleHole(true);
                sysSet1.setLineWidth(1.8f);
                sysSet1.setCircleRadius(mCircleRadius);
                sysSet1.setCircleColor(0xFFDCDDDD);
                sysSet1.setColor(0xFFF39800);
                sysSet1.setDrawFilled(false);
                sysSet1.setDrawHighlightIndicators(false);
                // The multiplier scales the values this set displays and writes into mTextSYS,
                // with zero or one decimal. The entries themselves stay in mmHg.
                if (mBPUnit == 0) {
                    // show value in the original unit
                    sysSet1.setMultiplierOfValueY(1.0f);
                    sysSet1.enableCalcStatiInScreen(mTextSYS, "%.0f");
                } else if (mBPUnit == 1) {
                    // show value in the counterpart unit
                    sysSet1.setMultiplierOfValueY(0.13332236f);
                    sysSet1.enableCalcStatiInScreen(mTextSYS, "%.1f");
                }
                sysSet1.setFillFormatter(new FillFormatter() {
                    @Override
                    public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                        return -10.f; // Ensure no filling to any position
                    }
                });


                sysSet2 = new LineDataSet(sysVals2, "DIA");
                sysSet2.setDrawCircles(true);
                sysSet2.setDrawCircleHole(true);
                sysSet2.setLineWidth(1.8f);
                sysSet2.setCircleRadius(mCircleRadius);
                sysSet2.setCircleColor(0xFFDCDDDD);
                sysSet2.setColor(0xFF2FCC42);
                sysSet2.setDrawFilled(false);
                sysSet2.setDrawHighlightIndicators(false);

                if (mBPUnit == 0) {
                    // show value in the original unit
                    sysSet2.setMultiplierOfValueY(1.0f);
                    sysSet2.enableCalcStatiInScreen(mTextDIA, "%.0f");
                } else if (mBPUnit == 1) {
                    // show value in the counterpart unit
                    sysSet2.setMultiplierOfValueY(0.13332236f);
                    sysSet2.enableCalcStatiInScreen(mTextDIA, "%.1f");
                }
                sysSet2.setFillFormatter(new FillFormatter() {

                    @Override
                    public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                        return -10.f; // Ensure no filling to any position
                    }
                });
                sysSet2.setValuePosition(ValuePosition.VALUE_POSITION_DOWN);

                // create a dataset and give it a type
                pulseSet1 = new LineDataSet(pulseVals, "Pulse");
                pulseSet1.setDrawCircles(true);
                pulseSet1.setDrawCircleHole(true);
                pulseSet1.setLineWidth(1.8f);
                pulseSet1.setCircleRadius(mCircleRadius);
                pulseSet1.setCircleColor(0xFFDCDDDD);
                pulseSet1.setColor(0xFFE60012);
                pulseSet1.setDrawFilled(false);
                pulseSet1.setFillAlpha(0x88);
                pulseSet1.setDrawHighlightIndicators(false);

                pulseSet1.enableCalcStatiInScreen(mTextPulse, "%.0f");
                pulseSet1.setFillFormatter(new FillFormatter() {

                    @Override
                    public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                        return -10.f; // Ensure no filling to any position
                    }
                });

                // create a dataset and give it a type
                apiSet1 = new LineDataSet(apiVals, "API");
                apiSet1.setDrawCircles(true);
                apiSet1.setDrawCircleHole(true);
                apiSet1.setLineWidth(1.8f);
                apiSet1.setCircleRadius(mCircleRadius);
                apiSet1.setCircleColor(0xFFDCDDDD);
                apiSet1.setColor(0xFF036EB8);
                apiSet1.setDrawFilled(false);
                apiSet1.setFillAlpha(0x88);
                apiSet1.setDrawHighlightIndicators(false);

                apiSet1.enableCalcStatiInScreen(mTextAPI, "%.0f");
                apiSet1.setFillFormatter(new FillFormatter() {

                    @Override
                    public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                        return -10.f; // Ensure no filling to any position
                    }
                });

                // create a dataset and give it a type
                aviSet1 = new LineDataSet(aviVals, "AVI");
                aviSet1.setColor(0xFF601986);
                aviSet1.setDrawCircles(true);
                aviSet1.setDrawCircleHole(true);
                aviSet1.setLineWidth(1.8f);
                aviSet1.setCircleRadius(mCircleRadius);
                aviSet1.setCircleColor(0xFFDCDDDD);
                aviSet1.setDrawFilled(false);
                aviSet1.setFillAlpha(0x88);
                aviSet1.setDrawHighlightIndicators(false);

                aviSet1.enableCalcStatiInScreen(mTextAVI, "%.0f");
                aviSet1.setFillFormatter(new FillFormatter() {

                    @Override
                    public float getFillLinePosition(LineDataSet dataSet, LineDataProvider dataProvider) {
                        return -10.f; // Ensure no filling to any position
                    }
                });


                // SYS must be data set 0 and DIA data set 1, because highlight2Circles,
                // showUILayout and refreshUnit read them by index.
                ArrayList<LineDataSet> sysSets = new ArrayList<LineDataSet>();
                sysSets.add(sysSet1);
                sysSets.add(sysSet2);

                ArrayList<LineDataSet> pulseSets = new ArrayList<LineDataSet>();
                pulseSets.add(pulseSet1);

                ArrayList<LineDataSet> apiSets = new ArrayList<LineDataSet>();
                apiSets.add(apiSet1);

                ArrayList<LineDataSet> aviSets = new ArrayList<LineDataSet>();
                aviSets.add(aviSet1);

                // create a data object with the datasets
                LineData sysData = new LineData(m_xVals, sysSets);
                sysData.setValueTypeface(mTypeface);
                sysData.setValueTextSize(10f);
                sysData.setDrawValues(true);
                if (mBPUnit == 0) {
                    // show value in the original unit
                    sysData.setValueFormatter(new DefaultValueFormatter(0));
                } else if (mBPUnit == 1) {
                    // show value in the counterpart unit
                    sysData.setValueFormatter(new DefaultValueFormatter(1));
                }
                mSysDiaChart.setCalculateFormatterEnabled(false);
                mSysDiaChart.setData(sysData);


                // Worked example: SYS upper 140 and DIA lower 60 give a half range of 40 and a
                // median of 100. The outlier reserve is 10, so the y axis runs from 60 - 13 = 47
                // to 140 + 8 = 148, with more room below than above.
                float fMaxBP, fMinBP;
                fMaxBP = mSysDiaChart.getAxisLeft().getLimitLines().get(0).getLimit();
                fMinBP = mSysDiaChart.getAxisLeft().getLimitLines().get(3).getLimit();
                if (fMinBP < 0.0f) {
                    fMinBP = 0;
                }
                m_fBPHalfOfNormalRange = (fMaxBP - fMinBP) / 2.0f;
                sysSet1.setHalfOfYRange(m_fBPHalfOfNormalRange);
                sysSet2.setHalfOfYRange(m_fBPHalfOfNormalRange);
                sysSet1.setYMedianInVirtual(fMaxBP - m_fBPHalfOfNormalRange);
                sysSet2.setYMedianInVirtual(fMaxBP - m_fBPHalfOfNormalRange);
                float bpReserved4Outlier = m_fBPHalfOfNormalRange * 0.25f;
                YAxis bpLeftAxis = mSysDiaChart.getAxisLeft();
                bpLeftAxis.setAxisMinValue(fMinBP - 1.3f * bpReserved4Outlier);
                bpLeftAxis.setAxisMaxValue(fMaxBP + 0.8f * bpReserved4Outlier);


                // create a data object with the datasets
                LineData pulseData = new LineData(m_xVals, pulseSets);
                pulseData.setValueTypeface(mTypeface);
                pulseData.setValueTextSize(10f);
                pulseData.setDrawValues(true);
                pulseData.setValueFormatter(new DefaultValueFormatter(0));
                mPulseChart.setCalculateFormatterEnabled(false);
                mPulseChart.setData(pulseData);

                // The pulse limits 100 and 60 give a half range of 20, a median of 80, a reserve
                // of 5 and an axis of 55..105.
                float fMaxPulse = mPulseChart.getAxisLeft().getLimitLines().get(0).getLimit();
                float fMinPulse = mPulseChart.getAxisLeft().getLimitLines().get(1).getLimit();
                if (fMinPulse < 0.0f) {
                    fMinPulse = 0;
                }
                m_fPulseHalfOfNormalRange = (fMaxPulse - fMinPulse) / 2.0f;
                pulseSet1.setHalfOfYRange(m_fPulseHalfOfNormalRange);
                pulseSet1.setYMedianInVirtual(fMaxPulse - m_fPulseHalfOfNormalRange);
                float pulseReserved4Outlier = m_fPulseHalfOfNormalRange * 0.25f;
                YAxis PulseLeftAxis = mPulseChart.getAxisLeft();
                PulseLeftAxis.setAxisMinValue(fMinPulse - pulseReserved4Outlier);
                PulseLeftAxis.setAxisMaxValue(fMaxPulse + pulseReserved4Outlier);


                // create a data object with the datasets
                LineData aviData = new LineData(m_xVals, aviSets);
                aviData.setValueTypeface(mTypeface);
                aviData.setValueTextSize(10f);
                aviData.setDrawValues(true);
                aviData.setValueFormatter(new DefaultValueFormatter(0));
                mAviChart.setCalculateFormatterEnabled(false);
                mAviChart.setData(aviData);

                // The AVI lines are moved to the range for the current birthday before the half
                // range is derived from them. For example, a range of 6..10 would give a half
                // range of 2, a median of 8, a reserve of 0.5 and an axis of 5.7..10.7.
                ParamSet.Range aviRange = ParamSet.getInstance().getAVIRange(mUsrBirthday);
                String strLimit = String.valueOf(aviRange.mUpper);
                YAxis aviYAxis = mAviChart.getAxisLeft();
                aviYAxis.getLimitLines().get(0).setLimit(aviRange.mUpper);
                aviYAxis.getLimitLines().get(0).setLabel(strLimit);
                strLimit = String.valueOf(aviRange.mLower);
                aviYAxis.getLimitLines().get(1).setLimit(aviRange.mLower);
                aviYAxis.getLimitLines().get(1).setLabel(strLimit);

                float fMaxAvi, fMinAvi;
                fMaxAvi = mAviChart.getAxisLeft().getLimitLines().get(0).getLimit();
                fMinAvi = mAviChart.getAxisLeft().getLimitLines().get(1).getLimit();
                if (fMinAvi < 0.0f) {
                    fMinAvi = 0;
                }
                m_fAVIHalfOfNormalRange = (fMaxAvi - fMinAvi) / 2.0f;
                aviSet1.setHalfOfYRange(m_fAVIHalfOfNormalRange);
                aviSet1.setYMedianInVirtual(fMaxAvi - m_fAVIHalfOfNormalRange);
                float aviReserved4Outlier = m_fAVIHalfOfNormalRange * 0.25f;
                aviYAxis.setAxisMinValue(fMinAvi - 0.6f * aviReserved4Outlier);
                aviYAxis.setAxisMaxValue(fMaxAvi + 1.4f * aviReserved4Outlier);


                // create a data object with the datasets
                LineData apiData = new LineData(m_xVals, apiSets);
                apiData.setValueTypeface(mTypeface);
                apiData.setValueTextSize(10f);
                apiData.setDrawValues(true);
                apiData.setValueFormatter(new DefaultValueFormatter(0));
                mApiChart.setCalculateFormatterEnabled(false);
                mApiChart.setData(apiData);

                // The API lines follow the same steps as AVI, with the range ParamSet gives for
                // the same birthday.
                ParamSet.Range apiRange = ParamSet.getInstance().getAPIRange(mUsrBirthday);
                strLimit = String.valueOf(apiRange.mUpper);
                YAxis apiYAxis = mApiChart.getAxisLeft();
                apiYAxis.getLimitLines().get(0).setLimit(apiRange.mUpper);
                apiYAxis.getLimitLines().get(0).setLabel(strLimit);
                strLimit = String.valueOf(apiRange.mLower);
                apiYAxis.getLimitLines().get(1).setLimit(apiRange.mLower);
                apiYAxis.getLimitLines().get(1).setLabel(strLimit);

                float fMaxApi, fMinApi;
                fMaxApi = mApiChart.getAxisLeft().getLimitLines().get(0).getLimit();
                fMinApi = mApiChart.getAxisLeft().getLimitLines().get(1).getLimit();
                if (fMinApi < 0.0f) {
                    fMinApi = 0;
                }
                m_fAPIHalfOfNormalRange = (fMaxApi - fMinApi) / 2.0f;
                apiSet1.setHalfOfYRange(m_fAPIHalfOfNormalRange);
                apiSet1.setYMedianInVirtual(fMaxApi - m_fAPIHalfOfNormalRange);
                float apiReserved4Outlier = m_fAPIHalfOfNormalRange * 0.25f;
                apiYAxis.setAxisMinValue(fMinApi - 0.6f * apiReserved4Outlier);
                apiYAxis.setAxisMaxValue(fMaxApi + 1.4f * apiReserved4Outlier);

                // Each chart recomputes its ranges from the new data and axis bounds; zoom, scroll
                // and the marker are handled afterwards in refreshData.
                mSysDiaChart.notifyDataSetChanged();
                mPulseChart.notifyDataSetChanged();
                mAviChart.notifyDataSetChanged();
                mApiChart.notifyDataSetChanged();
            }
        }
    }
}
