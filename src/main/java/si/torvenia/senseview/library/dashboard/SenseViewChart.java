/*
 * Builds and drives an aiCharts time-series view for one sensor. It takes its context, sensor
 * properties and style from the SenseViewReceiver passed to the constructor. The constructor
 * styles both axes, adds one background strip line per threshold band and opens a one-second
 * window. Data then arrives through updateData, which posts an AddPointTask to a Handler so points
 * are appended later, in posting order. For line charts each new value may be preceded by
 * interpolated threshold-crossing points or a gap marker. In history mode a touch listener turns
 * horizontal drags into new shared time positions, and the receiver reads values back through
 * getSeriesPosition and getSeriesValue.
 */
package si.torvenia.senseview.library.dashboard;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.artfulbits.aiCharts.Base.ChartArea;
import com.artfulbits.aiCharts.Base.ChartAxis;
import com.artfulbits.aiCharts.Base.ChartAxisStripLine;
import com.artfulbits.aiCharts.Base.ChartLayoutElement;
import com.artfulbits.aiCharts.Base.ChartPoint;
import com.artfulbits.aiCharts.Base.ChartPointCollection;
import com.artfulbits.aiCharts.Base.ChartSeries;
import com.artfulbits.aiCharts.Base.ChartTitle;
import com.artfulbits.aiCharts.ChartView;
import com.artfulbits.aiCharts.Types.ChartTypes;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Locale;

import si.torvenia.senseview.library.R;
import si.torvenia.senseview.library.SenseViewSensorProperties;

public class SenseViewChart {

    /**
     * Owner that supplies the context, sensor properties, style, visibility flag and the shared
     * time position and zoom level; the private helpers near the end of the class all delegate to
     * it.
     */
    private SenseViewReceiver svReceiver;

    private ChartView view;
    private ChartSeries series;
    private ChartArea area;
    /**
     * True only when the series type is named "Line"; it gates both the threshold-crossing points
     * and the missing-data markers in AddPointTask.
     */
    private boolean addingThreshPoints;

    /**
     * X coordinate of the previous touch event, so each ACTION_MOVE shifts the time position only
     * by the distance moved since the last event.
     */
    private float startEventX;

    /**
     * Created without an explicit Looper, so posted tasks run on the looper of the thread that
     * constructed the chart.
     */
    private android.os.Handler drawhandler;

