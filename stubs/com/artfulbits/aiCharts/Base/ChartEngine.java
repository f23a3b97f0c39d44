// Stand-in for the aiCharts library (ChartEngine): holds series, areas and titles and draws them plainly on a canvas:
// Y strip lines as bands, the two axis lines, each series as lines, columns or dots in its points' colours, and the titles.
package com.artfulbits.aiCharts.Base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ChartEngine {

    private final List<ChartSeries> series = new ArrayList<ChartSeries>();
    private final List<ChartArea> areas = new ArrayList<ChartArea>();
    private final List<ChartTitle> titles = new ArrayList<ChartTitle>();
    private Runnable changeListener;

    public List<ChartSeries> getSeries() {
        return series;
    }

    public List<ChartArea> getAreas() {
        return areas;
    }

    public List<ChartTitle> getTitles() {
        return titles;
    }

    /**
     * Run whenever points are added or removed or an axis range changes (once the engine has laid
     * out or drawn them); a view uses it to redraw.
     */
    public void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    /**
     * Draws the chart onto the bitmap, first clearing it to transparent when asked.
     */
    public void save(Bitmap bitmap, boolean clear) {
        if (clear) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        draw(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Sets each area's plot rectangle (the axes' bounds): the size less the area's padding. A size
     * that leaves no room keeps the previous bounds.
     */
    public void layout(int width, int height) {
        for (ChartSeries s : series) {
            s.getPoints().changeListener = changeListener;
        }
        for (ChartArea area : areas) {
            area.getDefaultXAxis().getScale().changeListener = changeListener;
            area.getDefaultYAxis().getScale().changeListener = changeListener;
            Rect r = new Rect(area.paddingLeft, area.paddingTop, width - area.paddingRight, height - area.paddingBottom);
            if (r.width() > 0 && r.height() > 0) {
                area.getDefaultXAxis().bounds.set(r);
                area.getDefaultYAxis().bounds.set(r);
            }
        }
    }

    /**
     * All series are drawn in the first area.
     */
    public void draw(Canvas canvas, int width, int height) {
        layout(width, height);
        if (!areas.isEmpty()) {
            drawArea(canvas, areas.get(0));
        }
        for (ChartTitle t : titles) {
            Paint p = t.getTextPaint();
            float y = t.alignment == ChartLayoutElement.Alignment.Far ? height - p.descent() : -p.ascent();
            canvas.drawText(t.text, 0, y, p);
        }
    }

    private void drawArea(Canvas canvas, ChartArea area) {
        ChartAxis xAxis = area.getDefaultXAxis();
        ChartAxis yAxis = area.getDefaultYAxis();
        Rect r = xAxis.getBounds();
        double[] xr = range(xAxis.getScale(), true);
        double[] yr = range(yAxis.getScale(), false);

        Paint fill = new Paint();
        for (ChartAxisStripLine strip : yAxis.getStripLines()) {
            double lo = Math.max(strip.start, yr[0]);
            double hi = Math.min(strip.end, yr[1]);
            if (lo < hi) {
                fill.setColor(strip.color);
                canvas.drawRect(r.left, toY(hi, yr, r), r.right, toY(lo, yr, r), fill);
            }
        }
        canvas.drawLine(r.left, r.bottom, r.right, r.bottom, xAxis.getLinePaint());
        canvas.drawLine(r.left, r.top, r.left, r.bottom, yAxis.getLinePaint());

        canvas.save();
        canvas.clipRect(r);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (ChartSeries s : series) {
            String type = s.getType().getName();
            p.setStrokeWidth(s.getLineWidth());
            ChartPointCollection points = s.getPoints();
            for (int i = 0; i < points.size(); i++) {
                ChartPoint pt = points.get(i);
                p.setColor(pt.getBackColor() != 0 ? pt.getBackColor() : Color.GRAY);
                float x = toX(pt.getX(), xr, r);
                float y = toY(pt.getY(0), yr, r);
                if (type.equals("Column")) {
                    float half = Math.max(1, s.getLineWidth());
                    canvas.drawRect(x - half, y, x + half, r.bottom, p);
                } else if (type.equals("Point")) {
                    canvas.drawCircle(x, y, Math.max(2, s.getLineWidth()), p);
                } else if (i > 0) {
                    ChartPoint prev = points.get(i - 1);
                    canvas.drawLine(toX(prev.getX(), xr, r), toY(prev.getY(0), yr, r), x, y, p);
                }
            }
        }
        canvas.restore();

        if (xAxis.title.length() > 0) {
            Paint tp = new Paint(xAxis.getLabelPaint());
            tp.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xAxis.title, r.exactCenterX(), r.exactCenterY(), tp);
        }
    }

    /**
     * The scale's range when one is set, otherwise the extent of all points; never empty.
     */
    private double[] range(ChartAxisScale scale, boolean x) {
        double min = scale.min;
        double max = scale.max;
        if (Double.isNaN(min) || Double.isNaN(max)) {
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            for (ChartSeries s : series) {
                for (ChartPoint pt : s.getPoints()) {
                    double v = x ? pt.getX() : pt.getY(0);
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
            if (min > max) {
                min = 0;
                max = 1;
            }
        }
        if (max <= min) {
            min -= 1;
            max += 1;
        }
        return new double[]{min, max};
    }

    private static float toX(double v, double[] range, Rect r) {
        return (float) (r.left + (v - range[0]) * r.width() / (range[1] - range[0]));
    }

    private static float toY(double v, double[] range, Rect r) {
        return (float) (r.bottom - (v - range[0]) * r.height() / (range[1] - range[0]));
    }
}
