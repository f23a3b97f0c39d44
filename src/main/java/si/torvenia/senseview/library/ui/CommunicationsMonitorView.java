package si.torvenia.senseview.library.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// text view that acts as monitor for communications - CommunicationsMonitorMessage broadcast messages
@SuppressWarnings("unused")
public class CommunicationsMonitorView extends TextView
{
    private CommunicationsMonitorMessageReceiver messageReceiver;
    private List<String> messages;
    /**
     * Upper bound on kept messages; older ones are dropped first.
     */
    private int maxMessages = 50;

    public CommunicationsMonitorView( Context context )
    {
        super( context );
        messages = new ArrayList<String>();
    }

    // add message to queue, keep queue within bounds of 'maxMessages'
    private void addMessage( String text )
    {
        messages.add( text );
        // Index 0 is the oldest message.
        while ( messages.size() > maxMessages )
            messages.remove( 0 );

        StringBuilder sb = new StringBuilder();
        // Builds the text newest first.
        for ( int i = messages.size() - 1; i >= 0; i-- )
        {
            if ( i < messages.size() - 1 )
                sb.append( "\n" );
            sb.append( messages.get( i ) );
        }
        setText( sb.toString() );
    }

    // broadcast message receiver that enables to listen to CommunicationsMonitorMessage messages and redirects them to this view
    private static class CommunicationsMonitorMessageReceiver extends BroadcastReceiver
    {
        /**
         * Weak reference, so the registered receiver does not keep the view alive.
         */
        private WeakReference<CommunicationsMonitorView> viewReference;

        public CommunicationsMonitorMessageReceiver( CommunicationsMonitorView view )
        {
            viewReference = new WeakReference<CommunicationsMonitorView>( view );
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            if ( intent != null && intent.hasExtra( CommunicationsMonitorFunctions.CommunicationsMonitorMessage ) )
            {
                CommunicationsMonitorView view = viewReference.get();
                // Once the view is collected, incoming messages are dropped.
                if ( view != null )
                    view.addMessage( intent.getStringExtra( CommunicationsMonitorFunctions.CommunicationsMonitorMessage ) );
            }
        }
    };

    // enable CommunicationsMonitorMessageReceiver and start showing received messages
    public void enableReceiver()
    {
        // Repeated calls do nothing while a receiver is registered, so it is never registered
        // twice.
        if ( messageReceiver == null )
        {
            messageReceiver = new CommunicationsMonitorMessageReceiver( this );
            getContext().registerReceiver( messageReceiver, new IntentFilter( CommunicationsMonitorFunctions.CommunicationsMonitorMessage ) );
        }
    }

    // disable broadcast message receiver and destroy it
    public void disableReceiver()
    {
        if ( messageReceiver != null )
        {
            // unregisterReceiver throws IllegalArgumentException if not registered. The reference
            // is cleared either way, so enableReceiver() can register again.
            try
            {
                getContext().unregisterReceiver( messageReceiver );
            } catch ( IllegalArgumentException e) {
                // we cannot do much when broadcast receiver is not registered
            }
            messageReceiver = null;
        }
    }
}
