/*
 * Turns date-time x-values into axis labels whose detail grows as the chart is zoomed
 * horizontally. setTotal derives two zoom thresholds from a point count stored on a shared
 * LotsMode constant. getXValue parses each label with the supplied SimpleDateFormat and picks one
 * of three output patterns by comparing the chart's current x scale against those thresholds.
 */
package com.github.mikephil.charting.custom;

import android.util.Log;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Custom x-axis label formatter. Using a SimpleDateFormat
 */
public class CustomXAxisValueFormatter implements XAxisValueFormatter {
    /**
     * MANY is an enum constant, a single shared object, so the total stored through it is seen by
     * every formatter and by any other code using LotsMode.MANY.
     */
    protected LotsMode mLots = LotsMode.MANY;
    /**
     * These zoom thresholds hold only until setTotal replaces them.
     */
    private float mMidScale = 2.0f;
    private float mMaxScale = 4.0f;
    protected SimpleDateFormat mFormat;

    /**
     * Constructor.
     * @param sdf The format used to parse the original x-values.
     */
    public CustomXAxisValueFormatter(SimpleDateFormat sdf) {
        mFormat = sdf;
    }

    public float getMagnification(int num){
        return mLots.getMagnification(num);
    }

    public void setTotal(long totalNum){
        mLots.setTotal(totalNum);
        // The middle threshold is total/14 and the upper one is total/7, so 280 points give 20 and
        // 40. A total of 0 makes both 0, and then every label gets the full pattern.
        mMidScale = getMagnification(LotsMode.SEVERAL.getNum());
        mMaxScale = getMagnification(LotsMode.FEW.getNum());
    }

    @Override
    public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
        String strRet = "";
        try {
            // Only 19-character values are parsed; any other length, and any parse failure below,
            // returns the empty string.
            if(original.length() == 19) {
                Calendar cal = Calendar.getInstance();
                Date date = mFormat.parse(original);
                cal.setTime(date);

                int yyyy = cal.get(Calendar.YEAR);
                // Calendar months count from 0, hence the +1.
                int MM = cal.get(Calendar.MONTH) + 1;
                int dd = cal.get(Calendar.DAY_OF_MONTH);
                int HH = cal.get(Calendar.HOUR_OF_DAY);
                int mm = cal.get(Calendar.MINUTE);

                if (viewPortHandler.getScaleX() >= mMaxScale) {
                    strRet = String.format(Locale.ENGLISH, "%02d:%02d %02d%02d %4d",HH, mm, MM, dd, yyyy);
                }
                else if (viewPortHandler.getScaleX() >= mMidScale) {
                    strRet = String.format(Locale.ENGLISH, "%02d%02d %4d", MM, dd, yyyy);
                }
                else{
                    strRet = String.format(Locale.ENGLISH, "%02d %4d", MM, yyyy);
                }
            }
        } catch (ParseException e) {
            Log.e("LOG_TAG", e.getMessage());
        }
        return strRet;
    }
}
