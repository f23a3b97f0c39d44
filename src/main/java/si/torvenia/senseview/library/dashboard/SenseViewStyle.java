/*
 * Bundles the colors, chart line width and font-scaling options for buttons and charts in public,
 * mutable fields. Both constructors run setDefaults first. The no-argument form therefore yields
 * the built-in values, and the full form then overwrites every field with the caller's values.
 */
package si.torvenia.senseview.library.dashboard;

public class SenseViewStyle
{
    public int colorDefaultData;
    public int colorButtonBackground;
    public int colorButtonBorderDeselected;
    public int colorChartBackground;
    public int colorChartGridline;
    public int colorChartText;
    public int chartLineWidth;
    public boolean dpiScaledFont;
    public float factorScaledfont;
    public boolean thickAxisLines;

    public SenseViewStyle()
    {
        setDefaults();
    }

    public SenseViewStyle( int colorDefaultData, int colorButtonBackground, int colorButtonBorderDeselected,
                           int colorChartBackground, int colorChartGridline,
                           int colorChartText, int chartLineWidth, boolean dpiScaledFont, float factorScaledfont,
                           boolean thickAxisLines )
    {
        // Every field setDefaults assigns is overwritten below, so this call only matters for a
        // field that setDefaults sets and this constructor does not.
        setDefaults();
        this.colorDefaultData = colorDefaultData;
        this.colorButtonBackground = colorButtonBackground;
        this.colorButtonBorderDeselected = colorButtonBorderDeselected;
        this.colorChartBackground = colorChartBackground;
        this.colorChartGridline = colorChartGridline;
        this.colorChartText = colorChartText;
        this.chartLineWidth = chartLineWidth;
        this.dpiScaledFont = dpiScaledFont;
        this.factorScaledfont = factorScaledfont;
        this.thickAxisLines = thickAxisLines;
    }

    /**
     * The single place for the built-in values shared by both constructors, so changing a default
     * here changes the no-argument style.
     */
    private void setDefaults()
    {
        // set default values;
        colorDefaultData = 0xFF00AFEF;
        colorButtonBackground = 0xFF333333;
        colorButtonBorderDeselected = 0xFF7F7F7F;
        colorChartBackground = 0xFF111111;
        colorChartGridline = 0xFF545454;
        colorChartText = 0xFFE5E5E5;
        chartLineWidth = 3;
        dpiScaledFont = false;
        factorScaledfont = 1.0f;
        thickAxisLines = false;
    }
}
