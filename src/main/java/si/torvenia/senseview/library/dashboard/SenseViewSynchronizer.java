/*
 * Keeps one shared time position and zoom level for a fixed array of SenseViewReceiver objects and
 * pushes each change to every receiver's chart. In history mode it also tracks a loaded window
 * between historyPositionMin and historyPositionMax around the position. It asks every receiver to
 * reload history when the position leaves that window or the zoom changes, then refreshes button
 * values. Each receiver is built with this object and can read back the context, style and history
 * folder through the protected getters. The receiver array is sized once in a constructor and
 * never resized.
 */
package si.torvenia.senseview.library.dashboard;

import android.content.Context;
import android.os.Environment;

import java.io.File;

@SuppressWarnings("unused")
public class SenseViewSynchronizer
{
    private Context context;
    private SenseViewReceiver[] svReceivers;
    private SenseViewStyle svStyle;

    private boolean historyMode;
    private double timePosition;
    private double zoomLevel;

    /**
     * Bounds of the history window last loaded. Both stay 0 until setChartsTimeAndZoom first
     * reloads in history mode.
     */
    private double historyPositionMax = 0;
    private double historyPositionMin = 0;

    private File dbHistoryLocation;

    // creates receivers and sets each of them up for the given sensor IDs
    public SenseViewSynchronizer( Context context, String[] sensorIDs, boolean createButton, boolean createChart, SenseViewStyle svStyle )
    {
        init( context, svStyle );

        // One receiver per sensor ID, in the same order; an empty array yields no receivers.
        svReceivers = new SenseViewReceiver[sensorIDs.length];
        for ( int i = 0; i < sensorIDs.length; i++ )
        {
            svReceivers[i] = new SenseViewReceiver( this );
            svReceivers[i].setup( sensorIDs[i], createButton, createChart );
        }
    }

    /**
     * Creates receiverCount receivers without calling setup, so no sensor, button or chart is
     * configured here. A negative count throws NegativeArraySizeException.
     */
    public SenseViewSynchronizer( Context context, int receiverCount, SenseViewStyle svStyle )
    {
        init( context, svStyle );

        svReceivers = new SenseViewReceiver[receiverCount];
        for ( int i = 0; i < receiverCount; i++ )
            svReceivers[i] = new SenseViewReceiver( this );
    }

    private void init( Context context, SenseViewStyle svStyle )
    {
        this.context = context;
        this.svStyle = svStyle;

        historyMode = false;
        timePosition = 0;
        zoomLevel = 1000f;

        // Only the File object is built, no folder is created; setDBHistoryLocation can replace
        // it.
        dbHistoryLocation = new File(Environment.getExternalStorageDirectory().toString() + "/SenseView");
    }

    private void setChartsTimeAndZoom( boolean forceReloadHistoryData )
    {
        for ( int i = 0; i < svReceivers.length; i++ )
        {
            if ( svReceivers[i].getChart() != null )
                svReceivers[i].getChart().setTimeAndZoom( timePosition, zoomLevel );
        }

        if ( historyMode )
        {
            // Reloads when forced or when the position leaves the usable window: above
            // historyPositionMax, or less than one zoom level above historyPositionMin. Example:
            // position 10000 at zoom 1000 loads 8000 to 11000. Moving to 11500 passes the max and
            // reloads 9500 to 12500. Moving to 8900 is below 8000 + 1000 and also reloads.
            if ( forceReloadHistoryData || timePosition > historyPositionMax || timePosition < ( historyPositionMin + zoomLevel ) )
            {
                // set new area
                historyPositionMin = timePosition -  ( 2 * zoomLevel );
                historyPositionMax = timePosition +  zoomLevel;
                loadHistoryData();
            }
            // set values for all buttons
            for ( int i = 0; i < svReceivers.length; i++ )
                if ( svReceivers[i].getChart() != null )
                    svReceivers[i].setButtonHistoryValue();
        }
    }

    public void setTimePosition( double timePosition )
    {
        this.timePosition = timePosition;
        // A plain position change reuses the loaded window unless the position has left it.
        setChartsTimeAndZoom( false );
    }

    public double getTimePosition()
    {
        return timePosition;
    }

    public void setZoomLevel( double zoomLevel )
    {
        this.zoomLevel = zoomLevel;
        // Any zoom change forces a reload because the window width is derived from zoomLevel.
        setChartsTimeAndZoom( true );
    }

    public double getZoomLevel()
    {
        return zoomLevel;
    }

    public void enableAllReceivers()
    {
        for ( int i = 0; i < svReceivers.length; i++ )
            svReceivers[i].enable();
    }

    public void disableAllReceivers()
    {
        for ( int i = 0; i < svReceivers.length; i++ )
            svReceivers[i].disable();
    }

    public void destroyAllReceivers()
    {
        for ( int i = 0; i < svReceivers.length; i++ )
            svReceivers[i].destroy();
    }

    /**
     * index must be between 0 and getReceiverCount() - 1, since the array is indexed directly.
     */
    public SenseViewReceiver getReceiver( int index )
    {
        return svReceivers[index];
    }

    public int getReceiverCount()
    {
        return svReceivers.length;
    }

    protected Context getContext()
    {
        return context;
    }

    protected SenseViewStyle getStyle()
    {
        return svStyle;
    }

    public void setButtonsTextSize()
    {
        for ( int i = 0; i < svReceivers.length; i++ )
        {
            if ( svReceivers[i].getButton() != null )
            {
                // The anonymous Runnable can only capture a final local, hence this copy of i.
                final int idx = i;
                // Posting defers the resize to the view's UI-thread queue, so it runs after this
                // loop returns; any exception it throws is swallowed.
                svReceivers[idx].getButton().getView().post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            svReceivers[idx].getButton().setTextSize();
                        } catch (Exception e)
                        {
                            // not much we can do here
                        }
                    }
                });
            }
        }
    }

    /**
     * Receivers get the window bounds as they stand now. Switching mode loads nothing by itself,
     * so history data arrives on the next setTimePosition or setZoomLevel.
     */
    public void setHistoryMode( boolean historyMode )
    {
        this.historyMode = historyMode;
        for ( int i = 0; i < svReceivers.length; i++ )
        {
            svReceivers[i].setHistoryMode( historyMode, historyPositionMin, historyPositionMax );
        }
    }

    public boolean getHistoryMode()
    {
        return historyMode;
    }

    private void loadHistoryData()
    {
        for ( int i = 0; i < svReceivers.length; i++ )
            svReceivers[i].loadHistoryData( historyPositionMin, historyPositionMax );
    }

    protected File getDBHistoryLocation()
    {
        return dbHistoryLocation;
    }

    /**
     * Only stores the folder; getDBHistoryLocation returns it afterwards, and nothing already
     * loaded is reloaded.
     */
    public void setDBHistoryLocation( File DBHistoryLocation )
    {
        this.dbHistoryLocation = DBHistoryLocation;
    }
}
