// Stand-in for the aiCharts library (ChartArea): the plot area with its X and Y axes and padding.
package com.artfulbits.aiCharts.Base;

public class ChartArea {

    private final ChartAxis xAxis = new ChartAxis();
    private final ChartAxis yAxis = new ChartAxis();
    int paddingLeft, paddingTop, paddingRight, paddingBottom;

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public ChartAxis getDefaultXAxis() {
        return xAxis;
    }

    public ChartAxis getDefaultYAxis() {
        return yAxis;
    }
}
