// Stand-in for the aiCharts library (ChartSeries): a named list of points drawn as one chart type.
package com.artfulbits.aiCharts.Base;

import com.artfulbits.aiCharts.Types.ChartType;

public class ChartSeries {

    private final String name;
    private final ChartType type;
    private final ChartPointCollection points = new ChartPointCollection();
    private int lineWidth = 1;

    public ChartSeries(String name, ChartType type) {
        this.name = name;
        this.type = type;
    }

    public ChartType getType() {
        return type;
    }

    public ChartPointCollection getPoints() {
        return points;
    }

    public void setLineWidth(int width) {
        lineWidth = width;
    }

    int getLineWidth() {
        return lineWidth;
    }
}
