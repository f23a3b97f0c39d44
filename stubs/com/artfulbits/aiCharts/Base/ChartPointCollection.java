// Stand-in for the aiCharts library (ChartPointCollection): the points of a series; a change asks the chart to redraw.
package com.artfulbits.aiCharts.Base;

import java.util.ArrayList;

public class ChartPointCollection extends ArrayList<ChartPoint> {

    /** Set by the engine that draws this collection. */
    Runnable changeListener;

    ChartPointCollection() {
    }

    @Override
    public boolean add(ChartPoint point) {
        super.add(point);
        changed();
        return true;
    }

    @Override
    public ChartPoint remove(int index) {
        ChartPoint removed = super.remove(index);
        changed();
        return removed;
    }

    @Override
    public void clear() {
        super.clear();
        changed();
    }

    public void removeAt(int index) {
        remove(index);
    }

    private void changed() {
        if (changeListener != null) {
            changeListener.run();
        }
    }
}
