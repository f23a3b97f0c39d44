package si.torvenia.senseview.library;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** This is the base class for SenseView sensors.
 * It features all the methods and attributes necessary to generically interact with a sensor.
 * 
 * to call:
 * Setup(sensorid, appdir, usedb, datatype, sample interval for periodic sensors[, broadcastData, broadcastImmediately, context])
 * enable(): enables the sensor and will start the data collection by writting data to the db
 * disable(): disables the sensor and will stop the data collection
 * 
 * methods for real time data processing: writeData(timestamp, value)
 * 
 * methods for historic data processing: lastTimestamp(), doesTimestampExist(timestamp)
 * 
 * */
public class SenseViewSensor {
	// Interface variables
	public static final String dataTypeSingle = "S";
	public static final String dataTypePeriodic = "P";
	public static final String dataTypeTimestamps = "T";
	public static final String dataDelimiter = ";";
	
	public static final int dataBroadcastInterval = 200; // in ms
	public static final int dataSaveInterval = 1000; // in ms

	private String sensorID = "";				// sensorID is used to identify the sensor & database
	private Context broadcastContext = null;

	private boolean broadcastImmediately = false;				// whether data should be broadcast immediately or every 200ms
	private boolean broadcastDataAvailable = false;				// whether buffered data is waiting to be broadcast
	private long broadcastTimestamp;							// timestamp of the first sample in the broadcast buffer
	private StringBuilder broadcastVals = new StringBuilder();	// values
	private StringBuilder broadcastTimes = new StringBuilder();	// timestamps

	private boolean packetDataAvailable = false;				// only for building strings of values and timestamps
	private long packetTimestamp;		// timestamp/starttime of a packet
	private StringBuilder packetTimes = new StringBuilder();
	private StringBuilder packetVals = new StringBuilder();
	private int packetCount = 0;

	private MobiliDatabase db = null;
	private File AppDir;
	private String dataType;

	private boolean samplesPeriodic = true; // only for type periodic, whether samples are all at sampleInterval apart
	private int sampleInterval; // for buffered writes, if all data is received at regular time, i.e. every 20ms,
	            // set this variable to 20
	private long samplePreviousTime = 0; // periodic sensors, time of previous sample

	private boolean broadcastData = false;	// whether data should be broadcasted
	private boolean useDB = false;	// whether data should be stored in DB

	private boolean isEnabled = false;
	private boolean isSetup = false;

	/**
	 * Call this method to setup the sensor with a data type which is either single value, periodic, or all timestamps.
	 * It has no context to send in, so the data is not broadcast.
	 * 
	 * @param sensorid
	 * @param appDir
	 * @param usedb whether to store the data in a sqlite database
	 * @param datatype single, periodic, or timestamped
	 * @param sampleinterval 
	 */
	public void Setup(String sensorid, File appDir, boolean usedb, String datatype, int sampleinterval) {
		Setup(sensorid, appDir, usedb, datatype, sampleinterval, false, false, null);
	}

	/**
	 * Call this method to setup the sensor with a data type which is either single value, periodic, or all timestamps.
	 * Use this function if you want to configure broadcasting.
	 * 
	 * @param sensorid
	 * @param appDir
	 * @param usedb whether to store the data in a sqlite database
	 * @param datatype single, periodic, or timestamped
	 * @param sampleinterval 
	 * @param broadcastdata whether to broadcast the data or not
	 * @param broadcastimmed whether to broadcast every data point, or every 200ms
	 * @param broadcastcontext context in which to send the data
	 */
	public void Setup(String sensorid, File appDir, boolean usedb, String datatype, int sampleinterval, boolean broadcastdata, boolean broadcastimmed, Context broadcastcontext) {
		if (!isSetup) {
			sensorID = sensorid;
			broadcastContext = broadcastcontext;
			broadcastImmediately = broadcastimmed;
			broadcastDataAvailable = false;
			broadcastVals = new StringBuilder();
			broadcastTimes = new StringBuilder();
			packetDataAvailable = false;
			packetTimes = new StringBuilder();
			packetVals = new StringBuilder();
			packetCount = 0;
			broadcastData = broadcastdata;
			useDB = usedb;
			AppDir = appDir;
			dataType = datatype;
			sampleInterval = sampleinterval;

			if (useDB && (db == null || !db.isDbLockedByCurrentThread())) {
				db = new MobiliDatabase();
				checkAndCreateDB(sensorID, appDir.toString());
			}
			isSetup = true;
		}
	}

