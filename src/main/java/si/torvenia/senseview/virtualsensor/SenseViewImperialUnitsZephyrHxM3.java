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

public class SenseViewImperialUnitsZephyrHxM3 extends Service {

	/**
	 * Flag used to define if service is running
	 */
	private boolean serviceRunning = false;
	
	/**
	 * CommandReceiver
	 */
	private ConnectServiceCommandReceiver connectReceiver;
	
	/**
	 * Virtual Sensor
	 */
	private VirtualSensorImperial Z3HVIMDI= null;
	private VirtualSensorImperial Z3HVIMSP= null;
	
	
	/**
	 * Input variables
	 */
	private String BTDeviceAddress;//mac address
	private File appDir; //default location for saving files, getExternalStorage + appDirName
	
	//TAG used for debugging
	private String TAG = "SenseViewVirtualImperialHxM3";

	private File appDirTxt;
	
	private String txtFileNameID;
	
	/**
	 * Default values
	 */
	private boolean useDB = false;
	private boolean useTXT= false;
	private boolean useDistance  = false;
	private boolean useSpeed = false;
		
	public SenseViewImperialUnitsZephyrHxM3() {
		super();
	}

	/**
	 * @param intent
	 * @param flags
	 * @param startId
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 * Initialize the receivers. New broadcasts will enter the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without the start intent there is no setup data, so the service does not run.
		if(intent == null){
			this.stopSelf();
			return Service.START_NOT_STICKY;
		}
		//See if service has already been initialized
		if(!serviceRunning){//switched to false when a stop command is received
			// This guard stops a repeated start from registering the receiver a second time or
			// creating the sensors again.
			Log.i(this.TAG, "service run");
			this.serviceRunning = true;
			
			// Connection intent
			this.connectReceiver = new ConnectServiceCommandReceiver(this);
			// If there occurs broadcast connectReceiver will receive it and act upon
			ServiceUtility.registerAppReceiver(this, this.connectReceiver, "si.torvenia.senseview.ConnectServiceCommand");
			
			
			
			this.BTDeviceAddress = intent.getStringExtra("si.torvenia.senseview.MACAddressExtra");
			this.useDB = intent.getBooleanExtra("si.torvenia.senseview.ConnectServiceSetupDB", this.useDB);
			this.useDistance = intent.getBooleanExtra("si.torvenia.senseview.DataZ3HVIMDI", this.useDistance);
			this.useSpeed = intent.getBooleanExtra("si.torvenia.senseview.DataZ3HVIMSP", this.useSpeed);
			String appDirName = intent.getStringExtra("si.torvenia.senseview.FileDirExtra");
			this.appDir  = new File(Environment.getExternalStorageDirectory().toString() + "/" + appDirName);
			if(!this.appDir.exists()){
				this.appDir.mkdir();
			}
			
			// This must come after appDir is created, because mkdir only creates the last path
			// level.
			this.appDirTxt = new File(this.appDir.toString() + "/" + "Txt" );
			if(!this.appDirTxt.exists()){
				this.appDirTxt.mkdir();
			}
			
			// This must come after BTDeviceAddress is read, because the ID contains the shortened
			// address.
			this.txtFileNameID = getFileNameID();
			
			// The sensors are created only after the output and DB flags have been read from the
			// intent.
			this.setup();
		}
		
		
		
		return Service.START_STICKY;
	}
	
	/**
	 * Creates the virtual sensor converting distance to yards
	 * and the virtual sensor converting speed to feet per second,
	 * depending on which outputs were requested.
	 * Each one listens to the corresponding HxM3 broadcast.
	 */
	private void setup(){
		String[] parentServices = new String[] {"SenseViewServiceZephyrHxM3.SenseViewServiceZephyrHxM3"};
		
		// Each sensor is created only when its output was requested, so either field can stay
		// null.
		if(this.useDistance == true){
			String[][] broadcastsToBeReceivedSkin = new String[][] {{"si.torvenia.senseview.DataZ3HHSDDI"}};
			// Each sensor gets the HxM3 service as its parent and a delay of 1000 from this
			// service.
			this.Z3HVIMDI = new VirtualSensorImperial(parentServices, broadcastsToBeReceivedSkin, 1000, this.getApplicationContext(), this);
			this.Z3HVIMDI.Setup("Z3HVIMDI", this.appDir, this.useDB, "S", 0);			
			this.Z3HVIMDI.enable();
		}
		
		if(this.useSpeed == true){
			String[][] broadcastsToBeReceivedDev = new String[][] {{"si.torvenia.senseview.DataZ3HHSDSP"}};
			this.Z3HVIMSP = new VirtualSensorImperial(parentServices, broadcastsToBeReceivedDev, 1000, this.getApplicationContext(), this);
			this.Z3HVIMSP.Setup("Z3HVIMSP", this.appDir, this.useDB, "S", 0);
			this.Z3HVIMSP.enable();
		}
		
		
		
		
	}
	
	
	/**
	 * stop is called when the service is no longer running
	 * or when user explicitly stops the service
	 * 
	 * removes the service from foreground and stops it
	 */
	public void stop(){
		//remove ourselves from statusbar
		this.stopForeground(true);
		
		//kill ourselves - stop running service
		this.stopSelf();
	}

