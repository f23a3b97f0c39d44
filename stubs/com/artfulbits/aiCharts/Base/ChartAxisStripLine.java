// Stand-in for the aiCharts library (ChartAxisStripLine): a coloured band across the chart between two axis values.
package com.artfulbits.aiCharts.Base;

public class ChartAxisStripLine {

    int color;
    double start = Double.NEGATIVE_INFINITY;
    double end = Double.POSITIVE_INFINITY;

    public void setColor(int color) {
        this.color = color;
    }

    public void setStart(double start) {
        this.start = start;
    }

    public void setEnd(double end) {
        this.end = end;
    }
}
