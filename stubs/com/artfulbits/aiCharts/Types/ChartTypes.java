// Stand-in for the aiCharts library (ChartTypes): looks up a chart type by name.
package com.artfulbits.aiCharts.Types;

public final class ChartTypes {

    private static final ChartType LINE = new ChartType("Line");
    private static final ChartType COLUMN = new ChartType("Column");
    private static final ChartType POINT = new ChartType("Point");

    private ChartTypes() {
    }

    /**
     * "Column" and "Point" give those types; any other name, including an empty one, gives "Line".
     */
    public static ChartType get(String name) {
        if ("Column".equals(name)) {
            return COLUMN;
        }
        if ("Point".equals(name)) {
            return POINT;
        }
        return LINE;
    }
}
