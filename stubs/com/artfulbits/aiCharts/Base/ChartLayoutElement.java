// Stand-in for the aiCharts library (ChartLayoutElement): where a title sits around the chart.
package com.artfulbits.aiCharts.Base;

public class ChartLayoutElement {

    public enum Dock {
        Left
    }

    /** Near is the top of a left-docked element, Far its bottom. */
    public enum Alignment {
        Near, Far
    }

    Dock dock = Dock.Left;
    Alignment alignment = Alignment.Near;

    public void setDock(Dock dock) {
        this.dock = dock;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }
}
