/*
 * Android service that, once started, reads setup extras, creates storage folders and builds up to
 * two virtual sensors that turn HxM distance in metres and speed in m/s into yards and ft/s,
 * rebroadcasting each converted value with its timestamp and device address. Each sensor's
 * startServices launches the parent HxM service with the sensors chosen in preferences plus the
 * inputs this service needs. The serviceRunning flag is shared by the service, the sensors and the
 * command receiver. A stop command clears the flag and stops the service, and onDestroy then
 * unregisters the receiver and shuts both sensors down.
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

public class SenseViewImperialUnitsZephyrHxM4 extends Service {	
	/**
	 * Guards the one-time setup in onStartCommand; the command receiver clears it, after which the
	 * next process call stops the service instead of broadcasting.
	 */
	private boolean serviceRunning = false;
	private VirtualSensorImperial Z4HVIMDI = null;
	private VirtualSensorImperial Z4HVIMSP = null;
	private String TAG = "SenseViewVirtualImperialHxM4";
	private boolean useDB = false;
	private boolean useTXT = false;
	private boolean useDistance = false;
	private boolean useSpeed = false;
	private ConnectServiceCommandReceiver connectReceiver;
	/**
	 * Taken from the start intent; copied into every outgoing broadcast and compacted by
	 * getAddressShort.
	 */
	private String BTDeviceAddress;
	private File appDir;
	private File appDirTxt;
	private String txtFileNameID;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service can only be started.
		return null;
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Under START_STICKY the system may restart the service with a null intent; without extras
		// there is nothing to set up, so it stops at once.
		if(intent == null && !serviceRunning){
			stopSelf();
			return START_NOT_STICKY;
		}
		// Setup runs only on the first start; extras in later start commands are ignored and the
		// call just returns START_STICKY.
		if(!serviceRunning){

			Log.i(TAG, "service run");
			serviceRunning = true;
			connectReceiver = new ConnectServiceCommandReceiver(this);
			// Registered before the sensors exist, so a stop command is already heard while setup
			// runs.
			ServiceUtility.registerAppReceiver(this, connectReceiver, "si.torvenia.senseview.ConnectServiceCommand");

			
			BTDeviceAddress = intent.getStringExtra("si.torvenia.senseview.MACAddressExtra");
			useDB = intent.getBooleanExtra("si.torvenia.senseview.ConnectServiceSetupDB", false);
			useDistance = intent.getBooleanExtra("si.torvenia.senseview.DataZ4HVIMDI", false);
			useSpeed = intent.getBooleanExtra("si.torvenia.senseview.DataZ4HVIMSP", false);
			appDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + intent.getStringExtra("si.torvenia.senseview.FileDirExtra"));
			// mkdir creates only the last path level, and only if the storage root exists.
			if (!appDir.exists()) {appDir.mkdir();}
			appDirTxt = new File(appDir.toString() + "/Txt");
			if (!appDirTxt.exists()) {appDirTxt.mkdir();}
			// Must come after BTDeviceAddress is set, because getFileNameID embeds the compacted
			// address.
			txtFileNameID = getFileNameID();

			
			setup();
		}
		return START_STICKY;
	}
	
	private void setup(){
		String[] parentServices = {
					"SenseViewServiceZephyrHxM4.SenseViewServiceZephyrHxM4"
					};
		if(useDistance){
			// Each sensor watches one group holding one input action, so process only reads index
			// 0.
			String[][] broadcastsToBeReceivedSkin = {{
				"si.torvenia.senseview.DataZ4HHSDDI"
			}};
			
			Z4HVIMDI = new VirtualSensorImperial(parentServices, broadcastsToBeReceivedSkin, 1000, getApplicationContext(), SenseViewImperialUnitsZephyrHxM4.this);
			
			Z4HVIMDI.Setup("Z4HVIMDI", appDir, useDB, "S", 0);
			
			Z4HVIMDI.enable();
		}
		if(useSpeed){
			String[][] broadcastsToBeReceivedDev = {{
				"si.torvenia.senseview.DataZ4HHSDSP"
			}}; 
			
			Z4HVIMSP = new VirtualSensorImperial(parentServices, broadcastsToBeReceivedDev, 1000, getApplicationContext(), SenseViewImperialUnitsZephyrHxM4.this);
			Z4HVIMSP.Setup("Z4HVIMSP", appDir, useDB, "S", 0);
			Z4HVIMSP.enable();
		}

	}
	
	
	/**
	 * stopSelf leads the system to call onDestroy, which releases the receiver and sensors.
	 */
	public void stop(){
		stopForeground(true);	
		stopSelf();	
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(connectReceiver != null){
			unregisterReceiver(connectReceiver);
		}
		if(Z4HVIMDI != null){
			// Each sensor is shut down in its own try block, so a failure in the first does not
			// keep the second running; finally always drops the reference.
			try{
				Z4HVIMDI.stopReceivers();
				Z4HVIMDI.disable();
			} catch (Exception e){
				e.printStackTrace();
				Log.w(TAG, "exception while stopping or disabling - skin temp");
			} finally {
				Z4HVIMDI = null;	
			}
		}
		if(Z4HVIMSP != null){
			try{
				Z4HVIMSP.stopReceivers();
				Z4HVIMSP.disable();

			} catch (Exception e){
				e.printStackTrace();
				Log.w(TAG, "exception while stopping or disabling - device temp");
			} finally {
				Z4HVIMSP = null;	
			}
		}
	}
	
	/**
	 * Virtual sensor converting HxM distance and speed to imperial units.
	 * parent services: SenseViewServiceZephyrHxM4
	 * broadcasts to be received:
	 * "si.torvenia.senseview.DataZ4HHSDDI" - distance in m
	 * "si.torvenia.senseview.DataZ4HHSDSP" - speed in m/s
	 * Broadcast send:
	 * "si.torvenia.senseview.DataZ4HVIMDI" - distance in yd
	 * "si.torvenia.senseview.DataZ4HVIMSP" - speed in ft/s
	 */

	private class VirtualSensorImperial extends SenseViewVirtualSensor{
		private String TAG = "VirtualSensorImperial";
		
		/**
		 * Gives process and startServices access to the owning service's flags.
		 */
		private WeakReference<SenseViewImperialUnitsZephyrHxM4> serviceRef;
		
		/**
		 * Leaves serviceRef unset, and process and startServices both read it, so sensors here are
		 * built with the other constructor.
		 */
		public VirtualSensorImperial(){
			super();   		
		}
		
		public VirtualSensorImperial(String[] parentService, String[][] broadcastToBeReceived, int interval, Context cont, SenseViewImperialUnitsZephyrHxM4 service){
			super(parentService, broadcastToBeReceived, interval, cont);
			 serviceRef = new WeakReference<SenseViewImperialUnitsZephyrHxM4>(service);
		 }
		
		@Override
		public void process(ArrayList<SenseViewVirtualSensor.Measurement>[] measurements, String[] sources) {
			double changedMeasurement;
			Calendar cal; 
			Intent intent;
			String inputDataType = sources[0];
			// Batches from any other action are left untouched and their list is not cleared.
			if (inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ4HHSDDI") ||
					inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ4HHSDSP")) {
				if(!serviceRef.get().serviceRunning){
					serviceRef.get().stop();
				} else {	
					// Converts, stores and broadcasts each queued measurement in order; e.g. a
					// speed of 2.5 m/s goes out as 8.202 ft/s.
					for(int i = 0; i < measurements[0].size(); i++){
						changedMeasurement = 0.0;
						if(inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ4HHSDDI")){
							changedMeasurement = changeMtoYd(measurements[0].get(i).getValue());
						} else if(inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ4HHSDSP")){
							changedMeasurement = changeMperStoFtperS(measurements[0].get(i).getValue());
						} 
						
						// write data to files
						cal = Calendar.getInstance();
						// The Calendar carries the measurement's own timestamp, not the processing
						// time, into both the stored row and the broadcast.
						cal.setTimeInMillis(measurements[0].get(i).getTimestamp());
						writeData(cal.getTimeInMillis(), changedMeasurement);
						
						// broadcast converted value
						String returnDataType = "";
						// The outer check admits only the two input actions, so anything not speed
						// is distance and maps to the yard output.
						returnDataType = "si.torvenia.senseview.DataZ4HVIMDI"; 
						if(inputDataType.equalsIgnoreCase("si.torvenia.senseview.DataZ4HHSDSP")){
							returnDataType = "si.torvenia.senseview.DataZ4HVIMSP"; 
						}					

						intent = new Intent(returnDataType);
						// The extra key equals the action name and holds a one-element double
						// array.
						intent.putExtra(returnDataType, new double[]{changedMeasurement});
						intent.putExtra("si.torvenia.senseview.TimeStampExtra", cal.getTimeInMillis());
						intent.putExtra("si.torvenia.senseview.IntervalExtra",  0);
						intent.putExtra("si.torvenia.senseview.AddressExtra", SenseViewImperialUnitsZephyrHxM4.this.BTDeviceAddress);
						
						SenseViewImperialUnitsZephyrHxM4.this.sendBroadcast(intent);
					}
					// Clearing the list after broadcasting keeps the next call from resending the
					// same values.
					measurements[0].clear();
				}
			}
		}
		
		private double changeMtoYd(double meter){
			// One metre is about 1.0936 yards; 1000 m gives 1093.6 yd.
			return meter * 1.0936;
		}
		
		private double changeMperStoFtperS(double meterPerSecond){
			// One metre per second is about 3.2808 ft/s; 10 m/s gives 32.808 ft/s.
			return meterPerSecond * 3.2808;
		}
	

		@Override
		public void startServices() {
			SharedPreferences sp;
			int btnCount;
			String [] sensors;
			Boolean logDB = true;
			String fileDir = "SenseView";
			Intent intent;

			SenseViewImperialUnitsZephyrHxM4 service =  serviceRef.get();

			sp = PreferenceManager.getDefaultSharedPreferences(SenseViewImperialUnitsZephyrHxM4.this.getApplicationContext());	

			// The count is stored as a string; a non-numeric value makes parseInt throw.
			btnCount = Integer.parseInt(sp.getString(SenseViewImperialUnitsZephyrHxM4.this.getString(R.string.preference_key_buttoncount), SenseViewImperialUnitsZephyrHxM4.this.getString(R.string.preference_default_buttoncount)));

			int additionalSensors = 0;
			LinkedList<String> additionalSensorNames = new LinkedList<String>();

			if(service.useDistance){
				additionalSensors++;
				additionalSensorNames.add("Z4HHSDDI");
			}
			if(service.useSpeed){
				additionalSensors++;
				additionalSensorNames.add("Z4HHSDSP");
			}
			// Button sensors fill the first btnCount slots and this service's inputs follow; with
			// btnCount 3 and both flags set the array has 5 entries, indices 3 and 4 being
			// Z4HHSDDI and Z4HHSDSP.
			sensors = new String[btnCount + additionalSensors];
			for(int i = 0; i < additionalSensors; i++){
				sensors[btnCount + i] = additionalSensorNames.get(i);
			}

			for(int i = 0; i < btnCount; i++){
				// sensor assigned to button i
				sensors[i] = sp.getString(SenseViewImperialUnitsZephyrHxM4.this.getString(R.string.preference_key_btn) + "" + i, SenseViewImperialUnitsZephyrHxM4.this.getString(R.string.preference_default_btn));

			}


			logDB = sp.getBoolean(SenseViewImperialUnitsZephyrHxM4.this.getString(R.string.preference_key_logdb), SenseViewImperialUnitsZephyrHxM4.this.getResources().getBoolean(R.bool.preference_default_logdb));
			
	
			intent = new Intent();
			// Explicit component in another package, so the parent service starts without an
			// intent filter.
			intent.setClassName("si.torvenia.senseview.servicezephyrhxmmulti", "si.torvenia.senseview.servicezephyrhxmmulti.SenseViewServiceZephyrHxM4");
			// The MAC comes from preferences, not from the address this service was started with.
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(SenseViewImperialUnitsZephyrHxM4.this.getString(R.string.preference_key_mac_z4h), SenseViewImperialUnitsZephyrHxM4.this.getString(R.string.preference_default_mac)));
			intent.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", logDB);
			// Folder name is fixed here, independent of the FileDirExtra this service received.
			intent.putExtra("si.torvenia.senseview.FileDirExtra", fileDir);

			for(int i = 0; i < sensors.length; i++){
				// Each name becomes a boolean extra such as "si.torvenia.senseview.DataZ4HHSDDI",
				// the same pattern onStartCommand reads.
				intent.putExtra("si.torvenia.senseview.Data" + sensors[i], true);
			}
			SenseViewImperialUnitsZephyrHxM4.this.startService(intent);
		}
		
	}
	
	
	
	/**
	 * Reacts only to the general stop command or the one aimed at this service; any other command
	 * type is ignored.
	 */
	private class ConnectServiceCommandReceiver extends BroadcastReceiver{
		private WeakReference<SenseViewImperialUnitsZephyrHxM4 > serviceRef;

		public ConnectServiceCommandReceiver (SenseViewImperialUnitsZephyrHxM4 service){
			serviceRef = new WeakReference<SenseViewImperialUnitsZephyrHxM4>(service);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			SenseViewImperialUnitsZephyrHxM4 service =  serviceRef.get();
			if(service != null && intent != null && intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType") != null && ( 
					intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.CommandStopServices") ||
					intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.ConnectServiceCommandStopServiceVIMHXM4"))){
				// The flag is cleared before stop so a process call running in between stops
				// rather than broadcasting.
				service.serviceRunning = false;
				service.stop();
			}
		}
		
	}
	
	/**
	 * Builds a suffix of dash-separated parts: compacted address, year, month, day, hour, minute
	 * and second.
	 */
	public String getFileNameID(){
		Time dt = new Time();
		dt.setToNow();
		
		String fileNameID = "";
		fileNameID += "-" +  getAddressShort();
		fileNameID += "-" + dt.year;
		// Time.month counts from 0, hence the +1; single digits are zero-padded, so month index 2
		// prints as "03".
		fileNameID += "-" + (dt.month + 1 < 10 ? "0" : "") + (dt.month + 1) ;
		fileNameID += "-" + (dt.monthDay < 10 ? "0" : "") + dt.monthDay ;
		fileNameID += "-" + (dt.hour < 10 ? "0" : "")+ dt.hour ;
		fileNameID += "-" + (dt.minute < 10 ? "0" : "") + dt.minute ;
		fileNameID += "-" + (dt.second < 10 ? "0" : "") + dt.second ;
		return fileNameID;
	}
	
	/**
	 * Removes the separators of a 17-character address such as "AA:BB:CC:DD:EE:FF", giving
	 * "AABBCCDDEEFF".
	 */
	public String getAddressShort(){
		String ret = "000000000000";
		try {
			// A null or shorter address throws here; the exception is swallowed and the
			// twelve-character default is returned.
			ret = BTDeviceAddress.substring(0, 2) + BTDeviceAddress.substring(3, 5) + BTDeviceAddress.substring(6, 8) + BTDeviceAddress.substring(9 , 11) + BTDeviceAddress.substring(12, 14) + BTDeviceAddress.substring(15, 17);
		} catch (Exception e) {
		}
		return ret;
	}
	

}
