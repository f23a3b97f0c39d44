// Stand-in for the aiCharts library (ChartPoint): an x value, its y value and the colour it is drawn in.
package com.artfulbits.aiCharts.Base;

public class ChartPoint {

    private final double x;
    private final double[] y;
    private int backColor;

    public ChartPoint(double x, double y) {
        this.x = x;
        this.y = new double[]{y};
    }

    public double getX() {
        return x;
    }

    public double[] getY() {
        return y;
    }

    public double getY(int index) {
        return y[index];
    }

    public void setBackColor(int color) {
        backColor = color;
    }

    int getBackColor() {
        return backColor;
    }
}
