// Stand-in for the aiCharts library (ChartView): a View that draws its chart plainly (see Base.ChartEngine) and redraws when points or ranges change.
package com.artfulbits.aiCharts;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.artfulbits.aiCharts.Base.ChartArea;
import com.artfulbits.aiCharts.Base.ChartEngine;
import com.artfulbits.aiCharts.Base.ChartSeries;
import com.artfulbits.aiCharts.Base.ChartTitle;

import java.util.List;

public class ChartView extends View {

    private final ChartEngine engine = new ChartEngine();

    public ChartView(Context context) {
        super(context);
        engine.setChangeListener(new Runnable() {
            public void run() {
                postInvalidate();
            }
        });
    }

    public List<ChartSeries> getSeries() {
        return engine.getSeries();
    }

    public List<ChartArea> getAreas() {
        return engine.getAreas();
    }

    public List<ChartTitle> getTitles() {
        return engine.getTitles();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        engine.layout(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        engine.draw(canvas, getWidth(), getHeight());
    }
}
