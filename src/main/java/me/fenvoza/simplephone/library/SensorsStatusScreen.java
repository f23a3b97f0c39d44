/*
 * Shows whether each of five data sources is live, as rows of a settings-style list. Each source
 * has a boolean flag, a receiver registered in onResume for its broadcast action, and a Handler
 * and Runnable that clear the flag after CANCEL_TIME. Each broadcast removes the pending Runnable,
 * reposts it, sets the flag and rebuilds and redraws the page. A flag therefore stays true only
 * while broadcasts keep coming less than 20 s apart. The messaging-status source takes its flag
 * from the intent, and on a false value or a timeout it broadcasts a command to the "MQTTReceiver"
 * action.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;

import si.torvenia.library.mobilisuperlibrary.R;

public class SensorsStatusScreen extends SimpleFourButtonSettingsActivity {
	
	private BH3Receiver bh3Receiver;
	/**
	 * Every flag starts false, so each row shows offline until its first broadcast arrives.
	 */
	protected boolean bh3OK=false;
	private MytechReceiver mytechReceiver;
	protected boolean mytechOK=false;
	private PersReceiver persReceiver;
	protected boolean persOK=false;
	private GlucoseReceiver glucoseReceiver;
	protected boolean glucoseOK=false;
	private RabbitReceiver rabbitReceiver;
	protected boolean rabbitOK=false;


    
    /**
     * Each Runnable is created once in setupCancelRunnable and then reused, so removeCallbacks in
     * the receivers can find the pending post.
     */
    private Runnable cancelBH3OKRunnable;
    /**
     * These Handlers are built with the activity, on the thread that creates it. Their Runnables
     * run on that thread's looper, where fillPage is called.
     */
    private Handler cancelBH3OK=new Handler();

    private Runnable cancelMytechOKRunnable;
    private Handler cancelMytechOK=new Handler();

    private Runnable cancelPersOKRunnable;
    private Handler cancelPersOK=new Handler();

    private Runnable cancelGlucoseOKRunnable;
    private Handler cancelGlucoseOK=new Handler();

    private Runnable cancelRabbitOKRunnable;
    private Handler cancelRabbitOK=new Handler();

    /**
     * 20 000 ms between the last broadcast and the flag being cleared.
     */
    private static final int CANCEL_TIME = 20 * 1000;    
    private SimpleFooter footer;

    // Schedules the selected sensors to be marked as offline after CANCEL_TIME without data
    private void setupCancelRunnable(boolean resetBH3OK, boolean resetPersOK, boolean resetMytechOK, boolean resetGlucoseOK, boolean resetRabbitOK)
    {
    	// Each argument selects one source. The Handler is recreated if onDestroy nulled it.
    	// Nothing here removes an earlier post, so callers remove it first or two timeouts would
    	// be pending.
    	if(resetBH3OK)
    	{
	    	if (cancelBH3OKRunnable == null)
			{
				cancelBH3OKRunnable = new Runnable() {
	
					@Override
					public void run() {
						try {
							bh3OK=false;
							list = getList();
							fillPage(listIndex);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
	
					}
				};
	
			}
			if (cancelBH3OK == null)
			{
				cancelBH3OK = new Handler();
			}
			// Example: data arrives at 0 s and again at 15 s. The second broadcast removes the
			// first post and reposts, so bh3OK is cleared at 35 s unless more data arrives.
			cancelBH3OK.postDelayed(cancelBH3OKRunnable, CANCEL_TIME);
    	}
    	if(resetPersOK)
    	{
	    	if (cancelPersOKRunnable == null)
			{
				cancelPersOKRunnable = new Runnable() {
	
					@Override
					public void run() {
						try {
							persOK=false;
							list = getList();
							fillPage(listIndex);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
	
					}
				};
	
			}
			if (cancelPersOK == null)
			{
				cancelPersOK = new Handler();
			}
			cancelPersOK.postDelayed(cancelPersOKRunnable, CANCEL_TIME);
    	}
    	if(resetMytechOK)
    	{
	    	if (cancelMytechOKRunnable == null)
			{
				cancelMytechOKRunnable = new Runnable() {
	
					@Override
					public void run() {
						try {
							mytechOK=false;
							list = getList();
							fillPage(listIndex);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
	
					}
				};
	
			}
			if (cancelMytechOK == null)
			{
				cancelMytechOK = new Handler();
			}
			cancelMytechOK.postDelayed(cancelMytechOKRunnable, CANCEL_TIME);
    	}
    	if(resetGlucoseOK)
    	{
	    	if (cancelGlucoseOKRunnable == null)
			{
				cancelGlucoseOKRunnable = new Runnable() {
	
					@Override
					public void run() {
						try {
							glucoseOK=false;
							list = getList();
							fillPage(listIndex);

						} catch (Exception ex) {
							ex.printStackTrace();
						}
	
					}
				};
	
			}
			if (cancelGlucoseOK == null)
			{
				cancelGlucoseOK = new Handler();
			}
			cancelGlucoseOK.postDelayed(cancelGlucoseOKRunnable, CANCEL_TIME);
    	}
    	if(resetRabbitOK)
    	{
	    	if (cancelRabbitOKRunnable == null)
			{
				cancelRabbitOKRunnable = new Runnable() {
	
					@Override
					public void run() {
						try {
							rabbitOK=false;
							list = getList();
							fillPage(listIndex);
				            
				            // Only the messaging timeout also asks for a fresh status, so
				            // RabbitReceiver can report again. The timer is reposted only when
				            // that report arrives.
				            Log.i("SensorStatus", "online status request");
				            Intent iMQTT = new Intent("MQTTReceiver");
				            iMQTT.putExtra("MQTTCommand", "Status");
				            sendBroadcast(iMQTT);
				            
						} catch (Exception ex) {
							ex.printStackTrace();
						}
	
					}
				};
	
			}
			if (cancelRabbitOK == null)
			{
				cancelRabbitOK = new Handler();
			}
			cancelRabbitOK.postDelayed(cancelRabbitOKRunnable, CANCEL_TIME);
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	
        super.onCreate(savedInstanceState);

        // Setup up header
        SimpleHeader header = getHeader();
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setIcon(R.drawable.header_icon_warning);
        header.setText(R.string.sensor_status_screen_header);

        // Setup up footer buttons.
        footer = getFooter();
        // Button 2 is labelled help and disabled. setHelp has an empty body.
        footer.enableButton(2, false);
        footer.getButton(2).setText(R.string.help);
        footer.disableButton(2, true);
        footer.setBackButtonToHome(false);
        
        setHeaderStatusText();
        setHelp();
        // Arms all five timers at creation. If no data arrives, each fires once after 20 s,
        // redraws, and in the messaging case sends a status request.
        setupCancelRunnable(true, true, true, true, true)   ;
        
    }
    
    


	@Override
	public void onResume()
	{
		super.onResume();

		// New receivers are made on each resume to pair with the unregisters in onPause. The
		// action strings must match what the data sources broadcast.
		bh3Receiver=new BH3Receiver(this);
		registerReceiver(bh3Receiver, new IntentFilter("si.torvenia.senseview.DataZEPGPAHR"));

		persReceiver=new PersReceiver(this);
		registerReceiver(persReceiver, new IntentFilter("si.torvenia.senseview.DataBCNAPRBA"));

		mytechReceiver=new MytechReceiver(this);
		registerReceiver(mytechReceiver, new IntentFilter("si.torvenia.senseview.DataMYTSYS"));

		glucoseReceiver=new GlucoseReceiver(this);
		registerReceiver(glucoseReceiver, new IntentFilter("si.torvenia.senseview.DataMGHGLULV"));

		
		rabbitReceiver=new RabbitReceiver(this);
		registerReceiver(rabbitReceiver, new IntentFilter("me.fenvoza.simplephone.library.messaging.status.receiver"));

		// Asks for status at once instead of waiting for the first timeout.
		Log.i("SensorStatus", "inital online status request");
        Intent iMQTT = new Intent("MQTTReceiver");
        iMQTT.putExtra("MQTTCommand", "Status");
        sendBroadcast(iMQTT);
	
	}

	@Override
    protected void onPause()
    {
		super.onPause();
		// Each unregister has its own try, so one failure does not skip the rest. Exceptions are
		// dropped.
		try
		{
			unregisterReceiver(bh3Receiver);
		}
		catch (Exception e)
		{
		}
		try
		{
			unregisterReceiver(persReceiver);
		}
		catch (Exception e)
		{
		}
		try
		{
			unregisterReceiver(mytechReceiver);
		}
		catch (Exception e)
		{
		}
		try
		{
			unregisterReceiver(glucoseReceiver);
		}
		catch (Exception e)
		{
		}
		try
		{
			unregisterReceiver(rabbitReceiver);
		}
		catch (Exception e)
		{
		}
				
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Removes the pending timeout so it cannot redraw after destroy. The nulled Handler
			// would be recreated if setupCancelRunnable ran again.
			cancelBH3OK.removeCallbacks(cancelBH3OKRunnable);
			cancelBH3OKRunnable=null;
			cancelBH3OK=null;
		}
		catch (Exception e)
		{			
		}
		try
		{
			cancelPersOK.removeCallbacks(cancelPersOKRunnable);
			cancelPersOKRunnable=null;
			cancelPersOK=null;
		}
		catch (Exception e)
		{			
		}
		try
		{
			cancelMytechOK.removeCallbacks(cancelMytechOKRunnable);
			cancelMytechOKRunnable=null;
			cancelMytechOK=null;
		}
		catch (Exception e)
		{			
		}
		try
		{
			cancelGlucoseOK.removeCallbacks(cancelGlucoseOKRunnable);
			cancelGlucoseOKRunnable=null;
			cancelGlucoseOK=null;
		}
		catch (Exception e)
		{			
		}
		try
		{
			cancelRabbitOK.removeCallbacks(cancelRabbitOKRunnable);
			cancelRabbitOKRunnable=null;
			cancelRabbitOK=null;
		}
		catch (Exception e)
		{			
		}

	}


	/**
	 * Holds the screen through a WeakReference. BH3Receiver, PersReceiver, MytechReceiver and
	 * GlucoseReceiver follow the same steps, each for its own flag and timer.
	 */
	private class BH3Receiver extends BroadcastReceiver
	{
		private WeakReference<SensorsStatusScreen> sssRef;
		
		private BH3Receiver(SensorsStatusScreen sss)
		{
			sssRef=new WeakReference<SensorsStatusScreen>(sss);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
				try
				{
					// Removing the old post before reposting leaves only one timeout pending. The
					// try covers a Handler or Runnable nulled by onDestroy.
					sssRef.get().cancelBH3OK.removeCallbacks(sssRef.get().cancelBH3OKRunnable);
				}
				catch (Exception e)
				{			
				}
				sssRef.get().setupCancelRunnable(true, false, false, false, false);
				sssRef.get().bh3OK=true;
				// The list is rebuilt from the flags and the current page redrawn, since rows copy
				// the flags only when built.
				sssRef.get().list = sssRef.get().getList();
				sssRef.get().fillPage(listIndex);
		}

	}

	private class PersReceiver extends BroadcastReceiver
	{
		private WeakReference<SensorsStatusScreen> sssRef;
		
		private PersReceiver(SensorsStatusScreen sss)
		{
			sssRef=new WeakReference<SensorsStatusScreen>(sss);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
				try
				{
					sssRef.get().cancelPersOK.removeCallbacks(sssRef.get().cancelPersOKRunnable);
				}
				catch (Exception e)
				{			
				}
				sssRef.get().setupCancelRunnable(false, true, false, false, false);
				sssRef.get().persOK=true;
				sssRef.get().list = sssRef.get().getList();
				sssRef.get().fillPage(listIndex);
		}

	}
	
	private class MytechReceiver extends BroadcastReceiver
	{
		private WeakReference<SensorsStatusScreen> sssRef;
		
		private MytechReceiver(SensorsStatusScreen sss)
		{
			sssRef=new WeakReference<SensorsStatusScreen>(sss);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
				try
				{
					sssRef.get().cancelMytechOK.removeCallbacks(sssRef.get().cancelMytechOKRunnable);
				}
				catch (Exception e)
				{			
				}
				sssRef.get().setupCancelRunnable(false, false, true, false, false);
				sssRef.get().mytechOK=true;
				sssRef.get().list = sssRef.get().getList();
				sssRef.get().fillPage(listIndex);
		}

	}
	
	private class GlucoseReceiver extends BroadcastReceiver
	{
		private WeakReference<SensorsStatusScreen> sssRef;
		
		private GlucoseReceiver(SensorsStatusScreen sss)
		{
			sssRef=new WeakReference<SensorsStatusScreen>(sss);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
				try
				{
					sssRef.get().cancelGlucoseOK.removeCallbacks(sssRef.get().cancelGlucoseOKRunnable);
				}
				catch (Exception e)
				{			
				}
				sssRef.get().setupCancelRunnable(false, false, false, true, false);
				sssRef.get().glucoseOK=true;
				sssRef.get().list = sssRef.get().getList();
				sssRef.get().fillPage(listIndex);
		}

	}

	private class RabbitReceiver extends BroadcastReceiver
	{
		private WeakReference<SensorsStatusScreen> sssRef;
		
		private RabbitReceiver(SensorsStatusScreen sss)
		{
			sssRef=new WeakReference<SensorsStatusScreen>(sss);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
				try
				{
					sssRef.get().cancelRabbitOK.removeCallbacks(sssRef.get().cancelRabbitOKRunnable);
				}
				catch (Exception e)
				{			
				}
				sssRef.get().setupCancelRunnable(false, false, false, false, true);
				
				// Unlike the other sources, the flag comes from the "message" extra and defaults
				// to true when the extra is absent. The timer is still reset, so a false report
				// holds until the next report or timeout.
				sssRef.get().rabbitOK=intent.getBooleanExtra("message", true);
				sssRef.get().list = sssRef.get().getList();
				sssRef.get().fillPage(listIndex);

				// On a false report, asks the messaging side to reconnect, separate from the
				// status request sent on timeout.
				if(!sssRef.get().rabbitOK)
				{
		            Log.i("SensorStatus", "try restarting messaging service");
		            Intent iMQTT = new Intent("MQTTReceiver");
		            iMQTT.putExtra("MQTTCommand", "reconnect");
		            sendBroadcast(iMQTT);
					
				}
				
		}

	}


    @Override
    protected void onPageUpdated() {
        super.onPageUpdated();
        setHelp();
        // Runs after every page update, so the check boxes on each page only display state. The
        // Action run bodies are empty as well.
        for (SettingsCombinedButton b : getButtons())
        {
        	b.setDisableToogleCheckBox(true);
        	
        }
    }

    private void setHeaderStatusText() {
        SimpleHeader header = getHeader();
        // Replaces the header text set in onCreate with the same string in upper case, using the
        // default locale.
        header.setText(getString(R.string.sensor_status_screen_header).toUpperCase(Locale.getDefault()));

    }


    @Override
    protected void setHelp() {
    }

    @Override
    protected ArrayList<SettingsAction> getList() {
        // Built fresh from the current flags on each call. Callers assign the result to list
        // before fillPage.
        return getSubscreenList();
    }
    


    
    private ArrayList<SettingsAction> getSubscreenList()
    {
        // Row order is fixed: bh3, mytech, peers, glucose, rabbit. Each row's checked state is the
        // flag's value when the row is built.
        ArrayList<SettingsAction> list = new ArrayList<SettingsAction>();
        list.add(new Settings.Action<SensorsStatusScreen>(this, 1, getString(R.string.bh3), bh3OK) {

			@Override
			public void run(SensorsStatusScreen activity, boolean state) {
			}
		});
        list.add(new Settings.Action<SensorsStatusScreen>(this, 1, getString(R.string.mytech), mytechOK) {

			@Override
			public void run(SensorsStatusScreen activity, boolean state) {
			}
		});
        list.add(new Settings.Action<SensorsStatusScreen>(this, 1, getString(R.string.peers), persOK) {

			@Override
			public void run(SensorsStatusScreen activity, boolean state) {
			}
		});
        list.add(new Settings.Action<SensorsStatusScreen>(this, 1, getString(R.string.glucose), glucoseOK) {

			@Override
			public void run(SensorsStatusScreen activity, boolean state) {
			}
		});
        list.add(new Settings.Action<SensorsStatusScreen>(this, 1, getString(R.string.rabbit), rabbitOK) {

			@Override
			public void run(SensorsStatusScreen activity, boolean state) {
			}
		});
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed here and never reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true; // no menu on this screen
        }
        return super.onKeyDown(keyCode, event);
    }
}
