// Stand-in for the chart library's (MPAndroidChart) com.github.mikephil.charting.components.Legend.
// The project only switches it off (setEnabled(false)); this stand-in draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
