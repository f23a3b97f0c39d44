package si.torvenia.senseview.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class represents the functionality of a virtual sensor.
 * Virtual sensor can be invoked and get data from sensors which can be a mix of several different sensors and use smart logic to generate 
 * new data from them. It should be mentioned that they are considered more complex and extend that basic functionality of normal sensors and therefore are processesd differently.
 * In order to create a virtual sensor one need to send the names of the parent services and the data they will provide to the constructor of this class. Rest of the functionality is implemented in the process method, which will get invoked after all of the needed data is ready. 
 * This data will be sent to the process method, which will process it in any way needed and save it to the internal storage / broadcast via broadcasts when done processing
 * 
 */
public abstract class SenseViewVirtualSensor extends SenseViewSensor{
	public String TAG = "SenseViewVirtualSensor";
	
	private String[] parentServiceNames; //These names will contain the names of the parent services
	private String[][] broadcastsToBeReceived; // This contains the broadcasts which have to be received for each parent service. This is needed for setting up all the receivers etc.
	private ArrayList<Measurement>[][] valuesReceived; // this is a parralel table to broadcastsToBeReceived and contains the data which is actually received
	private VirtualSensorReceiver [][] broadcastReceivers; // this contains the receivers for the broadcasts which have to be received
	private Thread[] threads; // These threads are used to check if any new values are ready to be processed. They use the delay to check from time to time

	private Context cont; // the context in which we create the receivers etc.
	
	//These variables are used in calling on the called services and stopping / starting the thread (parentServiceHandler and parentServiceRunnable)
	private int manageParentsDelay = 5000;
	private int delay; // this is the delay which is to be found between the checking of the values and possibly updating them in valuesReceived
	
	private Handler parentServiceHandler;
	private Runnable parentServiceRunnable;
	
	private boolean stopping = false; // This will be set to true when the process is stopping. No new parent service starts are scheduled when this is true
	
	
	
	public SenseViewVirtualSensor() {}

	/**
	 * This is the main constructor for the Virtual sensor. It should be called by creators of virtual sensors in order for it to function.
	 * It sets up all the needed variables, calls to create valuesReceived, and receivers, and all the threads needed for the process of getting and sending the data.
	 * @param services - the names of the services which have to be called in order to provide the input for the said virtual sensor
	 * @param broadcastsToRegisterOn - These are the broadcasts the receivers will wait on for the sensors to signal that new data is ready for processing
	 * @param delay - This is for how long the checkingThread needs to wait every time so that it isn't continuesly checking and consuming the CPU cycles
	 * @param cont - the context in which we run
	 */
	public SenseViewVirtualSensor(String[] services, String[][] broadcastsToRegisterOn, int delay, Context cont) {
		Log.i(TAG,"created virt sens");
		this.parentServiceNames = services;
		this.broadcastsToBeReceived = broadcastsToRegisterOn;
		this.delay = delay;
		this.cont = cont;
		valuesReceived = new ArrayList[broadcastsToRegisterOn.length][];
		broadcastReceivers = new VirtualSensorReceiver[broadcastsToRegisterOn.length][];
		
		for (int i=0; i<broadcastsToRegisterOn.length;i++) {
			valuesReceived[i] = new ArrayList[broadcastsToRegisterOn[i].length];
			broadcastReceivers[i] = new VirtualSensorReceiver[broadcastsToRegisterOn[i].length];
		}
		
		initReceivers();
		initCheckingValues();
		
		//We start the parent manager
		startParentManager();
	}
	
	/**
	 * This method starts the threads which check if any new Values are ready to be processed
	 */
	private void initCheckingValues() {
		Log.i(TAG,"initializing threads");
		threads = new Thread[broadcastsToBeReceived.length];
		for (int i=0; i<threads.length; i++) {
			Log.i(TAG,"Thread: "+i);
			threads[i] = new Thread(new CheckIfNewValuesAreReady(i,this, delay));
			threads[i].start();
		}
	}
	
