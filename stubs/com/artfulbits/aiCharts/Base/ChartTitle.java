// Stand-in for the aiCharts library (ChartTitle): a text drawn at the edge of the chart.
package com.artfulbits.aiCharts.Base;

import android.graphics.Paint;

public class ChartTitle extends ChartLayoutElement {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String text = "";

    public Paint getTextPaint() {
        return textPaint;
    }

    public void setText(String text) {
        this.text = text;
    }
}