    public SenseViewChart(SenseViewReceiver svReceiver) {

        this.svReceiver = svReceiver;

        addingThreshPoints = true;

        // The cast requires the receiver's context to be an Activity; any other Context throws
        // ClassCastException here.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        //Scaling font size and setting it
        float fontSizeForAll = 15.0f * getStyle().factorScaledfont;
        // Example: factorScaledfont 1.0 and density 2.0 give 15 * 1.0 * 2.0 = 30 px text; without
        // dpi scaling the size stays at 15.
        if (getStyle().dpiScaledFont)
            fontSizeForAll = fontSizeForAll * metrics.density;

        view = new ChartView(getContext());
        // Height 0 with weight 0 keeps the chart collapsed in a vertical LinearLayout until
        // setChartVisibility raises the weight to 1.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
        ((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(1, 1, 1,  1);
        view.setBackgroundColor(getStyle().colorChartBackground);

        //Setting series depending on chart type, falling back to a line chart
        try {
            // The type is looked up by the charttype name; any exception from the lookup or the
            // constructor falls back to a "Line" series.
            series = new ChartSeries("Series" + getSensorProperties().shortname, ChartTypes.get(getSensorProperties().charttype));
        } catch (Exception e) {
            series = new ChartSeries("Series" + getSensorProperties().shortname, ChartTypes.get("Line"));
        }
        // Crossing and gap points are interpolated along the connecting line, so they are inserted
        // only for the "Line" type.
        if (series.getType().getName().compareTo("Line") != 0) {
            addingThreshPoints = false;
        }
        // Removing everything before adding leaves the view with exactly one series, and below
        // that one area and one title.
        view.getSeries().removeAll(view.getSeries());
        view.getSeries().add(series);
        series.setLineWidth(getStyle().chartLineWidth);

        //setting up area
        area = new ChartArea();
        // Top padding equals the font size, and bottom padding is 15 - 1.6 * font; a 15 px font
        // gives top 15 and bottom Math.round(-9.0) = -9.
        area.setPadding(0, Math.round(fontSizeForAll), 0, Math.round(15.0f - 1.6f * fontSizeForAll));

        //setting up X axis
        area.getDefaultXAxis().getLabelPaint().setTextSize(fontSizeForAll);
        area.getDefaultXAxis().getLabelPaint().setColor(getStyle().colorChartText);
        // Spacing grows by (font - 14) / 1.5, rounded; a 30 px font adds Math.round(10.67) = 11, a
        // 14 px font adds nothing.
        area.getDefaultXAxis().setSpacing(area.getDefaultXAxis().getSpacing() + Math.round((fontSizeForAll - 14.0f) / 1.5f) );
        area.getDefaultXAxis().setGridLineColor(getStyle().colorChartGridline);
        area.getDefaultXAxis().setGridLineColor(getStyle().colorChartGridline);
        area.getDefaultXAxis().getLinePaint().setColor(getStyle().colorChartGridline);
        area.getDefaultXAxis().getLinePaint().setStrokeWidth(getStyle().thickAxisLines ? 6.0f : 3.0f);
        area.getDefaultXAxis().setTickMarkSize(getStyle().thickAxisLines ? 8 : 5);

        //hiding overlapping labels and setting up Y axis
        area.getDefaultXAxis().setLabelLayoutMode(ChartAxis.LabelLayoutMode.Hide);
        area.getDefaultYAxis().setLabelLayoutMode(ChartAxis.LabelLayoutMode.Hide);
        area.getDefaultYAxis().setLabelPosition(ChartAxis.LabelPosition.Inside);
        area.getDefaultYAxis().getLabelPaint().setTextSize(fontSizeForAll);
        area.getDefaultYAxis().getLabelPaint().setColor(getStyle().colorChartText);
        area.getDefaultYAxis().setGridLineColor(getStyle().colorChartGridline);
        area.getDefaultYAxis().getLinePaint().setColor(getStyle().colorChartGridline);
        area.getDefaultYAxis().getLinePaint().setStrokeWidth(getStyle().thickAxisLines ? 6.0f : 3.0f);

        view.getAreas().removeAll(view.getAreas());
        view.getAreas().add(area);

        //setting Y axis scale range
        if(getSensorProperties().setyrange) area.getDefaultYAxis().getScale().setRange(getSensorProperties().minyrange, getSensorProperties().maxyrange);

        //Adding stripline background - Y axis field of background color
        area.getDefaultYAxis().getStripLines().clear();
        // One strip line per band, where thresholds[i] holds the band's lower and upper Y bounds
        // and colors[i][1] its background, so colors needs at least as many rows as thresholds.
        for (int i = 0; i < getSensorProperties().thresholds.length; i++){
            ChartAxisStripLine stripline = new ChartAxisStripLine();
            stripline.setColor (getSensorProperties().colors[i][1]);
            // Infinite bounds are left unset, so an open-ended band keeps the strip line's default
            // start or end on that side.
            if (getSensorProperties().thresholds[i][0] != Double.NEGATIVE_INFINITY)
                stripline.setStart(getSensorProperties().thresholds[i][0]);
            if (getSensorProperties().thresholds[i][1] != Double.POSITIVE_INFINITY)
                stripline.setEnd(getSensorProperties().thresholds[i][1]);
            area.getDefaultYAxis().getStripLines().add (stripline);
        }

        //Setting chart title
        ChartTitle ctitle = new ChartTitle();
        ctitle.getTextPaint().setTextSize(fontSizeForAll);
        ctitle.getTextPaint().setColor(getStyle().colorChartText);
        ctitle.setDock (ChartLayoutElement.Dock.Left);
        ctitle.setAlignment (ChartLayoutElement.Alignment.Near);
        // An empty shortname shows "?" as the title.
        ctitle.setText (getSensorProperties().shortname.length() > 0 ? getSensorProperties().shortname.toUpperCase(Locale.getDefault()): "?");
        view.getTitles().removeAll(view.getTitles());
        view.getTitles().add(ctitle);

        drawhandler = new Handler();

        // Initial window: the 1000 ms before construction.
        setTimeAndZoom(System.currentTimeMillis(), 1000);
    }

    /**
     * The task's constructor runs now, so a history-mode call clears the series at once; the
     * points themselves are added only when the handler runs the task. Because loadHistoryData
     * posts every row before any task runs, each of those clears happens up front and the queued
     * tasks then append all rows in order.
     */
    protected void updateData(final double[] newdata, final long[] tstamp, final boolean historymode) {
        drawhandler.postDelayed(new AddPointTask(newdata, tstamp, historymode), 0);
    }

    /**
     * The visible X range is [timePosition - zoomLevel, timePosition], so the position is the
     * right edge. The constructor's default of 1000 shows the last second before "now", in
     * milliseconds.
     */
    protected void setTimeAndZoom(double timePosition, double zoomLevel) {
        area.getDefaultXAxis().getScale().setRange(timePosition - zoomLevel, timePosition);
        setTimeFormat(zoomLevel);
    }

    protected void clearData() {
        // Clears synchronously, but it does not cancel tasks already posted; those still append
        // their points to the same collection afterwards.
        series.getPoints().clear();
    }

    /**
     * Holds the chart weakly, so the listener on the view does not by itself keep the chart
     * reachable; once the chart is gone every event returns false.
     */
    private static class TouchListener implements View.OnTouchListener {
        private WeakReference<SenseViewChart> chartRef;

        public TouchListener(SenseViewChart chart) {
            chartRef = new WeakReference<SenseViewChart>(chart);
        }

        public boolean onTouch(final View v, final MotionEvent event) {
            SenseViewChart chart = chartRef.get();
            boolean consumed = false;
            if (chart != null) {
                //Swipe processing
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    chart.startEventX = event.getX();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Converts a pixel drag into time as dx * zoomLevel / axisWidth. Example: zoom
                    // 60000 ms over a 600 px axis and a 100 px drag to the right moves the
                    // position 10000 ms earlier; dragging left moves it later.
                    double newPosition = chart.svReceiver.getTimePosition() - (event.getX() - chart.startEventX) * chart.svReceiver.getZoomLevel() / chart.area.getDefaultXAxis().getBounds().width();
                    chart.svReceiver.setTimePosition(newPosition);
                    chart.startEventX = event.getX();
                }
                // Every event is consumed while the chart is alive, including actions other than
                // DOWN and MOVE.
                consumed = true;
            }
            return consumed;

        }
    };

    protected void enableTouchListener() {
        // Installed by the receiver when history mode starts and removed when it ends.
        view.setOnTouchListener(new TouchListener(this));
    }

    protected void disableTouchListener() {
        view.setOnTouchListener(null);
    }

    /**
     * Chooses the label format and tick interval from the window width in ms, each bound being an
     * exclusive upper limit. Example: 120000 fails < 60000 but passes < 300000, giving MEDIUM time
     * labels every 5000 ms. Windows below 300000 use MEDIUM time, below 604800000 SHORT time, and
     * wider ones dates.
     */
    private void setTimeFormat(double zoomLevel){
        if (zoomLevel < 5000) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(200.0);
        } else if (zoomLevel < 10000) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(500.0);
        } else if (zoomLevel < 60000) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(1000.0);
        } else if (zoomLevel < 300000) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(5000.0);
        } else if (zoomLevel < 600000) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(30000.0);
        } else if (zoomLevel < 3600000) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(60000.0);
        } else if (zoomLevel < 86400000) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(300000.0);
        } else if (zoomLevel < 604800000) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(7200000.0);
        } else if (zoomLevel < 2592000000.0) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(86400000.0);
        } else if (zoomLevel < 31536000000.0) {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(259200000.0);
        } else {
            area.getDefaultXAxis().setLabelFormat(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));
            area.getDefaultXAxis().getScale().setInterval(2592000000.0);
        }
    }

    /**
     * Non-static so run can read series, addingThreshPoints and the sensor properties of the
     * enclosing chart.
     */
    private class AddPointTask implements Runnable {

        private double[] newdata;
        private long[] tstamp;
        /**
         * The series' own point collection, captured at construction, so clearing it here or
         * elsewhere affects the same points.
         */
        private ChartPointCollection m_targetCollection;
        private boolean historymode;

        public AddPointTask(double[] data, long[] timestamp, boolean usehistorymode) {
            newdata = data;
            tstamp = timestamp;
            historymode = usehistorymode;

            m_targetCollection = series.getPoints();

            if (historymode) m_targetCollection.clear();
        }

        public void run() {
            for (int i = 0; i < newdata.length; i++) {
                // Crossings need a previous point to interpolate from, so a value reaching an
                // empty series is added on its own.
                if (addingThreshPoints && m_targetCollection.size() > 0){
                    // A gap of more than two sensor intervals counts as missing data. Example:
                    // interval 1000 and last X 5000 make a timestamp of 7500 exceed 7000, so the
                    // last point is repeated in missingdatacolor and no crossing points are added
                    // for that gap.
                    if ( getSensorProperties().markmissingdata && tstamp[i] > m_targetCollection.get(m_targetCollection.size()-1).getX() + getSensorProperties().interval * 2) {
                        ChartPoint point = new ChartPoint(m_targetCollection.get(m_targetCollection.size()-1).getX(), m_targetCollection.get(m_targetCollection.size()-1).getY(0));
                        point.setBackColor (getSensorProperties().missingdatacolor);
                        m_targetCollection.add(point);
                    } else {
                        addThreshPoints (m_targetCollection, newdata[i], tstamp[i]);
                    }
                }
                // Each value's color comes from getColor of its own value.
                ChartPoint point = new ChartPoint(tstamp[i], newdata[i]);
                point.setBackColor(getSensorProperties().getColor (newdata[i]));
                m_targetCollection.add(point);
                // Live mode drops the oldest points until at most maxpoints remain, and
                // interpolated and gap points count toward that limit.
                if (!historymode){
                    while (m_targetCollection.size() > getSensorProperties().maxpoints){
                        m_targetCollection.removeAt(0);
                    }
                }
            }
        }

    }

    //Adds interpolated points where the line crosses a threshold and colors them by threshold
    private void addThreshPoints(ChartPointCollection m_targetCollection, double newdata, long tstamp){
        // The first pass walks thresholds upward for rising crossings of each upper bound, and the
        // second walks downward for falling ones, so several crossings in one step come out in
        // time order. Example: previous (1000, 10), new (2000, 30) and a bound of 20 give newX =
        // (20 - 10) * 1000 / 20 + 1000 = 1500. The strict comparison with newdata keeps newdata -
        // prevY non-zero.
        if (getSensorProperties().thresholds != null) {
            for (int i = 0; i < getSensorProperties().thresholds.length; i++) {
                // Re-read on each iteration, so a crossing just added for a lower bound becomes
                // the start of the segment tested against the next one.
                double prevY = m_targetCollection.get(m_targetCollection.size() - 1).getY()[0];
                double prevX = m_targetCollection.get(m_targetCollection.size() - 1).getX();
                if (prevY <= getSensorProperties().thresholds[i][1] && newdata > getSensorProperties().thresholds[i][1]) {
                    double newX = (getSensorProperties().thresholds[i][1] - prevY) * (tstamp - prevX) / (newdata - prevY) + prevX;
                    ChartPoint pointNew = new ChartPoint(newX, getSensorProperties().thresholds[i][1]);
                    m_targetCollection.add(pointNew);
                    // A rising crossing of band i's upper bound takes colors[i + 1][0], so colors
                    // must have row i + 1 whenever that happens.
                    pointNew.setBackColor(getSensorProperties().colors[i + 1][0]);
                }
            }
            for (int i = getSensorProperties().thresholds.length - 1; i >= 0; i--) {
                double prevY = m_targetCollection.get(m_targetCollection.size() - 1).getY()[0];
                double prevX = m_targetCollection.get(m_targetCollection.size() - 1).getX();
                if (prevY >= getSensorProperties().thresholds[i][1] && newdata < getSensorProperties().thresholds[i][1]) {
                    double newX = (getSensorProperties().thresholds[i][1] - prevY) * (tstamp - prevX) / (newdata - prevY) + prevX;
                    ChartPoint pointNew = new ChartPoint(newX, getSensorProperties().thresholds[i][1]);
                    m_targetCollection.add(pointNew);
                    pointNew.setBackColor(getSensorProperties().colors[i][0]);
                }
            }
        }
    }

    private Context getContext(){return svReceiver.getContext();}
    private SenseViewSensorProperties getSensorProperties(){return svReceiver.getSensorProperties();}
    private SenseViewStyle getStyle(){return svReceiver.getStyle();}
    private boolean getShowBorderAndChart(){return svReceiver.getShowBorderAndChart();}

    protected int getSeriesSize(){
        return series.getPoints().size();
    }

    /**
     * Linear scan that returns the index of the last point whose X is below newPosition, or -1
     * when there is none or the series is empty; it relies on X values being ascending. Example: X
     * values 1000, 2000 and 3000 with position 2500 stop at pos 2 and return 1.
     */
    protected int getSeriesPosition(double newPosition){
        int pos = 0;
        int hsize = getSeriesSize();
        if (hsize > 0) {
            while (pos < hsize) {
                if (series.getPoints().get(pos).getX() < newPosition) {
                    pos++;
                } else {
                    break;
                }
            }
        }
        return pos - 1;
    }

    protected double getSeriesValue(int position){
        return series.getPoints().get(position).getY(0);
    }

    public View getView(){
        return view;
    }

    protected void setChartVisibility(){
        LinearLayout.LayoutParams plist = (LinearLayout.LayoutParams)view.getLayoutParams();
        // Weight 1 lets the zero-height chart take a share of the layout; weight 0 collapses it.
        if (getShowBorderAndChart()) plist.weight = 1.0f; else plist.weight = 0.0f;
        view.setLayoutParams(plist);
    }

    protected void showMsgUseSmallerZoomLevel(boolean display){
        if (display){
            // The axis title replaces the labels, and the points are cleared, while the receiver
            // judges the window too wide.
            area.getDefaultXAxis().setTitle(getContext().getString(R.string.select_smaller_time_window));
            area.getDefaultXAxis().setShowLabels(false);
            clearData();
        } else {
            area.getDefaultXAxis().setTitle("");
            area.getDefaultXAxis().setShowLabels(true);
        }
    }
}