	/**
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is only started and stopped.
		return null;
	}
	
	/**
	 * onDestroy is called by Android
	 * when service is stopped
	 * 
	 * we try to unregister the receiver
	 * and stop and disable the virtual sensors
	 */
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	// This stays null if onStartCommand never ran, and unregistering a receiver that was never
    	// registered would throw.
    	if(this.connectReceiver != null){
    		this.unregisterReceiver(this.connectReceiver);
    	}
    	
    	if(this.Z3HVIMDI != null){    	
    		try{
    			this.Z3HVIMDI.stopReceivers();
    			this.Z3HVIMDI.disable();    		
    		}
    		catch(Exception e){
    			e.printStackTrace();
    			Log.w(this.TAG, "exception while stopping or disabling - skin temp");
    		}
    		finally{
    			this.Z3HVIMDI = null;  		
    		}
    	}
    	
    	if(this.Z3HVIMSP != null){
    		try{
    			this.Z3HVIMSP.stopReceivers();
    			this.Z3HVIMSP.disable();    		
    		}
    		catch(Exception e){
    			e.printStackTrace();
    			Log.w(this.TAG, "exception while stopping or disabling - device temp");
    		}
    		finally{
    			this.Z3HVIMSP  = null;        	
    		}
    	}    	
	}
	

	/**
	 * Class that extends VirtualSensor. This class is needed because each instance of virtual class
	 * abstract method process needs to be implemented. It enables using two VirtualSensors (distance and
	 * speed) inside Service implementation.
	 *    
	 */
	private class VirtualSensorImperial extends SenseViewVirtualSensor{

		/**
		 * Default constructor call it does nothings but needs to be as otherwise super calls
		 * non-default constructor
		 */
		public VirtualSensorImperial(){
			super();
		}
		
		/**Constructor for each virtual sensor
		 * @param parentServiceNames
		 * @param broadcastsToBeReceived
		 * @param delay
		 * @param cont
		 * @param service
		 */
		public VirtualSensorImperial(String[] parentServiceNames, String[][] broadcastsToBeReceived, int delay, Context cont, SenseViewImperialUnitsZephyrHxM3 service){
			super(parentServiceNames, broadcastsToBeReceived, delay, cont);
			// A weak reference keeps the sensor from holding the service in memory after it is
			// destroyed.
			this.serviceRef = new WeakReference<SenseViewImperialUnitsZephyrHxM3>(service);
		}
		
		private WeakReference<SenseViewImperialUnitsZephyrHxM3> serviceRef;
		
		//TAG used for debugging
		private String TAG = "VirtualSensorImperial";
		
		/**
		 * @see si.torvenia.senseview.library.SenseViewVirtualSensor#process(java.util.ArrayList[], java.lang.String[])
		 * Receives measurement data
		 * 
		 * if the service is no longer running it is stopped, otherwise each value is
		 * converted to imperial units, written and broadcast to the subscribers
		 * @param measurements array of arraylist of Measurements
		 * @param sources array of Strings where each sources[i] indicates source from which the arraylist was created 
		 */
		@Override
		public void process(ArrayList<Measurement>[] measurements, String[] sources) {	
			String inputDataType = sources[0];
			
			if(inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ3HHSDDI") ||
					inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ3HHSDSP")){
				// Once a stop command has cleared serviceRunning, any data that still arrives
				// stops the service instead of being converted and broadcast.
				if(!this.serviceRef.get().serviceRunning){
					this.serviceRef.get().stop();
				}
				else{
					double chagedMeasurement = 0;
					
					// Only the first list and source are used, because each sensor here subscribes
					// to exactly one broadcast.
					for(int i = 0; i < measurements[0].size(); i++){
						if(inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ3HHSDDI")){
							chagedMeasurement = changeMtoYd(measurements[0].get(i).getValue());
						}
						else if(inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ3HHSDSP")){
							chagedMeasurement = changeMperStoFtperS(measurements[0].get(i).getValue());
						}
						
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(measurements[0].get(i).getTimestamp());//keep the timestamp of the original measurement
						this.writeData(cal.getTimeInMillis(), chagedMeasurement);
							
						// Distance output is the default, and only speed input switches the action
						// name.
						String returnDataType = "si.torvenia.senseview.DataZ3HVIMDI";
						
						if(inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ3HHSDSP")){
							returnDataType = "si.torvenia.senseview.DataZ3HVIMSP";
						}
						
						//returning measurement to the subscribers
						Intent intent = new Intent(returnDataType);
						// The extra key is the same as the action name, and the value is a
						// one-element array.
						intent.putExtra(returnDataType, new double[] {chagedMeasurement});
						intent.putExtra("si.torvenia.senseview.TimeStampExtra", cal.getTimeInMillis());
						intent.putExtra("si.torvenia.senseview.IntervalExtra", 0);
						intent.putExtra("si.torvenia.senseview.AddressExtra", BTDeviceAddress);
						sendBroadcast(intent);
					}	
					measurements[0].clear();//clear the measurements data, because it was just passed to client				
				}			
			}
		}

		
		private double changeMtoYd(double meter){
			// 1 m is about 1.0936 yd, so 100 m gives 109.36 yd.
			return meter*1.0936;
		}
		
		private double changeMperStoFtperS(double meterPerSecond){
			// 1 m/s is about 3.2808 ft/s, so 5 m/s gives 16.404 ft/s.
			return meterPerSecond*3.2808;
		}
		/**
		 * startServices starts the HxM3 service this virtual sensor depends on
		 *
		 * it gets all the needed Android specific variables for the service to start
		 * it creates intent with useful info for creating HxM3 service instance:
		 * -which sensors (configured buttons, distance, speed) to listen for
		 * -setup info for DB output
		 */
		@Override
		public void startServices() {
			SenseViewImperialUnitsZephyrHxM3 service = this.serviceRef.get();
			//needed to access shared preferences
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			//get how many buttons user wants
			int btnCount = Integer.parseInt(sp.getString(getString(R.string.preference_key_buttoncount), getString(R.string.preference_default_buttoncount)));
			LinkedList<String> additionalSensorNames = new LinkedList<String>();
			int additionalSensors = 0;
			if(service.useDistance == true){
				additionalSensors++;
				additionalSensorNames.add("Z3HHSDDI");
			}
			if(service.useSpeed == true){
				additionalSensors++;
				additionalSensorNames.add("Z3HHSDSP");
			}
			// The first btnCount slots hold button sensor names and the requested extra sensors
			// follow. For example, with 2 buttons and both distance and speed, the length is 4,
			// and slots 2 and 3 hold "Z3HHSDDI" and "Z3HHSDSP".
			String[] sensors = new String[btnCount + additionalSensors];
		
			for(int i = 0; i < additionalSensors; i++){
				sensors[btnCount+i] = additionalSensorNames.get(i);
			}
			
			//events of all configured buttons
			for(int i = 0; i < btnCount; i++){
				sensors[i] = sp.getString(getString(R.string.preference_key_btn) + i, getString(R.string.preference_default_btn));
			}			
			
		
			String fileDir = "SenseView";
			
			
			//get whether to save db
			Boolean logDB= sp.getBoolean(getString(R.string.preference_key_logdb), getResources().getBoolean(R.bool.preference_default_logdb));
			
			
			
			// start Z3H service with input values
			Intent intent = new Intent();
		    // The component is named explicitly because the HxM3 service lives in a separate
		    // package.
		    intent.setClassName("si.torvenia.senseview.servicezephyrhxmmulti", "si.torvenia.senseview.servicezephyrhxmmulti.SenseViewServiceZephyrHxM3");			    
		    intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(getString(R.string.preference_key_mac_z3h), getString(R.string.preference_default_mac)));
		    intent.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", logDB);
		    intent.putExtra("si.torvenia.senseview.FileDirExtra", fileDir);
		    
		    for(int i = 0; i < sensors.length; i++){
		    	// Each name becomes a boolean extra, for example
		    	// "si.torvenia.senseview.DataZ3HHSDDI". This matches the broadcast action the
		    	// distance sensor listens for in setup.
		    	intent.putExtra("si.torvenia.senseview.Data" + sensors[i], true);
		    }
		    
			SenseViewImperialUnitsZephyrHxM3.this.startService(intent);		    
		}
		
	}	
	
	// Receives broadcast from user to stop this service
	private class ConnectServiceCommandReceiver extends BroadcastReceiver {
		private WeakReference<SenseViewImperialUnitsZephyrHxM3> serviceRef;
		
		/**constructor for receiver
		 * @param service
		 */
		public ConnectServiceCommandReceiver(SenseViewImperialUnitsZephyrHxM3 service){
			this.serviceRef = new WeakReference<SenseViewImperialUnitsZephyrHxM3>(service);
		}
		
		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 * Here we check if command to stop service was sent to us
		 * by inspecting the command type extra
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			SenseViewImperialUnitsZephyrHxM3 service = this.serviceRef.get();
			if(service != null && intent != null){
				String command= intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType");
				if(command != null){
					// This service accepts either the general stop-all command or its own specific
					// command.
					if(command.equals("si.torvenia.senseview.CommandStopServices") || command.equals("si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM3")){
						// The flag is cleared before stopping, so measurements that are already on
						// their way also end in stop.
						service.serviceRunning = false;
						service.stop();		
					}
				}				
			}
			
		}
	}
	
	public String getFileNameID(){
		Time dt = new Time();
		dt.setToNow();
 	  	
 	  	String fileNameID = "";
 	  	
 	  	// The ID always begins with "-" so it can be appended directly after a base file name.
 	  	fileNameID += "-" + this.getAddressShort();
 	  	
 	  	fileNameID += "-" + dt.year;
 	  	// Time.month counts from 0, so one is added. Values below 10 get a leading zero, so month
 	  	// 2 is written as "-03" and every field keeps a fixed width.
 	  	fileNameID += "-" + (dt.month+1 < 10?"0":"") + (dt.month+1);
 	  	fileNameID += "-" + (dt.monthDay< 10?"0":"") + (dt.monthDay);
 	  	fileNameID += "-" + (dt.hour < 10?"0":"") + (dt.hour);
 	  	fileNameID += "-" + (dt.minute < 10?"0":"") + (dt.minute);
 	  	fileNameID += "-" + (dt.second < 10?"0":"") + (dt.second);
 	  	
 	  	return(fileNameID);
	}


	public String getAddressShort() {
		String ret = "000000000000";
		
		try{
			// Keeps the two hex digits of each of the six groups of a colon-separated MAC address,
			// for example "00:1A:2B:3C:4D:5E" becomes "001A2B3C4D5E". A null or too-short address
			// throws, and the twelve-character default is returned instead.
			ret = BTDeviceAddress.substring(0,2) + BTDeviceAddress.substring(3,5) + BTDeviceAddress.substring(6,8) + BTDeviceAddress.substring(9,11) + BTDeviceAddress.substring(12,14) + BTDeviceAddress.substring(15,17);
		}
		catch(Exception e){
			
		}
		
		return(ret);
	}		
}