	/**
	 * stops the receivers so that they aren't receiving the broadcasts anymore
	 */
	public void stopReceivers() {
		Log.i(TAG,"stopping receivers");
		
		stopping = true;
		
		//First of all we stop the parent manager
		if (parentServiceHandler != null && parentServiceRunnable != null)
			parentServiceHandler.removeCallbacks(parentServiceRunnable);
		parentServiceHandler = null;
		parentServiceRunnable = null;
		//and the threads checking for new values
		for (int i=0; i<threads.length; i++)
			threads[i].interrupt();
		for (int i=0; i<broadcastsToBeReceived.length; i++) {
			for (int j=0; j<broadcastsToBeReceived[i].length; j++) {
				try {
					if (broadcastReceivers[i][j]!=null)
						cont.unregisterReceiver(broadcastReceivers[i][j]);
				} catch (IndexOutOfBoundsException e) {
					Log.e(TAG, "index out of bounds while creating receivers");
				} catch (NullPointerException npe){
					npe.printStackTrace();
					Log.e(TAG, "nullpointer while initialising receivers");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "general error while stopping receivers - probably triing to unregister a receiver which had not been registered...");
				}
			}
		}
	}
	
	/**
	 * starts the receivers again if the were stopped
	 * @return true if everything went fine
	 */
	public boolean startReceivers() {
		if (stopping) {
			stopping = false;
			initCheckingValues();
			startParentManager();
		}
		for (int i=0; i<broadcastsToBeReceived.length; i++) {
			for (int j=0; j<broadcastsToBeReceived[i].length; j++) {
				try {
					cont.registerReceiver(broadcastReceivers[i][j], broadcastReceivers[i][j].getFilter());
				} catch (IndexOutOfBoundsException e) {
					Log.e(TAG, "index out of bounds while starting receivers");
					return false;
				} catch (NullPointerException npe){
					npe.printStackTrace();
					Log.e(TAG, "nullpointer while starting receivers");
					return false;
				} catch (IllegalArgumentException iae){
					iae.printStackTrace();
					Log.e(TAG, "illegal argument while starting receivers (probably registering already registered receiver)");
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * This method updates the valuesReceived table at certain coordinates with the given measurement.
	 * @param meas - the measurement we want to enter into valuesReceived
	 * @param i - index i in valuesReceived (meaning the sensorNumber)
	 * @param j - index j in valuesReceived (meaning the broadcastNumber)
	 */
	private synchronized void updateValuesReceived(Measurement meas, int i, int j) {
		if (valuesReceived!= null) {
			try{
			ArrayList<Measurement> toBeUpdated = valuesReceived[i][j];
			if(toBeUpdated==null){
				toBeUpdated = new ArrayList<Measurement>();
			}
			toBeUpdated.add(meas);
			
			// and now finally we update the valuesRecieved array
			valuesReceived[i][j] = toBeUpdated;}
			catch(IndexOutOfBoundsException ioobe){
				ioobe.printStackTrace();
				Log.e(TAG, "index out of bounds when updating values");
			}
		}
	}
	
	/**
	 * This method initializes all of the receivers needed to support the processing of the virtual sensor
	 */
	private void initReceivers() {
		Log.i(TAG,"initializing receivers");
		for (int i=0; i<broadcastsToBeReceived.length; i++) {
			for (int j=0; j<broadcastsToBeReceived[i].length; j++) {
				try{
					Log.i(TAG,"receiver: "+i+","+j+"; broadcast:"+broadcastsToBeReceived[i][j]);
					broadcastReceivers[i][j] = new VirtualSensorReceiver(this,broadcastsToBeReceived[i][j],i,j);
					cont.registerReceiver(broadcastReceivers[i][j], broadcastReceivers[i][j].getFilter());
					}
				catch (IndexOutOfBoundsException e) {
					Log.e(TAG, "index out of bounds while creating receivers");
				} catch (NullPointerException npe){
					npe.printStackTrace();
					Log.e(TAG, "nullpointer while initialising receivers");
				}
			}
		}
	}
	
	/**
	 * This method is used on the start of broadcasting new values for a virtual sensor.
	 * It starts the handler so that it periodically calls different parent services.
	 * It is very important that this method gets called every once in a while, otherwise the threads which are providing values will finish and the broadcastReceivers won't have anyone to wait on for new values, and will consequently hang and do nothing. Consequently the virtual sensors will never receive any more new values and won't be able to work.
	 */
	private void startParentManager(){
		//We first stop the handler and runnable in order to start everything from the start
		if (parentServiceHandler != null && parentServiceRunnable != null)
			parentServiceHandler.removeCallbacksAndMessages(parentServiceRunnable);
		
		//We create and start the new scheduler for calling the parent services after the manageParentsDelay so that the sensors don't stop receiving because no values are available
		parentServiceHandler = new Handler();
		parentServiceRunnable = new ParentManager(this);
		parentServiceHandler.postDelayed(parentServiceRunnable, manageParentsDelay);
	}
	
	/**
	 * This method starts other services needed for the virtual sensor to function properly
	 */
	public abstract void startServices(); 
	
	/**
	 * This method gets called by the checking thread once every broadcast of a row in valuesReceived has at least one new Measurement.
	 * @param values - the received measurements, one list per broadcast
	 * @param broadcasts - the broadcasts the measurements were received on
	 */
	public abstract void process(ArrayList<Measurement>[] values, String[] broadcasts);
	
	/**
	 * The method is called and calls on the parent services to make sure that the sensor keeps receiving values and doesn't get stuck
	 * It also reschedules itself in the end
	 */
	private void scheduleServiceStart() {
		if (!stopping)
			startServices();
		//Now we reset the whole process
		if (parentServiceHandler != null && parentServiceRunnable != null && !stopping)
			parentServiceHandler.postDelayed(parentServiceRunnable, manageParentsDelay);
		else if (!stopping)// the handler or runnable is missing, so set them up again
			startParentManager();
	}
	

	/**
	 * This is the runnable which checks if all the Measurements are ready for processing.
	 * It runs in a new thread and sleeps in between to not consume as much CPU
	 */
	private static class CheckIfNewValuesAreReady implements Runnable{
		private String TAG = "SenseViewVirtualSensorCheckNewValues";
		private int posI; // This is used in order to know which row of valuesReceived to process
		private boolean stop; // This is to stop the thread, if it is running continuesly
		private int delay; // this is the delay which we wait inbetween iterations of checking if there is values ready
		private WeakReference<SenseViewVirtualSensor> ref; 

		/**
		 * Constructor for a new CheckIfNewValuesAreReady
		 * @param i - the row in valuesReceived to be processed
		 * @param sensor - take the sensor so that we can get update its valuesReceived and process its data
		 */
		public CheckIfNewValuesAreReady(int i, SenseViewVirtualSensor sensor, int delay){
			posI = i;
			stop = false;
			this.delay = delay;
			ref = new WeakReference<SenseViewVirtualSensor>(sensor);
		}
		
		@Override
		public void run() {
			SenseViewVirtualSensor sensor = ref.get();
			if (sensor != null) {
				while (!stop && !Thread.currentThread().isInterrupted()) {
					try{
						ArrayList<Measurement>[] array = sensor.valuesReceived[posI];
						//We now have the array, let's check all the columns in the array
						boolean allDataReady = true;
						ArrayList<Measurement>[] params = new ArrayList[array.length];// this array will contain copies of the measurements of every column
						for (int i=0; i<array.length; i++) {
							if (array[i] == null){
								allDataReady = false;
								break;
							} else if (array[i].isEmpty()){
								allDataReady = false;
								break;
							}else{ //Clone every measurement list and add it to params to be processed later
								synchronized (sensor) {
									params[i] = (ArrayList<Measurement>) array[i].clone();
								}
							}
						}
						
						if (allDataReady) {
							//We remove the values taken for processing so that we can get new ones
							for (int i=0; i<array.length; i++) {
								synchronized (sensor) {
									array[i].subList(0, params[i].size()).clear();
								}
							}
							sensor.process(params, sensor.broadcastsToBeReceived[posI]);
							}
						Thread.sleep(delay); // sleep for a while so we don't consume the CPU completely
						} catch (IndexOutOfBoundsException e) {
							Log.e(TAG,"valuesReceived out of bounds");
						} catch (InterruptedException e) {
							Log.e(TAG,"InterruptedException while sleeping");
							break;
						}
				}
			}
		}
		
		/**
		 * Set the stop variable to true in order to stop the thread from running
		 */
		public void stopThread() {
			stop = true;
		}
	}

	/**
	 * This is quite a simple class, which only has the variables for the Measurement needed and the getters and setters for it
	 *
	 */
	public class Measurement {
		private double value;
		private long timestamp;
		private int interval;
		private String sensorAddr;
		public Measurement(double v, long time, int interval, String address) {
			this.value = v;
			this.timestamp = time;
			this.interval = interval;
			this.sensorAddr = address;
		}
		public double getValue() {
			return value;
		}
		public void setValue(double value) {
			this.value = value;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		public int getInterval() {
			return interval;
		}
		public void setInterval(int interval) {
			this.interval = interval;
		}
		public String getSensorAddr() {
			return sensorAddr;
		}
		public void setSensorAddr(String sensorAddr) {
			this.sensorAddr = sensorAddr;
		}
	}
	
	/**
	 * This receiver gets the data sent from another service via a broadcast.
	 * It posts the data to the valuesReceived at the needed column and row
	 */
	private class VirtualSensorReceiver extends BroadcastReceiver {
		private IntentFilter intentFilter;
		private String TAG = "SenseViewVirtualSensorReceiver";
		private String dataString;
		private int posI;
		private int posJ;
		private WeakReference<SenseViewVirtualSensor> ref;
	
		/**
		 * Constructor for the class. 
		 * @param sensor - this is the virtual sensor to which this receiver belongs. It is needed in order to update the things in the class
		 * @param dataStr - this is the string we get the data from, as well as the broadcast we register on. It has to be the same as the broadcast for the intentFilter to work
		 * @param i : where to update the data in valuesReceived in the i axis
		 * @param j : where to update the data in the valuesReceived in j axis
		 */
		public VirtualSensorReceiver(SenseViewVirtualSensor sensor, String dataStr, int i, int j) {
			this.intentFilter = new IntentFilter(dataStr);
			this.dataString = dataStr;
			this.posI = i;
			this.posJ = j;
			ref = new WeakReference<SenseViewVirtualSensor>(sensor);
		}
		
		/**
		 * 
		 * @return the Intent filter registered on
		 */
		public IntentFilter getFilter() {
			return intentFilter;
		}
		
		@Override
		public void onReceive(Context cont, Intent intent) {
			SenseViewVirtualSensor sensor = ref.get();
			if (sensor != null) {
				if ((intent.hasExtra(dataString)) && (intent.hasExtra("si.torvenia.senseview.TimeStampExtra"))) {
					final double[] data = intent.getDoubleArrayExtra(dataString);
					Measurement meas = new Measurement(data[0],intent.getLongExtra("si.torvenia.senseview.TimeStampExtra", 0), intent.getIntExtra("si.torvenia.senseview.IntervalExtra", 0),intent.getStringExtra("si.torvenia.senseview.AddressExtra"));
					sensor.updateValuesReceived(meas,posI,posJ);
				} else {
					Log.e(TAG,"missing data in the broadcast");
				}
			} else {
				Log.e(TAG,"SenseViewVirtualSensor null!");
			}
		}
	}
	
	/**
	 * This code is run by the parentServiceHandler periodically and calls on the parent services to keep them going
	 */
	private static class ParentManager implements Runnable {
		private WeakReference<SenseViewVirtualSensor> sensorRef;
		
		public ParentManager(SenseViewVirtualSensor sensor) {
			sensorRef = new WeakReference<SenseViewVirtualSensor>(sensor);	
		}
		
		@Override
		public void run() {
			SenseViewVirtualSensor sensor = sensorRef.get();
			if (sensor != null) {
				sensor.scheduleServiceStart();
			}
		}
	
	}
}
