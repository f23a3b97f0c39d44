// Stand-in for the aiCharts library (axis scale): the visible range of an axis; a new range asks the chart to redraw.
package com.artfulbits.aiCharts.Base;

public class ChartAxisScale {

    /** NaN until a range is set; the drawn range then comes from the points. */
    double min = Double.NaN;
    double max = Double.NaN;
    private double interval;
    private double margin;

    /** Set by the engine that draws this scale. */
    Runnable changeListener;

    ChartAxisScale() {
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
        if (changeListener != null) {
            changeListener.run();
        }
    }

    public void setInterval(double interval) {
        this.interval = interval;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }
}
