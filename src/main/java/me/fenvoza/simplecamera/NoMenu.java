/*
 * Activity that finishes immediately in onCreate, so launching it shows no screen.
 */
package me.fenvoza.simplecamera;

import android.app.Activity;
import android.os.Bundle;

public class NoMenu extends	Activity
{ @Override
	protected void onCreate(Bundle savedInstanceState)
	{ super.onCreate(savedInstanceState);	 
	    
	  this.finish();
	}
}
