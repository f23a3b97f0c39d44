/*
 * Connects one sensor to its on-screen button and chart. setup creates the sensor properties and
 * the optional widgets, enable registers a broadcast receiver for that sensor's data action, and
 * each live broadcast updates the button and chart. Time position, zoom level and history mode
 * live in the shared SenseViewSynchronizer, which this class reads and writes. setHistoryMode
 * opens a SenseViewDataReader and loadHistoryData replays stored rows into the chart; destroy
 * unregisters, closes the reader and resets every field.
 */
package si.torvenia.senseview.library.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

import si.torvenia.senseview.library.MobiliDatabase;
import si.torvenia.senseview.library.SenseViewDataReader;
import si.torvenia.senseview.library.SenseViewSensorProperties;
import si.torvenia.senseview.library.ServiceUtility;

public class SenseViewReceiver {

    private SenseViewSynchronizer svSynchronizer;

    private SenseViewSensorProperties sensorProperties;
    private DataReceiver dataReceiver;
    private SenseViewButton svButton;
    private SenseViewChart svChart;

    private SenseViewDataReader dbHistory;

    private boolean showBorderAndChart;

    /**
     * A broadcast moves the shared position only when its newest timestamp passes the position by
     * more than this; with position 10000, a timestamp of 10099 leaves it alone and 10100 moves
     * it.
     */
    private static final int minUpdateInterval = 99;

    public SenseViewReceiver(SenseViewSynchronizer svSynchronizer) {
        this.svSynchronizer = svSynchronizer;
        init();
    }

    private void init(){
        // Placeholder with an empty id until setup is called.
        sensorProperties = new SenseViewSensorProperties("", getStyle().colorDefaultData);
        dataReceiver = null;
        svButton = null;
        svChart = null;
        dbHistory = null;
        showBorderAndChart = false;
    }

    public void setup(String sensorID, boolean createButton, boolean createChart){
        sensorProperties = new SenseViewSensorProperties(sensorID, getStyle().colorDefaultData);
        // Properties are assigned first because the button and chart constructors read them back
        // through this receiver.
        if (createButton) svButton = new SenseViewButton(this);
        if (createChart) svChart = new SenseViewChart(this);
    }

    public void destroy(){
        // Unregisters while dataReceiver still holds the registered instance; init then nulls it.
        disable();
        if (dbHistory != null) {
            dbHistory.close();
        }
        init();
        System.gc();
    }

    public void enable(){
        // The null check prevents a second registration while one is active.
        if (dataReceiver == null) {
            // The action ends with the sensor id, so this receiver only sees its own sensor's
            // broadcasts.
            dataReceiver = new DataReceiver(this, new IntentFilter("si.torvenia.senseview.Data" + sensorProperties.getId()));
            getContext().registerReceiver(dataReceiver, dataReceiver.getFilter());
        }
    }

    public void disable(){
        if (dataReceiver != null){
            try {
                // The IllegalArgumentException thrown for a receiver that is not registered is
                // ignored, and the field is cleared either way.
                getContext().unregisterReceiver (dataReceiver);
            } catch (IllegalArgumentException ex){

            }
            dataReceiver = null;
        }
    }

    /**
     * Static with a weak reference, so the registered receiver does not by itself keep the owner
     * reachable.
     */
    private static class DataReceiver extends BroadcastReceiver {
        private IntentFilter intentFilter;
        private WeakReference<SenseViewReceiver> receiverRef;

        public DataReceiver(SenseViewReceiver receiver, IntentFilter intentFilter){
            this.intentFilter = intentFilter;
            receiverRef = new WeakReference<SenseViewReceiver>(receiver);
        }