	/**
	 * This method enables the sensor and opens a DB connection
	 */
	public void enable() {
		if (isSetup && !isEnabled) {
			isEnabled = true;
			if (useDB) {
				db.openDatabase(AppDir.toString()+"/"+sensorID+".sqlite", null, 0);
			}
		}
	}

	/**
	 * Remember to call this method before you close the application
	 */
	public void disable() {
		if (isSetup) {
			isEnabled = false;
			if (db != null) {

				flushDBBuffer();

				try {
					db.close();
				} catch (Exception E) { }
			}
		}
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * @return whether setup has been called
	 */
	public boolean isSetup() {
		return isSetup;
	}

	public void close() {
		if (db != null) {

			flushDBBuffer();

			try {
				db.close();
			} catch (Exception E) { }
		}
		isEnabled = false;
		isSetup = false;
	}

	/**
	 * Method for sending a broadcast of previously buffered data
	 */
	private void sendBroadcast() {
		if (broadcastDataAvailable) {
			String[] strvals = broadcastVals.toString().split(dataDelimiter);
			String[] strtimes = broadcastTimes.toString().split(dataDelimiter);
			int len = strvals.length;
			double[] vals = new double[len];
			long[] times = new long[len];
			for (int i = 0; i < len; i++) {
				vals[i] = Double.parseDouble(strvals[i]);
				times[i] = Long.parseLong(strtimes[i]);
			}

			Intent intent = new Intent("si.torvenia.senseview.Data"+sensorID);
			intent.putExtra("si.torvenia.senseview.ValueExtra", vals);
			intent.putExtra("si.torvenia.senseview.TimeStampExtra", times);
			broadcastContext.sendBroadcast(intent);

			broadcastVals.setLength(0);
			broadcastTimes.setLength(0);
			broadcastDataAvailable = false;
		}
	}

	/**
	 * Method for buffering data and invoke sending broadcast of previously buffered data if broadcastInterval is reached
	 * @param timestamp
	 * @param sample
	 */
	private void broadcast(long timestamp, double sample) {
		if (!broadcastDataAvailable) {
			broadcastTimestamp = timestamp;
			broadcastVals.append(sample);
			broadcastTimes.append(timestamp);
			broadcastDataAvailable = true;
		} else {
			broadcastVals.append(dataDelimiter+sample);
			broadcastTimes.append(dataDelimiter+timestamp);
		}
		if (broadcastImmediately || timestamp >= broadcastTimestamp + dataBroadcastInterval) {
			sendBroadcast();
		}
	}

	/**
	 * Overloaded method for writting data, this one does not update existing rows
	 * @param timestamp
	 * @param sample
	 */
	public void writeData(long timestamp, double sample) {
		writeData(timestamp, sample, false);
	}

	/**
	 * This is the main method for writting data to the Internal Memory.
	 * This method buffers sensor samples to assemble strings of real time sensor data.
	 * If a second has past the data is written in a row in the database.
	 * @param timestamp
	 * @param sample
	 * @param update whether the value existed and should be updated rather than created
	 */
	public void writeData(long timestamp, double sample, boolean update) {
		if (isEnabled && isSetup) {
			if (broadcastData) {
				broadcast(timestamp, sample);
			}
			if (useDB) {
				if (update) {
					if (!Double.isNaN(sample)) {
						db.execSQL("UPDATE data SET count=1, vals='"+sample+"' WHERE timestamp="+timestamp+";");
					}
				} else {
					if (!packetDataAvailable) {       // no packet started yet
						writeDataToBuffer(timestamp,sample);
						// write single value directly to db
						if (dataType.compareTo(dataTypeSingle) == 0) {
							writeDataToDB();
						}
					} else {       // packet started / timestamp available
						if (timestamp >= packetTimestamp + dataSaveInterval) {
							writeDataToDB();
						}
						writeDataToBuffer(timestamp, sample);
					}
				}
			}
		}
	}
	
	/**
	 * Writes data to buffer
	 * @param timestamp
	 * @param sample
	 */
	private void writeDataToBuffer(long timestamp, double sample) {
		if (!packetDataAvailable) {
			packetTimestamp = timestamp;
			packetVals.append(sample);
			packetCount++;
			
			// fill buffer based on the type
			if (dataType.compareTo(dataTypeTimestamps) == 0) {
				packetTimes.append(timestamp);	
			}
			if (dataType.compareTo(dataTypePeriodic) == 0) {
				packetTimes.append(timestamp);
				samplePreviousTime = timestamp;
			}
			packetDataAvailable = true;
		} else {
			packetVals.append(dataDelimiter+sample);
			packetCount++;
				
			// fill buffer based on the type	
			if (dataType.compareTo(dataTypeTimestamps) == 0) {
				packetTimes.append(dataDelimiter+timestamp);
			}
			if (dataType.compareTo(dataTypePeriodic) == 0) {
				packetTimes.append(dataDelimiter+timestamp);
				if (timestamp - samplePreviousTime != sampleInterval)
					samplesPeriodic = false;
				samplePreviousTime = timestamp;
			}
		}
	}
	
	/**
	 * Writes data from buffer to the DB
	 */
	private void writeDataToDB() {
		if (dataType.compareTo(dataTypeSingle) == 0) {
			db.execSQL("INSERT INTO data VALUES (NULL, '"+dataType+"', "+packetTimestamp+", "+packetCount+", '"+packetVals.toString()+"', NULL);");
		} else if (dataType.compareTo(dataTypePeriodic) == 0) {
			if (samplesPeriodic) {
				db.execSQL("INSERT INTO data VALUES (NULL, '"+dataType+"', "+packetTimestamp+", "+packetCount+", '"+packetVals.toString()+"', '"+sampleInterval+"');");
			} else {
				// write as with timestamps
				db.execSQL("INSERT INTO data VALUES (NULL, 'T', "+packetTimestamp+", "+packetCount+", '"+packetVals.toString()+"', '"+packetTimes.toString()+"');");
			}
		} else if (dataType.compareTo(dataTypeTimestamps) == 0) {
			db.execSQL("INSERT INTO data VALUES (NULL, '"+dataType+"', "+packetTimestamp+", "+packetCount+", '"+packetVals.toString()+"', '"+packetTimes.toString()+"');");
		}
		// reset all buffers and flags
		packetVals.setLength(0);
		packetCount = 0;
		packetTimes.setLength(0);
		packetDataAvailable = false;
		samplesPeriodic = true;
		samplePreviousTime = 0;
	}
	
	/**
	 * Writes whatever is in the packet data buffer to the DB
	 */
	private void flushDBBuffer() {
		if (packetDataAvailable) {
			writeDataToDB();
		}
	}

	/**
	 * Retrieve the latest timestamp of the sensor
	 * @return Calendar object of the latest timestamp
	 */
	public Calendar lastTimestamp() {
		Calendar c = null;
		MobiliDatabase.MobiliCursor cu = db.rawQuery("SELECT timestamp FROM data ORDER BY timestamp DESC LIMIT 1",null);
		if (cu.moveToFirst()) {
			final long t = cu.getLong(cu.getColumnIndex("timestamp"));
			Log.d("Fitbit", "last timestamp = "+t);
			c = new GregorianCalendar();
			c.setTimeInMillis(t);
		}
		cu.close();

		return c;
	}

	/**
	 * check whether a timestamp exists in the database
	 * @param cal the timestamp to check for existence
	 * @return true if the timestamp exists, false otherwise
	 */
	public boolean doesTimestampExist(Calendar cal) {
		boolean exists = false;
		MobiliDatabase.MobiliCursor mc = db.rawQuery("SELECT * FROM data WHERE timestamp = " + cal.getTimeInMillis(),null);
		if(mc != null) {
			if (mc.getCount() > 0) {
				exists = true;
			}
			mc.close();
		}
		return exists;
	}

	/**
	 * Checks if a Database with the respective path exists and creates otherwise
	 */
	protected static void checkAndCreateDB(String sensorID, String AppDir) {
		final MobiliDatabase tmpdb = new MobiliDatabase();
		tmpdb.openOrCreateDatabase(new File(AppDir.toString()+"/"+sensorID+".sqlite"), null);

		// create data table
		tmpdb.execSQL("CREATE TABLE IF NOT EXISTS data " +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, timestamp INTEGER, count INTEGER, vals TEXT, times TEXT);");
		tmpdb.execSQL("CREATE INDEX IF NOT EXISTS idxtime ON data(timestamp ASC);");

		tmpdb.close();
	}
}
