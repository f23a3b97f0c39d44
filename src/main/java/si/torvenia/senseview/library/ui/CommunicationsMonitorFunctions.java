/*
 * Static helpers for an in-app message log. Messages go out as broadcasts whose action and extra
 * key are both the CommunicationsMonitorMessage string. A dialog hosting a
 * CommunicationsMonitorView shows the messages that arrive while it is open. Timestamped messages
 * get an HH:mm:ss prefix taken from the device's local calendar.
 */
package si.torvenia.senseview.library.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CommunicationsMonitorFunctions
{
    // communications monitor broadcast message extra
    public final static String CommunicationsMonitorMessage = "si.torvenia.senseview.CommunicationsMonitorMessage";

    // start AlertDialog to show incoming communications
    /* @param Context context
     * @param int viewWidth - pass 0 to take whole width
     * @param int viewHeight - pass 0 to take whole height
     * @param float alpha - dialog transparency - 1 for fully opaque, 0 for fully transparent
     */
    public static void startCommunicationsMonitorDialog( Context context, int viewWidth, int viewHeight, float alpha )
    {
        final CommunicationsMonitorView monitorView = new CommunicationsMonitorView( context );
        final Dialog monitorDialog = new Dialog( context );
        monitorDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        monitorDialog.setContentView( monitorView );
        // The dialog is shown first, and its size and transparency are then applied to a copy of
        // that window's current attributes.
        monitorDialog.show();
        WindowManager.LayoutParams wlmp = new WindowManager.LayoutParams();
        wlmp.copyFrom( monitorDialog.getWindow().getAttributes() );
        // 0 means match the parent; any other value is used as a pixel size.
        wlmp.width = ( viewWidth == 0 ? WindowManager.LayoutParams.MATCH_PARENT : viewWidth );
        wlmp.height = ( viewHeight == 0 ? WindowManager.LayoutParams.MATCH_PARENT : viewHeight );
        wlmp.alpha = alpha;
        monitorDialog.getWindow().setAttributes( wlmp );
        // Listening starts only after the dialog is up, so earlier broadcasts are not shown. The
        // dismiss listener unregisters the receiver so it does not outlive the dialog.
        monitorView.enableReceiver();
        monitorDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                monitorView.disableReceiver();
            }
        } );
    }

    // send broadcast message 'message'
    public static void broadcastMessage( Context context, String message )
    {
        Intent broadcastIntent = new Intent( CommunicationsMonitorFunctions.CommunicationsMonitorMessage );
        broadcastIntent.putExtra( CommunicationsMonitorFunctions.CommunicationsMonitorMessage, message );
        // sendBroadcast is asynchronous, so this returns before any monitor view has added the
        // message.
        context.sendBroadcast(broadcastIntent);
    }

    // send broadcast message 'message' with current timestamp
    public static void broadcastMessageWithCurrentTimestamp( Context context, String message )
    {
        // Produces text such as "[09:05:03] message".
        broadcastMessage( context, "[" + timestampToString( System.currentTimeMillis() ) + "] " + message );
    }

    // convert timestamp milliseconds to string format
    public static String timestampToString( long timestampMS )
    {
        Calendar cTimestamp = new GregorianCalendar();
        cTimestamp.setTimeInMillis( timestampMS );
        String result = "";

        // Each field is zero-padded to two digits on the 24-hour clock, so 9 h 5 min 3 s becomes
        // "09:05:03".
        if ( cTimestamp.get( Calendar.HOUR_OF_DAY ) < 10 )
            result += "0";
        result += cTimestamp.get( Calendar.HOUR_OF_DAY );
        result += ":";
        if ( cTimestamp.get( Calendar.MINUTE ) < 10 )
            result += "0";
        result += cTimestamp.get( Calendar.MINUTE );
        result += ":";
        if ( cTimestamp.get( Calendar.SECOND ) < 10 )
            result += "0";
        result += cTimestamp.get( Calendar.SECOND );
        return result;
    }
}
