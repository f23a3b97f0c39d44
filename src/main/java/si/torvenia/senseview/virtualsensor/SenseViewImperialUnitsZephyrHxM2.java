package si.torvenia.senseview.virtualsensor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import si.torvenia.senseview.library.R;
import si.torvenia.senseview.library.SenseViewVirtualSensor;
import si.torvenia.senseview.library.ServiceUtility;

/**
 * This Service converts distance and speed data from the Zephyr HxM service into imperial units
 * and broadcasts the converted values.
 */
public class SenseViewImperialUnitsZephyrHxM2 extends Service {

	// Global vars
	private boolean serviceRunning = false;

	private File appDir; // directory where exported files are stored
	private File appDirTxt; // directory where exported txt files are stored
	
	private String txtFileNameID; // file name for txt file
	private String BTDeviceAddress; // address of selected bluetooth device
	
	private ConnectServiceCommandReceiver mConnectReceiver;
	
	private VirtualSensorImperial Z2HVIMDI = null;
	private VirtualSensorImperial Z2HVIMSP = null;
		
	private String TAG = "SenseViewVirtualImperialHxM2";
	
	private boolean useDB = false;
	private boolean useTXT = false;		
	
	private boolean useDistance = false;
	private boolean useSpeed = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// The flag makes repeated start commands a no-op, so the receiver is not registered twice
		// and no second pair of sensors is created.
		if (!serviceRunning) {
			Log.i(TAG,"service run");			
			serviceRunning = true;	
			
			mConnectReceiver = new ConnectServiceCommandReceiver(this);
			ServiceUtility.registerAppReceiver(this, mConnectReceiver, "si.torvenia.senseview.ConnectServiceCommand");
			
			BTDeviceAddress = intent.getStringExtra("si.torvenia.senseview.MACAddressExtra");
			useDB = intent.getBooleanExtra("si.torvenia.senseview.ConnectServiceSetupDB", false);
			useDistance = intent.getBooleanExtra("si.torvenia.senseview.DataZ2HVIMDI", false);
			useSpeed = intent.getBooleanExtra("si.torvenia.senseview.DataZ2HVIMSP", false);
			
			// Create storage directory if it does not exist
			appDir = new File(Environment.getExternalStorageDirectory().toString() +
								"/" + intent.getStringExtra("si.torvenia.senseview.FileDirExtra"));
			if (!appDir.exists()) {
				appDir.mkdir();
			}
			
			// mkdir creates only the last path level, so this works only after appDir exists.
			appDirTxt = new File(appDir.toString()+"/Txt");
			if (!appDirTxt.exists()) {
				appDirTxt.mkdir();
			}			
			
			txtFileNameID = getFileNameID();
			
			setup();
		}
        return START_STICKY;
    }
    
	/**
	 * This method is used to create an instance of a virtual sensor, 
	 * define which broadcast events will be received, the received data type, the name of the 
	 * virtual sensor, its delay, the directory to save a log file, and whether or not to save this
	 * file in a database
	 */
	private void setup(){
				
		// data from HxM service
		String[] parentServices = {"SenseViewServiceZephyrHxM2.SenseViewServiceZephyrHxM2"};
		
		// Only the sensors requested in the start intent are created, so either field may stay
		// null.
		if(useDistance) {
			String[][] broadcastsToBeReceivedSkin = {{"si.torvenia.senseview.DataZ2HHSDDI"}};
			Z2HVIMDI = new VirtualSensorImperial(parentServices, broadcastsToBeReceivedSkin, 1000, getApplicationContext(), this);
			Z2HVIMDI.Setup("Z2HVIMDI", appDir, useDB, "S", 0);
			Z2HVIMDI.enable();
		}
		
		if(useSpeed) {
			String[][] broadcastsToBeReceivedDev = {{"si.torvenia.senseview.DataZ2HHSDSP"}};
			Z2HVIMSP = new VirtualSensorImperial(parentServices, broadcastsToBeReceivedDev, 1000, getApplicationContext(), this);
			Z2HVIMSP.Setup("Z2HVIMSP", appDir, useDB, "S", 0);
			Z2HVIMSP.enable();
		}
	
	}

	public void stop(){
		// Passing true also removes any notification shown while the service was in the
		// foreground.
		stopForeground(true);
    	stopSelf();
    }
    
	/**
	 * Executes when the service is destroyed
	 * This method is used to stop listening to broadcasted intents and disables 
	 * all virtual sensors
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();		
		if(mConnectReceiver!=null) {
			unregisterReceiver(mConnectReceiver);
		}

		// Each sensor is shut down in its own try block, so a failure on the first one does not
		// skip the second. The finally block drops the reference either way.
		if(Z2HVIMDI!=null){
			try{
				Z2HVIMDI.stopReceivers();
				Z2HVIMDI.disable();	
			}
			catch (Exception e){
				e.printStackTrace();
				Log.w(TAG,"exception while stopping or disabling - skin temp");
			}
			finally{
				Z2HVIMDI = null;
			}
		}
		
		if(Z2HVIMSP!=null){
			try{
				Z2HVIMSP.stopReceivers();
				Z2HVIMSP.disable();	
			}
			catch (Exception e){
				e.printStackTrace();
				Log.w(TAG,"exception while stopping or disabling - device temp");
			}
			finally{
				Z2HVIMSP = null;
			}
		}

	}	

	/**
	 * This method returns a string containing the short device address, the date and time
	 */
	public String getFileNameID(){
		Time dt = new Time();
		dt.setToNow();
		String fileNameID = "";
		fileNameID += "-" + getAddressShort() ;
		fileNameID += "-" + dt.year;
		// Time.month counts from 0, so 1 is added. Month, day, hour, minute and second are
		// zero-padded to two digits.
		fileNameID += "-" + ((dt.month+1<10)?"0":"")+(dt.month+1);
		fileNameID += "-" + ((dt.monthDay<10)?"0":"")+dt.monthDay;
		
		fileNameID += "-" + ((dt.hour<10)?"0":"")+dt.hour;
		fileNameID += "-" + ((dt.minute<10)?"0":"")+dt.minute;
		fileNameID += "-" + ((dt.second<10)?"0":"")+dt.second;
		
		return fileNameID;		
	}
	
	public String getAddressShort(){
		String ret = "000000000000";
		try{
		// Keeps the two hex digits of each group of a colon-separated 17-character address, so
		// "00:11:22:33:44:55" becomes "001122334455". A null or shorter address throws, and the
		// twelve zeros are kept.
		ret = BTDeviceAddress.substring(0, 2) + BTDeviceAddress.substring(3, 5) +  BTDeviceAddress.substring(6, 8) +
				BTDeviceAddress.substring(9, 11) + BTDeviceAddress.substring(12, 14) +  BTDeviceAddress.substring(15, 17);
		}
		catch(Exception e) {			
		}		
		return ret;
	}		
	
	private class ConnectServiceCommandReceiver extends BroadcastReceiver{
		/**
		 * A weak reference keeps the registered receiver from holding the service in memory.
		 */
		private WeakReference<SenseViewImperialUnitsZephyrHxM2> serviceRef;
		   
		public ConnectServiceCommandReceiver(SenseViewImperialUnitsZephyrHxM2 service){
			serviceRef = new WeakReference<SenseViewImperialUnitsZephyrHxM2>(service);
		}
								
		@Override
		public void onReceive(Context context, Intent intent) {
			SenseViewImperialUnitsZephyrHxM2 service = serviceRef.get();
			if (service!=null){
				if (intent != null && intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType") != null){				
					// The service stops on either the general stop-all command or the command
					// aimed at this service.
					if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.CommandStopServices") || intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM2")){
						// The flag is cleared before stopping, so a process call that runs in
						// between stops the service instead of broadcasting.
						service.serviceRunning = false;
						service.stop();
					}
				}
			}
		}
	}

	/**
	 * Virtual sensor that converts received distance or speed measurements into imperial units
	 * and broadcasts the converted values.
	 */
	private class VirtualSensorImperial extends SenseViewVirtualSensor{
		   private String TAG = "VirtualSensorImperial";
			private WeakReference<SenseViewImperialUnitsZephyrHxM2> serviceRef;
		
		
		public VirtualSensorImperial(){
			super();
		}
		
		/**
		 * This constructor allows to set all virtual sensor attributes.
		 * @param parentServiceNames Names of the parent services.
		 * @param broadcastsToBeReceived Defines the intents to be received by the virtual sensor.
		 * @param delay The time for the virtual sensor to wait between successive listens.
		 * @param cont The virtual sensor class requires the application context.
		 * @param service The owning service.
		 */
		public VirtualSensorImperial(String[] parentServiceNames, String[][] broadcastsToBeReceived, int delay, Context cont, SenseViewImperialUnitsZephyrHxM2 service){
			super(parentServiceNames, broadcastsToBeReceived, delay, cont);
			serviceRef = new WeakReference<SenseViewImperialUnitsZephyrHxM2>(service);			
		}

		/**
		 * This method converts the received distance (to yards) or speed (to feet per second)
		 * measurements, writes them and broadcasts the converted values
		 * @param measurements ArrayList of Measurement object to be processed by the virtual sensor
		 * @param sources Array containing the intent sources of the measurements
		 */
		@Override
		public void process(ArrayList<Measurement>[] measurements, String[] sources){
						
			// Only the first source and the first measurement list are used.
			String inputDataType = sources[0];			
			
			if (inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ2HHSDDI")
					|| inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ2HHSDSP")) {
				// A cleared serviceRunning flag means a stop command has arrived, so the owning
				// service is stopped instead of broadcasting further values.
				if (!serviceRef.get().serviceRunning) {
					serviceRef.get().stop();
				}
				else {
					for (int i=0; i<measurements[0].size(); i++){						
						// calculate measurement in imperial units										
						double changedMeasurement = 0;						
						if (inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ2HHSDDI")) {
							changedMeasurement = changeMtoYd(measurements[0].get(i).getValue());
						}
						else if (inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ2HHSDSP")) {
							changedMeasurement = changeMperStoFtperS(measurements[0].get(i).getValue());
						}
						
						Calendar cal = Calendar.getInstance();						
						cal.setTimeInMillis(measurements[0].get(i).getTimestamp());	
						
						// write data
						writeData(cal.getTimeInMillis(), changedMeasurement);
						
						String returnDataType = "si.torvenia.senseview.DataZ2HVIMDI";								
						if (inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ2HHSDSP")) {
							returnDataType = "si.torvenia.senseview.DataZ2HVIMSP";
						}										
						Intent intent = new Intent(returnDataType);													
						// The extra key is the same as the action name, and the value is a
						// one-element array.
						intent.putExtra(returnDataType, new double[] {changedMeasurement});
						intent.putExtra("si.torvenia.senseview.TimeStampExtra", cal.getTimeInMillis());
						intent.putExtra("si.torvenia.senseview.IntervalExtra", 0);
						intent.putExtra("si.torvenia.senseview.AddressExtra", BTDeviceAddress);
						sendBroadcast(intent);											
						
					}
					// The batch is emptied only after every value in it has been written and
					// broadcast.
					measurements[0].clear();
				}
			}
			
		}		
		
		/**
		 *  this method changes values the selected unit: yards
		 * @param meter - value in meters
		 * @return yards
		 */
		private double changeMtoYd(double meter) {
			// 1 m is about 1.0936 yd, so 100 m gives 109.36 yd.
			return meter*1.0936;
		}
		
		/**
		 * this method changes values to the selected unit: feet per second
		 * @param meterPerSecond - value in meters per second
		 * @return feet per second
		 */
		private double changeMperStoFtperS(double meterPerSecond) {
			// 1 m/s is about 3.2808 ft/s, so 10 m/s gives 32.808 ft/s.
			return meterPerSecond*3.2808;
		}
		
		@Override
		public void startServices(){					
			
			SenseViewImperialUnitsZephyrHxM2 service = serviceRef.get();			

			// Obtain SharedPreferences
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			//get number of buttons
			int btnCount = Integer.parseInt(sp.getString(getString(R.string.preference_key_buttoncount), getString(R.string.preference_default_buttoncount)));
			
			LinkedList<String> additionalSensorNames = new LinkedList<String>();
			int additionalSensors = 0;
			if(service.useDistance) {
				additionalSensors++;			
				additionalSensorNames.add("Z2HHSDDI");
			}
			
			if(service.useSpeed) {
				additionalSensors++;
				additionalSensorNames.add("Z2HHSDSP");
			}			
			
			//create array of sensor names
			String[] sensors = new String[btnCount+additionalSensors];			
			// add HxM additional sensors
			for (int i=0; i<additionalSensors; i++){
				sensors[btnCount+i] = additionalSensorNames.get(i);
			}			
			//add selected buttons sensors
			for (int i=0; i<btnCount; i++){
				sensors[i] = sp.getString(getString(R.string.preference_key_btn)+i, getString(R.string.preference_default_btn));
			}
			
			//Save to DB sensor setup
			Boolean logDB = true;
			logDB = sp.getBoolean(getString(R.string.preference_key_logdb), getResources().getBoolean(R.bool.preference_default_logdb));			
			
			String fileDir = "SenseView";
			
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicezephyrhxmmulti", "si.torvenia.senseview.servicezephyrhxmmulti.SenseViewServiceZephyrHxM2");			
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(getString(R.string.preference_key_mac_z2h), getString(R.string.preference_default_mac)));

			intent.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", logDB);
			intent.putExtra("si.torvenia.senseview.FileDirExtra", fileDir);
			for (int i=0; i<sensors.length; i++){
				// Each name becomes a boolean extra keyed "si.torvenia.senseview.Data" plus the
				// name. Lines 71-72 read this service's own flags in the same form.
				intent.putExtra("si.torvenia.senseview.Data" + sensors[i], true);
			}			
			startService(intent);						
		}

	}

}
