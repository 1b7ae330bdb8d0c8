// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.formatter.DefaultValueFormatter:
// a value formatter with a number of decimal digits (see ValueFormatter).
package com.github.mikephil.charting.formatter;

public class DefaultValueFormatter implements ValueFormatter {

    protected int mDigits;

    public DefaultValueFormatter(int digits) {
        mDigits = digits;
    }
}
