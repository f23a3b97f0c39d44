/*
 * Android service that takes metric distance and speed readings from a Zephyr HxM service's
 * broadcasts, converts them to yards and feet per second, and hands each converted value to
 * writeData before rebroadcasting it under a new action. onStartCommand reads the device address,
 * the database flag and which of the two measurements to produce from its start intent, creates
 * the storage folders, then calls setup, which builds one VirtualSensorImperial per chosen
 * measurement. Each virtual sensor's startServices launches the parent HxM service, and its
 * process method converts each incoming batch. A ConnectServiceCommandReceiver clears the shared
 * serviceRunning flag and stops the service on a stop command; onDestroy then unregisters it and
 * tears the sensors down.
 */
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

public class SenseViewImperialUnitsZephyrHxM1 extends Service {
	
	/**
	 * Set on the first start command and cleared by the stop receiver; process reads it through a
	 * weak reference to decide whether to convert data or stop the service.
	 */
	private boolean serviceRunning = false;
	private ConnectServiceCommandReceiver connectReceiver;
	private String txtFileNameID;
	private String BTDeviceAddress;
	private File appDir;
	private File appDirTxt;
	//TODO add more variable sized sensors then defined
	private VirtualSensorImperial Z1HVIMDI = null;
	private VirtualSensorImperial Z1HVIMSP = null;
	private String TAG = "SenseViewVirtualImperialHxM1";
	private boolean useDB = false;
	private boolean useTXT = false;
	private boolean useDistance = false;
	private boolean useSpeed =false;
	//TODO here we should add more variables

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// The guard makes later start commands no-ops, so the receiver is registered and the
		// sensors are built only once per service instance.
		if(!serviceRunning)
		{
			Log.i(TAG,"service run");
			serviceRunning = true;
			connectReceiver = new ConnectServiceCommandReceiver(this);
			ServiceUtility.registerAppReceiver(this, connectReceiver, "si.torvenia.senseview.ConnectServiceCommand");
			BTDeviceAddress = intent.getStringExtra("si.torvenia.senseview.MACAddressExtra");
			useDB = intent.getBooleanExtra("si.torvenia.senseview.ConnectServiceSetupDB", false);
			useDistance = intent.getBooleanExtra("si.torvenia.senseview.DataZ1HVIMDI", false);
			useSpeed = intent.getBooleanExtra("si.torvenia.senseview.DataZ1HVIMSP", false);

			// The folder name comes from the intent, so a missing FileDirExtra yields a folder
			// literally named "null" under external storage; the Txt subfolder is made inside it
			// next.
			appDir = new File(Environment.getExternalStorageDirectory().toString()+"/"+intent.getStringExtra("si.torvenia.senseview.FileDirExtra"));
	    	if(!appDir.exists())
	    	      appDir.mkdir();  
	    	appDirTxt = new File(appDir.toString() + "/Txt");
	    	if(!appDirTxt.exists())
	    	      appDirTxt.mkdir(); 
	    	txtFileNameID = getFileNameID();
	    	
			setup();
			
		}