        public IntentFilter getFilter(){return intentFilter;}

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SenseViewReceiver receiver = receiverRef.get();
                if (receiver != null) {
                    double[] newdata = intent.getDoubleArrayExtra("si.torvenia.senseview.ValueExtra");
                    long[] tstamp = intent.getLongArrayExtra("si.torvenia.senseview.TimeStampExtra");
                    // Virtual sensors and the sensor services send the values under the action's
                    // name, with the time of the first one; the others follow at the sensor's interval.
                    if (newdata == null && (newdata = intent.getDoubleArrayExtra(intent.getAction())) != null) {
                        // Defaults to 0 when the timestamp extra is absent.
                        long first = intent.getLongExtra("si.torvenia.senseview.TimeStampExtra", 0);
                        int interval = receiver.getSensorProperties().interval;
                        tstamp = new long[newdata.length];
                        // Example: first 5000, interval 200 and three values give 5000, 5200 and
                        // 5400.
                        for (int i = 0; i < tstamp.length; i++)
                            tstamp[i] = first + i * interval;
                    }
                    // Empty arrays and anything received in history mode are skipped; any
                    // exception, such as one thrown by tstamp.length on a null timestamp array, is
                    // caught and the broadcast dropped.
                    if (newdata != null && newdata.length > 0 && !receiver.getHistoryMode()) {
                        receiver.updateUIElementsLiveMode(newdata, tstamp, tstamp[tstamp.length - 1] > receiver.getTimePosition() + minUpdateInterval);

                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void updateUIElementsLiveMode(double[] newdata, long[] tstamp, boolean setPosition){

        if (svButton != null){
            // The button shows only the newest value of the batch.
            svButton.updateValue(newdata[newdata.length - 1]);
        }

        if (svChart != null){
            svChart.updateData(newdata, tstamp, getHistoryMode());
        }

        if (setPosition) {
            setTimePosition (tstamp[tstamp.length - 1]);
        }
    }

    /**
     * Shows the chart value at the shared position; an index of -1 or one at or past the last
     * point resets the button instead.
     */
    protected void setButtonHistoryValue(){
        if (svButton != null && svChart != null) {
            int size = svChart.getSeriesSize();
            if (size > 0) {
                int position = svChart.getSeriesPosition(getTimePosition());
                if (position >= 0 && position < size - 1) {
                    svButton.updateValue(svChart.getSeriesValue(position));
                } else {
                    svButton.initButton();
                }
            }
        }
    }



    public void setShowBorderAndChart(boolean newBoC) {
        showBorderAndChart = newBoC;
        if (svChart != null) svChart.setChartVisibility();
        if (svButton != null) svButton.drawBorder();
    }

    public boolean getShowBorderAndChart() {
        return showBorderAndChart;
    }

    protected void setTimePosition(double newPosition){
        svSynchronizer.setTimePosition(newPosition);
    }

    protected double getTimePosition(){
        return svSynchronizer.getTimePosition();
    }

    /**
     * Entering history mode reuses an open reader, creates none for the id "XXXDEF" and leaves
     * dbHistory null if the database cannot be opened, in which case loadHistoryData adds nothing.
     * Leaving it removes touch handling, clears the chart, closes the reader and hides the
     * message.
     */
    protected void setHistoryMode(boolean historymode, double from, double to){
        if (svChart != null) {
            if (historymode) {
                try {
                    if (sensorProperties.getId().compareTo("XXXDEF") == 0) {
                        dbHistory = null;
                    } else {
                        if (dbHistory == null) {
                            dbHistory = new SenseViewDataReader(sensorProperties.getId(), svSynchronizer.getDBHistoryLocation());
                        }
                    }
                } catch (MobiliDatabase.MobiliDatabaseException e) {
                    dbHistory = null;
                }
                svChart.clearData();
                loadHistoryData(from, to);
                svChart.enableTouchListener();
            } else {
                svChart.disableTouchListener();
                svChart.clearData();
                if (dbHistory != null) {
                    dbHistory.close();
                    dbHistory = null;
                }
                svChart.showMsgUseSmallerZoomLevel(false);
            }
        }
    }

    protected void loadHistoryData(double from, double to) {
        // Nothing is loaded unless the chart is visible and a reader is open.
        if (svChart != null && showBorderAndChart && dbHistory != null) {
            if (ServiceUtility.checkIfZoomSizeOK(getSensorProperties().interval, getZoomLevel())) {
                String where = "";
                String order = "";
                svChart.showMsgUseSmallerZoomLevel(false);
                where = "timestamp > " + (from - 1000.0) + " AND timestamp < " + to;
                dbHistory.executeSQL(where, order, to - from > 30000);
                svChart.clearData();
                if (dbHistory.moveToFirst()) {
                    do {
                        // Each row is posted as its own history-mode task, so all their clears run
                        // before any row is added.
                        svChart.updateData(new double[]{dbHistory.getValue()}, new long[]{dbHistory.getTime()}, true);
                    } while (dbHistory.moveToNext());
                }
            } else {
                svChart.showMsgUseSmallerZoomLevel(true);
            }
        }
    }

    protected SenseViewSynchronizer getSynchronizer(){return svSynchronizer;}
    public SenseViewChart getChart(){return svChart;}
    /**
     * Only drops this reference; the view and its listener are left as they are.
     */
    public void nullChart(){svChart= null;}
    public SenseViewButton getButton(){return svButton;}
    public void nullButton(){svButton = null;}
    protected Context getContext(){return svSynchronizer.getContext();}
    protected SenseViewStyle getStyle(){return svSynchronizer.getStyle();}
    protected SenseViewSensorProperties getSensorProperties(){return sensorProperties;}
    private boolean getHistoryMode(){return svSynchronizer.getHistoryMode();}
    protected double getZoomLevel(){return svSynchronizer.getZoomLevel();}

}
