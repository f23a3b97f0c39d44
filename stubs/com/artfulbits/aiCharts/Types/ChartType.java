// Stand-in for the aiCharts library (ChartType): a named kind of series drawing ("Line", "Column" or "Point").
package com.artfulbits.aiCharts.Types;

public class ChartType {

    private final String name;

    ChartType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
