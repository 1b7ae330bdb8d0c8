// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.formatter.ValueFormatter.
// The project only hands formatters to its data; this stand-in draws no value labels, so nothing
// formats through it.
package com.github.mikephil.charting.formatter;

public interface ValueFormatter {
}
