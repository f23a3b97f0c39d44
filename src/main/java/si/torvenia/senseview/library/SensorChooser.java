/*
 * Shows a list of sensors and records which one the user taps, in one of two modes chosen by the
 * widgetMode flag. In widget mode it lists only sensors already assigned to dashboard buttons in
 * preferences. On a tap it stores the choice under a key built from the widget id, refreshes the
 * matching widget provider and finishes with RESULT_OK. Otherwise it lists sensors whose category
 * is enabled in preferences, saves the tap under the button slot given by the caller, returns slot
 * and id as the result, then asks the manager service for its state; the broadcast reply closes
 * the activity. Category flags must be loaded before fillSensorList runs, and the state receiver
 * is registered only after a tap and unregistered in onPause.
 */
package si.torvenia.senseview.library;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import si.torvenia.senseview.library.widgets.DashButtonLargeWidgetProvider;
import si.torvenia.senseview.library.widgets.DashButtonWidgetProvider;

public class SensorChooser extends SenseViewMainActivity {
	/**
	 * Selects the widget flow in onCreate, fillSensorList and the item click handler; it defaults
	 * to false and nothing in this class sets it, so it must already be true when onCreate reads
	 * it.
	 */
	public boolean widgetMode = false;
	/**
	 * Together with widgetModeChart, picks the preference key prefix and the widget provider in
	 * finishSensorSelection; the chart flag is checked first, so it wins if both are true.
	 */
	public boolean widgetModeDashButtonLarge = false;
	public boolean widgetModeChart = false;
	
	/**
	 * Starts as INVALID_APPWIDGET_ID and is replaced from the launching intent's extras only when
	 * extras exist.
	 */
	private int appWidgetId;
	private Intent resultValue;
	/**
	 * Button slot index the chosen sensor belongs to; it becomes the numeric suffix of the saved
	 * preference key and is echoed back in the result intent.
	 */
	private int chosenSensorPosition;
	/**
	 * In widget mode this holds the "XXXDEF" marker; otherwise it comes from the caller's extra
	 * and must be present, because fillSensorList calls compareTo on it.
	 */
	private String chosenSensorID;
	private String prevChosenSensorID;
	private ListView sensorList;
	/**
	 * Kept parallel to sensorIDs: index n in both lists describes the same sensor, and a list row
	 * position is used directly as that index.
	 */
	private ArrayList<String> sensorNames;
	private ArrayList<String> sensorIDs;
	private ManagerServiceStateReceiver ManagerServiceStateReceiver;
	/**
	 * Guards unregisterReceiver in onPause, which throws IllegalArgumentException for a receiver
	 * that was never registered.
	 */
	private boolean receiverRegistered = false;
	/**
	 * One flag per sensor category at indices 0 to 21; the index order in getShownSensorCategories
	 * and isSensorCategoryIncluded must stay the same.
	 */
	private boolean[] isSensorCatShown;
	private boolean isSensorFITShown;
	private boolean isSensorCAMShown;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobiliDatabase.loadLibs(this);
        setContentView(R.layout.sensorchooser);
        
		if(widgetMode) {		
			Intent i = getIntent();
			Bundle extras = i.getExtras();
			
			// With no extras the id stays invalid, which leads to the early finish below.
			appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	        if(extras != null) {
	        	appWidgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        }
	        
	        // Set the result to CANCELED.  This will cause the widget host to cancel
	        // out of the widget placement if the user presses the back button.
	        resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        setResult(RESULT_CANCELED, resultValue);
	        
	        // If they gave us an intent without the widget id, just bail.
	        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	            // finish() only schedules closing, so the method carries on and the list is still
	            // built.
	            finish();
	        }
	        
	        // Sized for indices 0 to 21, which getShownSensorCategories fills in full before any
	        // lookup.
	        isSensorCatShown = new boolean[22];
	        getShownSensorCategories();
        
