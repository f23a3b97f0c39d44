/*
 * Reacts to sensor broadcasts. When the first value of the panic extra is positive, it opens
 * SosLocationScreen with the "SOS" countdown text if any contacts are stored, and otherwise
 * broadcasts a request to show a no-contacts toast. The steps and fall extras are read in the same
 * way.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class PeersReceiver extends BroadcastReceiver {

	private final String TAG = "PeersReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.i(TAG, "received from BLE sensors");
	    
	   
	    double [] panicArray = intent.getDoubleArrayExtra("si.torvenia.senseview.DataBCNAPRPA");
	    
	    
	    // Null or empty arrays are skipped, so a broadcast without the panic extra does nothing
	    // here.
	    if (panicArray != null && panicArray.length > 0) {
	    	double panicValue = panicArray[0];
	    	ArrayList<Contact> contactList = SimpleUtil.getContactList(context, true, true);
	    	
	    	
	    	if ((panicValue > 0) && (contactList.size()>0)) {
	    		Log.i(TAG, "starting SOS act");
	    		Intent startcnt = new Intent(context.getApplicationContext(),SosLocationScreen.class);
	    		startcnt.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
	    		// Needed because a receiver's context is not an activity, and starting an activity
	    		// from it requires a new task.
	    		startcnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
	    		context.startActivity(startcnt);
	    	} else if (panicValue > 0) {
	    		
	    		// Reached only when the panic value is positive and the contact list is empty.
	    		createCustomToast(context.getResources().getString(R.string.no_contacts_defined), context);
	    	
	    	}
	    }
	    
	    double [] stepsArray = intent.getDoubleArrayExtra("si.torvenia.senseview.DataBCNAPRTS");
	    
	    
	    if (stepsArray != null && stepsArray.length > 0) {
	    	double stepsValue = stepsArray[0];
	    }
	    
	    double [] fallArray = intent.getDoubleArrayExtra("si.torvenia.senseview.DataBCNAPRFD");
	    
	    
	    if (fallArray != null && fallArray.length > 0) {
	    	double fallValue = fallArray[0];
	    	
	    }
	    
	}

	/**
	 * Shows nothing itself; it sends a broadcast carrying the text in an extra, for a toast
	 * receiver to display.
	 */
	private void createCustomToast(String text, Context cont) {
		Log.i(TAG, "Sending toast broadcast:" + text);

		Intent intent = new Intent("me.fenvoza.simplephone.library.createCustomToastBroadcast"); // enako action ko v receiver
		intent.putExtra("me.fenvoza.simplephone.library.toastTextExtra", text);
		cont.sendBroadcast(intent); // v custom toast ji receivar lovi ta intent
	}
	
}
