// Stand-in for the aiCharts library (ChartAxis): paints, scale, strip lines and title of one axis of an area.
package com.artfulbits.aiCharts.Base;

import android.graphics.Paint;
import android.graphics.Rect;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class ChartAxis {

    public enum LabelLayoutMode {
        Hide
    }

    public enum LabelPosition {
        Inside
    }

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Paint gridLinePaint = new Paint();
    private final ChartAxisScale scale = new ChartAxisScale();
    private final List<ChartAxisStripLine> stripLines = new ArrayList<ChartAxisStripLine>();
    /** The plot rectangle of the last layout; 1 px wide before the first one, so never empty. */
    final Rect bounds = new Rect(0, 0, 1, 1);
    private int spacing;
    private int tickMarkSize;
    private LabelLayoutMode labelLayoutMode;
    private LabelPosition labelPosition;
    private Format labelFormat;
    String title = "";
    private boolean showLabels = true;

    ChartAxis() {
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public Paint getGridLinePaint() {
        return gridLinePaint;
    }

    public void setGridLineColor(int color) {
        gridLinePaint.setColor(color);
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setTickMarkSize(int size) {
        tickMarkSize = size;
    }

    public void setLabelLayoutMode(LabelLayoutMode mode) {
        labelLayoutMode = mode;
    }

    public void setLabelPosition(LabelPosition position) {
        labelPosition = position;
    }

    public void setLabelFormat(Format format) {
        labelFormat = format;
    }

    public void setFormat(Format format) {
        labelFormat = format;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
    }

    public ChartAxisScale getScale() {
        return scale;
    }

    public List<ChartAxisStripLine> getStripLines() {
        return stripLines;
    }

    public Rect getBounds() {
        return bounds;
    }
}