	        // Fill the list with the available sensors
	        chosenSensorPosition = 0;
			// No real sensor is preselected here, so fillSensorList leaves the highlighted name
			// empty in widget mode.
			chosenSensorID = "XXXDEF";
			sensorList = (ListView)findViewById(R.id.sensorChooseList);
			sensorNames = new ArrayList<String>();
			sensorIDs = new ArrayList<String>();
			fillSensorList();
		} else {
			// Stays cancelled unless a row is tapped, so backing out returns no selection.
			setResult(RESULT_CANCELED);
	        
			Intent i = getIntent();
			
	        isSensorCatShown = new boolean[22];
	        getShownSensorCategories();
	        
	        // Fill the list with the available sensors
			chosenSensorPosition = i.getIntExtra("si.torvenia.senseview.SensorChooserPositionExtra", 0);
			chosenSensorID = i.getStringExtra("si.torvenia.senseview.SensorChooserIDExtra");
			sensorList = (ListView)findViewById(R.id.sensorChooseList);
			sensorNames = new ArrayList<String>();
			sensorIDs = new ArrayList<String>();
			fillSensorList();
			
			// Create IntentReceiver for ManagerService state
			ManagerServiceStateReceiver = new ManagerServiceStateReceiver(this, new IntentFilter("si.torvenia.senseview.ManagerServiceState"));
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver was already unregistered in onPause if it had been registered, so only the
		// reference is dropped.
		ManagerServiceStateReceiver = null;
	}
	
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if(receiverRegistered) {
			// Unregister IntentReceiver for service state
			unregisterReceiver(ManagerServiceStateReceiver);
			receiverRegistered = false;
    	}
    }
 
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ServiceUtility.onAttachedToWindow(this);


    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the options menu has no entries.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A result of 0 means the current theme defines no settings attribute, and the action bar
		// icon is left as it is.
		int resId = SetTheme.getAttributeID(this.getTheme(), R.attr.settings);
   	 	if (resId != 0) {
   	 		getActionBar().setIcon(getResources().getDrawable(resId));
   	 	}
		getActionBar().setTitle(getResources().getString(R.string.lay_sensorchooser_title_txt));
		return true; 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consumes every item selection without doing anything.
		return true;
	}
		
	/**
	 * Fills the category flags from default shared preferences; each key and its default are
	 * resolved by resource name through getIdentifier, so a missing resource yields id 0 and the
	 * lookup throws Resources.NotFoundException.
	 */
	private void getShownSensorCategories() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		isSensorCatShown[0] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_zep", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_zep", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[1] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_zeh", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_zeh", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[2] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_and", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_and", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[3] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_tis", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_tis", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[4] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_leh", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_leh", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[5] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_sdr", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_sdr", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[6] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_l1h", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_l1h", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[7] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_l2h", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_l2h", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[8] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_l3h", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_l3h", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[9] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_l4h", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_l4h", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[10] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_obd", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_obd", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[11] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_z1h", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_z1h", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[12] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_z2h", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_z2h", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[13] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_z3h", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_z3h", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[14] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_z4h", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_z4h", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[15] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_myt", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_myt", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[16] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_a39", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_a39", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[17] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_sfd", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_sfd", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[18] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_bcn", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_bcn", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[19] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_vch", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_vch", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[20] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_mgh", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_mgh", "bool", getApplicationContext().getPackageName())));
		isSensorCatShown[21] = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_inm", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_inm", "bool", getApplicationContext().getPackageName())));
		// Fitbit and camera flags live in separate fields rather than in the array, matching their
		// own tests in isSensorCategoryIncluded.
		isSensorFITShown = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_fit", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_fit", "bool", getApplicationContext().getPackageName())));
		isSensorCAMShown = sp.getBoolean(getString(getResources().getIdentifier("preference_key_sensor_show_cam", "string", getApplicationContext().getPackageName())),
	    		getResources().getBoolean(getResources().getIdentifier("preference_default_sensor_show_cam", "bool", getApplicationContext().getPackageName())));
		
	}
	
	/**
	 * Builds sensorIDs and sensorNames from ServiceConstants.Sensors rows, where column 0 is the
	 * id and column 1 the display name, then attaches the adapter and click listener.
	 */
	private void fillSensorList() {
		String selName = "";
		int sensorCount = 0;
		
		if(widgetMode) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The button count is stored as a string, so a non-numeric value makes parseInt throw
			// NumberFormatException.
			int btnCount = Integer.parseInt(sp.getString(getString(R.string.preference_key_buttoncount), getString(R.string.preference_default_buttoncount)));
			String[] sensors = new String[btnCount];
			for(int i=0; i<btnCount; i++) {
				// Slot keys are the base key plus the slot index, so slot 2 reads base key
				// followed by "2".
				sensors[i] = sp.getString(getString(R.string.preference_key_btn) + i, getString(R.string.preference_default_btn));
			}
		    // Iterating Sensors on the outside keeps the list in Sensors order, not button order;
		    // a sensor assigned to two slots matches twice and is listed twice, e.g. slots [A,
		    // XXXDEF, A] give A, A.
		    for(int i=0; i<ServiceConstants.Sensors.length; i++) { 
				for(int j=0; j<btnCount; j++) {
					// Empty slots hold the "XXXDEF" marker and are skipped.
					if(sensors[j].compareTo("XXXDEF")!=0) {
						if(ServiceConstants.Sensors[i][0].compareTo(sensors[j])==0) {
					    	sensorIDs.add(sensorCount, ServiceConstants.Sensors[i][0]);
					    	sensorNames.add(sensorCount, ServiceConstants.Sensors[i][1]);
					    	sensorCount++;
						}
					}
				}
		    }
		} else {
			for(int i=0; i<ServiceConstants.Sensors.length; i++) {
				if(isSensorCategoryIncluded(ServiceConstants.Sensors[i][0])) {
			    	sensorIDs.add(sensorCount, ServiceConstants.Sensors[i][0]);
			    	sensorNames.add(sensorCount, ServiceConstants.Sensors[i][1]);
			    	sensorCount++;
			    	// Remembers the display name of the currently chosen id so the adapter can
			    	// highlight it.
			    	if(chosenSensorID.compareTo(ServiceConstants.Sensors[i][0])==0) selName = ServiceConstants.Sensors[i][1];
			    }
		    } //for i
		} //if widgetMode
		// selName is "" when nothing matched, including every widget-mode call.
		sensorList.setAdapter(new SensorChooserAdapter(this, R.layout.sensorchooser_item, sensorNames, selName));
		sensorList.setOnItemClickListener(new ItemClickListener(this));
	}
	
	/**
	 * Static with a weak reference so the list's listener does not keep a destroyed activity
	 * alive.
	 */
	private static class ItemClickListener implements AdapterView.OnItemClickListener {
		private WeakReference<SensorChooser> chooserRef;
		
		public ItemClickListener(SensorChooser chooser) {
			chooserRef = new WeakReference<SensorChooser>(chooser);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			SensorChooser chooser = chooserRef.get();
			if(chooser != null) {
				if(chooser.widgetMode) {
					// pos indexes sensorIDs directly because the adapter was built from
					// sensorNames in the same order.
					chooser.finishSensorSelection(chooser.sensorIDs.get(pos));
				} else {
			    	chooser.prevChosenSensorID = chooser.chosenSensorID;
			    	chooser.chosenSensorID = chooser.sensorIDs.get(pos);
			    	Intent i = new Intent();
			    	i.putExtra("si.torvenia.senseview.SensorChooserPositionExtra", chooser.chosenSensorPosition);
			    	i.putExtra("si.torvenia.senseview.SensorChooserIDExtra", chooser.chosenSensorID);
			    	// The result is set before saving and the state check, since the activity can
			    	// be finished by the receiver's reply at any moment after that.
			    	chooser.setResult(RESULT_OK, i);
			    	chooser.saveSettings();
			    	chooser.checkForActiveSession();
				}
			}
		}
	}

	// Check whether the sensor's category is included, depending on selected preferences
	private boolean isSensorCategoryIncluded(String sensorCategory) {
		// Takes the text after the first "@" as the category, e.g. "HR@ZephyrHxM" gives
		// "ZephyrHxM", included only if flag 1 is set. "XXXDEF" and the "Application" category are
		// always included regardless of preferences.
		boolean isIn = false;
		String subStr = "";
		// indexOf must be above 0, so an id without "@" or starting with it gets an empty category
		// and only passes if it is "XXXDEF".
		if(sensorCategory.indexOf("@")>0) {
			subStr = sensorCategory.substring(sensorCategory.indexOf("@")+1);
		}
		if(sensorCategory.compareTo("XXXDEF")==0) {
			isIn = true;
		}
		if((subStr.equals("ZephyrBioHarness") && isSensorCatShown[0]) ||
				(subStr.equals("ZephyrHxM") && isSensorCatShown[1]) ||
				(subStr.equals("Android") && isSensorCatShown[2]) ||
				(subStr.equals("TISensorTag") && isSensorCatShown[3]) ||
				(subStr.equals("BLEHeartRate") && isSensorCatShown[4]) ||
				(subStr.equals("SensorDrone") && isSensorCatShown[5]) ||
				(subStr.equals("L1H") && isSensorCatShown[6]) ||
				(subStr.equals("L2H") && isSensorCatShown[7]) ||
				(subStr.equals("L3H") && isSensorCatShown[8]) ||
				(subStr.equals("L4H") && isSensorCatShown[9]) ||
				(subStr.equals("OnBoardDiagnostics") && isSensorCatShown[10]) ||
				(subStr.equals("Z1H") && isSensorCatShown[11]) ||
				(subStr.equals("Z2H") && isSensorCatShown[12]) ||
				(subStr.equals("Z3H") && isSensorCatShown[13]) ||
				(subStr.equals("Z4H") && isSensorCatShown[14]) ||
				(subStr.equals("MytechBloodPressure") && isSensorCatShown[15]) ||
				(subStr.equals("A39") && isSensorCatShown[16]) ||
				(subStr.equals("SFD") && isSensorCatShown[17]) ||
				(subStr.equals("ActivePERS") && isSensorCatShown[18]) ||
				(subStr.equals("VCHealthPatch") && isSensorCatShown[19]) ||
				(subStr.equals("MyGlucoHealth") && isSensorCatShown[20]) ||
				(subStr.equals("iNeedMDECG") && isSensorCatShown[21]) ||
				(subStr.equals("Fitbit") && isSensorFITShown) ||
				(subStr.equals("Camera") && isSensorCAMShown) ||
				(subStr.equals("Application"))) {
			isIn = true;				
		}
		return isIn;
	}

	private void saveSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = sp.edit();
		// The key is the base button key plus the slot, e.g. slot 3 writes base key followed by
		// "3", the same key fillSensorList reads in widget mode; commit writes synchronously
		// before the state request is sent.
		ed.putString(getString(getResources().getIdentifier("preference_key_btn", "string", getApplicationContext().getPackageName()))+chosenSensorPosition, chosenSensorID);
		ed.commit();
	}

	private void checkForActiveSession() {
		// Register IntentReceiver for ManagerService state
		registerReceiver(ManagerServiceStateReceiver, ManagerServiceStateReceiver.getFilter());
		receiverRegistered = true;
		// Request ManagerService state (stopped / started)
		Intent i = new Intent("si.torvenia.senseview.ConnectServiceCommand");
		i.putExtra("si.torvenia.senseview.ConnectServiceCommandType", "si.torvenia.senseview.ManagerCommandGetState");
		sendBroadcast(i);
	}
	
	/**
	 * Static with a weak reference so a pending registration does not pin the activity; the filter
	 * is stored with it because registration needs it later.
	 */
	public static class ManagerServiceStateReceiver extends BroadcastReceiver {
		private IntentFilter intentFilter;
		private WeakReference<SensorChooser> chooserRef;

		public ManagerServiceStateReceiver(SensorChooser chooser, IntentFilter filter) {
			intentFilter = filter;
			chooserRef = new WeakReference<SensorChooser>(chooser);
		}
		
		public IntentFilter getFilter() { return intentFilter; }
		
		@Override
		public void onReceive(Context context, Intent intent) {
			SensorChooser chooser = chooserRef.get();
			if(chooser != null) {
				if(intent.getBooleanExtra("si.torvenia.senseview.ManagerServiceStateStartServices", false) == true) {
				}
				// Any state reply, started or stopped, closes the chooser.
				chooser.finish();
			} //if chooser
		}
	};
	
	/**
	 * Widget-mode completion: records the chosen sensor for this widget instance and closes the
	 * activity.
	 */
	private void finishSensorSelection(final String SensorID) {
		// INVALID_APPWIDGET_ID is 0, so an invalid id skips saving and the activity finishes with
		// the cancelled result set in onCreate.
		if(appWidgetId!=0) {
			resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			
	        SharedPreferences.Editor prefs;
	        if(widgetModeChart) {
				prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				// Keys embed the widget id, e.g. id 17 gives "WidgetChart17sID", so each placed
				// widget keeps its own sensor; this branch saves only and calls no provider.
				prefs.putString("WidgetChart"+appWidgetId+"sID", SensorID);
				prefs.commit();
	        } else if(widgetModeDashButtonLarge) {
	        	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				prefs.putString("WidgetDashButtonLarge"+appWidgetId+"sID", SensorID);
				prefs.commit();
				// Redraws just this widget instance, passing its id as a one-element array.
				DashButtonLargeWidgetProvider.update(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), new int[] {appWidgetId});
	        } else {
				prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				prefs.putString("WidgetDashButton"+appWidgetId+"sID", SensorID);
				prefs.commit();
				DashButtonWidgetProvider.update(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), new int[] {appWidgetId});
	        }
        }
		// Reached on every path, so the activity always closes after a widget-mode tap.
		finish();
	}
}