        // START_REDELIVER_INTENT asks the system to restart the service with its last intent if it is killed.
        return Service.START_REDELIVER_INTENT;
    }
	
	private void setup()
	{
		//Z1HVIM
		String[] parentServices= new String[] {"SenseViewServiceZephyrHxM1.SenseViewServiceZephyrHxM1"};
		// Each flag adds one virtual sensor listening to the matching metric broadcast from the
		// parent service; with both flags false no sensor is created and no data is converted.
		if(useDistance)
		{
			String[][] broadcastsToBeReceivedSkin = new String[][] {{"si.torvenia.senseview.DataZ1HHSDDI"}};
			Z1HVIMDI = new VirtualSensorImperial(parentServices,broadcastsToBeReceivedSkin,1000,getApplicationContext(),this);
			Z1HVIMDI.Setup("Z1HVIMDI",appDir, useDB, "S",0);
			Z1HVIMDI.enable();
		}
		if(useSpeed)
		{
			String[][] broadcastsToBeReceivedDev = new String[][] {{"si.torvenia.senseview.DataZ1HHSDSP"}};
			Z1HVIMSP = new VirtualSensorImperial(parentServices,broadcastsToBeReceivedDev,1000,getApplicationContext(),this);
			Z1HVIMSP.Setup("Z1HVIMSP",appDir, useDB, "S",0);
			Z1HVIMSP.enable();
		}

		//TODO here we add service from all other measurements we chose

	}
	
	private class VirtualSensorImperial extends SenseViewVirtualSensor
	{
		private String TAG = "VirtualSensorImperial";
		/**
		 * Held weakly so the sensor does not keep the service object alive.
		 */
		private WeakReference<SenseViewImperialUnitsZephyrHxM1> serviceRef;
		//extension
		public VirtualSensorImperial(){}
	    public VirtualSensorImperial(String[] parentServiceNames, String[][] broadcastsToBeReceived, int delay, Context cont, SenseViewImperialUnitsZephyrHxM1 service)
	    {
	    	super(parentServiceNames, broadcastsToBeReceived,delay,cont);
	    	serviceRef = new WeakReference<SenseViewImperialUnitsZephyrHxM1>(service);
	    	
	    }

		//converts distance (m -> yd) or speed (m/s -> ft/s) and rebroadcasts it
		@Override
		public void process(ArrayList<Measurement>[] measurements, String[] sources) {
			// Only the first source and the first measurement list are read, since each sensor
			// here is built with a single broadcast.
			String inputDataType = sources[0];

			if (inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ1HHSDDI") ||
					inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ1HHSDSP")) {

				//if service is not running but we get data
				if (serviceRef.get().serviceRunning == false) {
					// Data arriving after a stop command triggers another stop instead of being
					// converted.
					serviceRef.get().stop();
				} else {
					for (int i = 0; i < measurements[0].size(); i++) {
						double chagedMeasurement = 0;
						if (inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ1HHSDDI")) {
							chagedMeasurement = changeMtoYd(measurements[0].get(i).getValue());
						} else if (inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ1HHSDSP")) {
							chagedMeasurement = changeMperStoFtperS(measurements[0].get(i).getValue());
						}

						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(measurements[0].get(i).getTimestamp());

						writeData(cal.getTimeInMillis(), chagedMeasurement);

						String returnDataType = "si.torvenia.senseview.DataZ1HVIMDI";
						// The output action mirrors the input, with distance mapped to
						// DataZ1HVIMDI and speed to DataZ1HVIMSP, and the value is packed as a
						// one-element double array under the same key as the action.
						if(inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ1HHSDSP")) returnDataType = "si.torvenia.senseview.DataZ1HVIMSP";
						Intent intent = new Intent(returnDataType);
						intent.putExtra(returnDataType, new double[]{chagedMeasurement});
						intent.putExtra("si.torvenia.senseview.TimeStampExtra", cal.getTimeInMillis());
						intent.putExtra("si.torvenia.senseview.IntervalExtra", 0);
						intent.putExtra("si.torvenia.senseview.AddressExtra", BTDeviceAddress);

						sendBroadcast(intent);
					}
					// Clearing the list after broadcasting keeps already sent readings from being
					// converted again on the next call.
					measurements[0].clear();
				}
			}
		}

		private double changeMtoYd(double meter){
			// For example, 100 m becomes 109.36 yd.
			return meter*1.0936;
		}

		private  double changeMperStoFtperS(double meterPerSecond){
			// For example, 2 m/s becomes 6.5616 ft/s.
			return meterPerSecond*3.2808;
		}



		@Override
		public void startServices() {
		
			SenseViewImperialUnitsZephyrHxM1 service = serviceRef.get();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The stored button count is kept as a string preference, so it is parsed into an int
			// here.
			int btnCount = Integer.parseInt(sp.getString(getString(R.string.preference_key_buttoncount), getString(R.string.preference_default_buttoncount)));
			
			LinkedList<String> addSensorNames = new LinkedList<String>();
			int addSensorCount = 0;
			//TODO here add other services for sensors we want
			if(service.useDistance)
			{
				addSensorCount++;
				addSensorNames.add("Z1HHSDDI");
			}
			if(service.useSpeed){
				addSensorCount++;
				addSensorNames.add("Z1HHSDSP");
			}

			// The array holds the button sensors first and the extra sensors after them; with
			// btnCount 2 and both measurements on, its length is 4, with Z1HHSDDI at index 2 and
			// Z1HHSDSP at index 3.
			String[] sensors = new String[btnCount+addSensorCount];
			//additional sensors
			for(int i = 0; i < addSensorCount; i++)
			{
				sensors[btnCount+i] = addSensorNames.get(i);
			}
			//sensors from physical button for starting
			for (int i=0; i < btnCount; i++) {
				sensors[i] = sp.getString(getString(R.string.preference_key_btn)+i, getString(R.string.preference_default_btn));
			}
			Boolean useFile = Boolean.valueOf(true);
			Boolean logDB = Boolean.valueOf(sp.getBoolean(getString(R.string.preference_key_logdb), getResources().getBoolean(R.bool.preference_default_logdb)));
			String fileDir ="SenseView";
			
			Intent intent = new Intent();
			// The parent service is addressed by explicit package and class name.
			intent.setClassName("si.torvenia.senseview.servicezephyrhxmmulti", "si.torvenia.senseview.servicezephyrhxmmulti.SenseViewServiceZephyrHxM1");
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(getString(R.string.preference_key_mac_z1h), getString(R.string.preference_default_mac)));
			intent.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", logDB);
			intent.putExtra("si.torvenia.senseview.FileDirExtra", fileDir);
			
			for(int i = 0; i < sensors.length; i++)
			{
				// Each sensor name becomes a boolean extra "si.torvenia.senseview.Data" plus the
				// name, the same key pattern this service reads in onStartCommand.
				intent.putExtra("si.torvenia.senseview.Data"+sensors[i], true);
			}
			service.startService(intent);
		}

	}
	
	public void stop() {
		// Removing any foreground state before stopSelf lets the system destroy the service, which
		// runs onDestroy's cleanup.
		stopForeground(true);
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//unregister filters
		if(connectReceiver != null)
		{
			unregisterReceiver(connectReceiver);
		}
		//stop and dispose virtual services
        if(Z1HVIMDI != null)
        {
        	// Each sensor is torn down in its own try block, so an exception from the first does
        	// not skip the second, and the finally block nulls the field so a later pass does
        	// nothing.
        	try
        	{
        		Z1HVIMDI.stopReceivers();
        		Z1HVIMDI.disable();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		Log.w(TAG,"exception while stopping or disabling - skin temp");
        	}
        	finally
        	{
        		Z1HVIMDI = null;
        	}
        }
        if(Z1HVIMSP != null)
        {
        	try
        	{
        		Z1HVIMSP.stopReceivers();
        		Z1HVIMSP.disable();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		Log.w(TAG,"exception while stopping or disabling - device temp");
        	}
        	finally
        	{
        		Z1HVIMSP = null;
        	}
        }
	}
	
	private class ConnectServiceCommandReceiver extends BroadcastReceiver {

		private WeakReference<SenseViewImperialUnitsZephyrHxM1> serviceRef;
		 /**
		  * A weak reference lets the service be collected even while the receiver is still
		  * registered; onReceive checks for null.
		  */
		 public ConnectServiceCommandReceiver(SenseViewImperialUnitsZephyrHxM1 service) { serviceRef = new WeakReference<SenseViewImperialUnitsZephyrHxM1>(service); }

		 @Override
		 public void onReceive(Context context, Intent intent) {
			 SenseViewImperialUnitsZephyrHxM1 service = serviceRef.get();
			 
			 //checking if the null
			 if(service!=null && intent != null && intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType")!=null && 
				  (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.CommandStopServices") ||
				   intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM1")))
				{
					service.serviceRunning = false;
					service.stop();
				}
		}
    }

	public String getFileNameID()
	{
		// Builds a suffix of the form -address-year-month-day-hour-minute-second from the current
		// local time, with each field after the year zero-padded to two digits.
		Time dt = new Time();
    	dt.setToNow();
    	
    	String fileNameID = "";
    	//IMPORTANT: add more of the address if there start to be problems with file uniqueness!!!
    	fileNameID+="-"+getAddressShort();
        fileNameID+="-"+dt.year;
        // Time months run from 0, so one is added; for example, month index 2 becomes "03".
        fileNameID+="-"+((dt.month+1 < 10)?"0":"")+(dt.month+1);
        fileNameID+="-"+((dt.monthDay < 10)?"0":"")+dt.monthDay;
        fileNameID+="-"+((dt.hour < 10)?"0":"")+dt.hour;
        fileNameID+="-"+((dt.minute < 10)?"0":"")+dt.minute;
        fileNameID+="-"+((dt.second < 10)?"0":"")+dt.second;
        
        return fileNameID;
	}
	
	public String getAddressShort()
	{
		//address without the colon separators
		String ret = "000000000000";
		try
		{
			// Takes the six two-digit groups of a colon-separated address such as
			// AA:BB:CC:DD:EE:FF and joins them as AABBCCDDEEFF. A null or shorter address throws,
			// and the preset fallback string is returned instead.
			ret =   BTDeviceAddress.substring(0, 2)+
					BTDeviceAddress.substring(3, 5)+
					BTDeviceAddress.substring(6, 8)+
			 		BTDeviceAddress.substring(9, 11)+
			 		BTDeviceAddress.substring(12, 14)+
			 		BTDeviceAddress.substring(15, 17);
		}
		catch(Exception e){}
		
		return ret;
	}
	
	
}
