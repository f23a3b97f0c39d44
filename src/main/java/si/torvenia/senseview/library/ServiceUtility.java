package si.torvenia.senseview.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ServiceUtility {

	/**
	 * Registers a receiver for one of this app's own actions. From API 33, where a receiver can be
	 * kept unexported, only this app's broadcasts reach it.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, String action) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, new IntentFilter(action));
		}
	}

	public static void stopServices(Context context, Boolean forceStop) {
		Intent connectServiceCommand = new Intent(
				"si.torvenia.senseview.ConnectServiceCommand");
		if (forceStop)
			connectServiceCommand.putExtra(
					"si.torvenia.senseview.ConnectServiceCommandType",
					"si.torvenia.senseview.CommandStopServices");
		else
			connectServiceCommand
					.putExtra(
							"si.torvenia.senseview.ConnectServiceCommandType",
							"si.torvenia.senseview.ManagerCommandStopServices");
		context.sendBroadcast(connectServiceCommand);
	}

	public static void stopServicesAndManager(Context context) {
		stopServices(context, true);
		Intent connectServiceManagerCommand = new Intent(
				"si.torvenia.senseview.ConnectServiceCommand");
		connectServiceManagerCommand.putExtra(
				"si.torvenia.senseview.ConnectServiceCommandType",
				"si.torvenia.senseview.CommandCommandStopManager");
		context.sendBroadcast(connectServiceManagerCommand);
	}

	/**
	 * @param cal
	 *            Calendar object
	 * @return Formated string
	 */
	public static String formatLogTime(Calendar cal) {
		String timestamp = "";
		timestamp += cal.get(Calendar.YEAR);
		timestamp += "-";
		if ((cal.get(Calendar.MONTH) + 1) < 10) {
			timestamp += "0";
		}
		timestamp += cal.get(Calendar.MONTH) + 1;
		timestamp += "-";
		if (cal.get(Calendar.DAY_OF_MONTH)  < 10) {
			timestamp += "0";
		}
		timestamp += cal.get(Calendar.DAY_OF_MONTH);
		timestamp += ",";
		if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
			timestamp += "0";
		}
		timestamp += cal.get(Calendar.HOUR_OF_DAY);
		timestamp += ":";
		if (cal.get(Calendar.MINUTE) < 10) {
			timestamp += "0";
		}
		timestamp += cal.get(Calendar.MINUTE);
		timestamp += ":";
		if (cal.get(Calendar.SECOND) < 10) {
			timestamp += "0";
		}
		timestamp += cal.get(Calendar.SECOND);
		timestamp += ".";
		if (cal.get(Calendar.MILLISECOND) < 100) {
			timestamp += "0";
		}
		if (cal.get(Calendar.MILLISECOND) < 10) {
			timestamp += "0";
		}
		timestamp += cal.get(Calendar.MILLISECOND);

		return timestamp;
	}

	/**
	 * @param currentTimeMillis
	 *            Time in milliseconds
	 * @return Formated string
	 */
	public static String formatLogTime(long currentTimeMillis) {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(currentTimeMillis);
		return formatLogTime(c);
	}

	/**
	 * Create alert DB if missing
	 */
	public static void createAlertsDBIfMissing() {
		try {

			File file = new File(Environment.getExternalStorageDirectory()
					.toString() + "/SenseView");

			MobiliDatabase db = new MobiliDatabase();
			db.openOrCreateDatabase(new File(file.toString() + "/XXXALERT.sqlite"),
					null);
			String sql = "CREATE TABLE IF NOT EXISTS data (id INTEGER PRIMARY KEY AUTOINCREMENT, color INTEGER, message TEXT, sensortime INTEGER, phonetime INTEGER);";
			db.execSQL(sql);

			db.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets the window pixel format to RGBA_8888 and enables dithering
	 * 
	 * @param act
	 */
	public static void onAttachedToWindow(Activity act) {
		Window window = act.getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(LayoutParams.FLAG_DITHER);
	}

	/**
	 * Checks if package is installed
	 * 
	 * @param context
	 * @param uri
	 *            Package name
	 * 
	 * @return If the package is installed, return true
	 */
	public static boolean isInstalled(Context context, String uri) {
		boolean installed = true;
		if (uri != null) {
			PackageManager pm = context.getPackageManager();
			installed = false;
			try {
				pm.getPackageInfo(uri,
						PackageManager.GET_ACTIVITIES);

				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
		}
		return installed;
	}

	/**
	 * Looks for static IDs and returns corresponding sensor names
	 * 
	 * @param sensorID
	 * @return Corresponding sensor name
	 */
	public static String getSensorNameFromId(String sensorID) {
		// Default value
		String sensorNameFormated = ServiceConstants.Sensors[0][1];

		for (int i = 0; i < ServiceConstants.Sensors.length; i++) {
			if (sensorID.equals(ServiceConstants.Sensors[i][0])) {
				sensorNameFormated = ServiceConstants.Sensors[i][1];
			}
		}
		return sensorNameFormated;
	}

	/**
	 * Stop specific service
	 * 
	 * @param context
	 * @param sensorCategory
	 *            sensor category of the service to stop
	 */
	public static void stopSpecificService(Context context,
			String sensorCategory) {
		Intent connectServiceCommand = new Intent(
				"si.torvenia.senseview.ConnectServiceCommand");

		boolean stopService = false;
		if (sensorCategory.equals("Android")) {
			connectServiceCommand.putExtra(
					"si.torvenia.senseview.ConnectServiceCommandType",
					"si.torvenia.senseview.ConnectServiceCommandStopServiceAndroid");
			stopService = true;
		} else if (sensorCategory.equals("ZephyrBioHarness")) {
			connectServiceCommand
					.putExtra(
							"si.torvenia.senseview.ConnectServiceCommandType",
							"si.torvenia.senseview.ConnectServiceCommandStopServiceBioHarness3");
			stopService = true;
		} else if (sensorCategory.equals("ZephyrHxM")) {
			connectServiceCommand.putExtra(
					"si.torvenia.senseview.ConnectServiceCommandType",
					"si.torvenia.senseview.ConnectServiceCommandStopServiceHxM");
			stopService = true;
		}

		if (stopService)
			context.sendBroadcast(connectServiceCommand);
	}

	/**
	 * Starts new Activity determined by passed class
	 * 
	 * @param activity
	 *            Context of current activity
	 * @param iClass
	 *            Class of new activity
	 */
	public static void startActivityWithIntent(Context activity, Class<?> iClass) {
		Intent mIntent = new Intent(activity.getApplicationContext(), iClass);
		activity.startActivity(mIntent);
	}
	
	/**
	 * Checks if network is available
	 * 
	 * @return true if there is a connected active network
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean networkAvailable = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			networkAvailable = true;
		}
		return networkAvailable;
	}
	

	public static int getZoomInSeconds(String txt) {
		int zoom = Integer.parseInt(txt.split(" ")[0]);
		String unit = txt.split(" ")[1];
		if (unit.compareTo("m") == 0) {
			zoom = zoom * 60;
		} else if (unit.compareTo("h") == 0) {
			zoom = zoom * 60 * 60;
		} else if (unit.compareTo("D") == 0) {
			zoom = zoom * 24 * 60 * 60;
		} else if (unit.compareTo("W") == 0) {
			zoom = zoom * 7 * 24 * 60 * 60;
		} else if (unit.compareTo("M") == 0) {
			zoom = zoom * 30 * 24 * 60 * 60;
		} else if (unit.compareTo("Y") == 0) {
			zoom = zoom * 365 * 24 * 60 * 60;
		}
		return zoom;
	}
	
	/**
	 * To avoid errors when loading large amounts of data
	 * @param dataInterval
	 * @param zoomlevel
	 * @return true if the data may be loaded
	 */
	public static boolean checkIfZoomSizeOK(int dataInterval, double zoomlevel) {
		boolean loadData = true;
		if (dataInterval < 10) {
			// Maximum 10 seconds
			if (zoomlevel > 10000) {
				loadData = false;
			}
		} else if (dataInterval < 500) {
			// Maximum 1 minute
			if (zoomlevel > 60000) {
				loadData = false;
			}
		} else if (dataInterval < 5000) {
			// Maximum 1 hour
			if (zoomlevel > 60 * 60 * 1000) {
				loadData = false;
			}
		}
		return loadData;
	}

	
	/**
	 * Write data about starting new session
	 * @param context
	 */
	public static void startSession(Context context) {
		// Save to DB
		String fileDir = "SenseView";
		File dir = new File(Environment.getExternalStorageDirectory().toString()+"/"+fileDir);
		MobiliDatabase db = new MobiliDatabase();
		db.openOrCreateDatabase(new File(dir.toString()+"/System/LocalSessions.sqlite"), null);
		Date d = new Date();
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS local_sessions (session_start INTEGER, session_end INTEGER, session_id TEXT, mac TEXT);");
			db.execSQL("INSERT INTO local_sessions VALUES ("+ d.getTime() +", 0, " + "'', '"+ getBluetoothAddress() +"');");
		} finally {
			db.close();
		}
		
		// Broadcast it to Connect
		saveApplicationEvent(ServiceConstants.APPLICATION_EVENT_START_SESSION, d.getTime(), context);
	}
	
	public static void stopSession(Context context) {
		// Save to DB
		String fileDir = "SenseView";
		File dir = new File(Environment.getExternalStorageDirectory().toString()+"/"+fileDir);
		MobiliDatabase db = new MobiliDatabase();
		db.openOrCreateDatabase(new File(dir.toString()+"/System/LocalSessions.sqlite"), null);
		Date d = new Date();
		db.execSQL("UPDATE local_sessions SET session_end=" + d.getTime() + " WHERE mac='"+ getBluetoothAddress() +"' AND session_end=0;");
		db.close();
		// Broadcast it to Connect
		saveApplicationEvent(ServiceConstants.APPLICATION_EVENT_STOP_SESSION, d.getTime(), context);
	}
	
	/**
	 * The phone's Bluetooth address, or "" on a phone without Bluetooth.
	 */
	public static String getBluetoothAddress() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null ? mBluetoothAdapter.getAddress() : "";
	}
	
	public static void saveApplicationEvent(int eventID, long timestamp, Context broadcastcontext) {
		//Check if the user has enabled the application events
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(broadcastcontext.getApplicationContext());
		int btnCount = Integer.parseInt(sp.getString(
				broadcastcontext.getString(R.string.preference_key_buttoncount),
				broadcastcontext.getString(R.string.preference_default_buttoncount)));
		boolean enabled = false;
		for (int i=0;i<btnCount; i++) {
			if (sp.getString(
					broadcastcontext.getString(R.string.preference_key_btn)+i,
					broadcastcontext.getString(R.string.preference_default_btn)).compareTo("Event@Application") == 0) {
				enabled = true;
			}
		}
		if (enabled) {
			//Write to database only if enabled
			boolean useDB = sp.getBoolean(
					broadcastcontext.getString(R.string.preference_key_logdb),
						broadcastcontext.getResources().getBoolean(R.bool.preference_default_logdb));
			
			File dir = new File(Environment.getExternalStorageDirectory().toString()+"/SenseView");
			saveApplicationEvent(eventID, timestamp, useDB, true, dir, broadcastcontext);
		}
	}
	
	public static void saveApplicationEvent(int eventID, long timestamp, boolean useDB, boolean broadcastdata, File dir, Context broadcastcontext) {
		// Broadcast it to Connect
		SenseViewSensor AppEvent = new SenseViewSensor();
		AppEvent.Setup("Event@Application", dir, useDB, "S", 0, broadcastdata, true, broadcastcontext);
		AppEvent.enable();
		AppEvent.writeData(timestamp, eventID);
		AppEvent.disable();
		AppEvent.close();
	}
	
	public static String getPreferenceURL(Context context) {
		String url = "";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean usessl = sp.getBoolean(context.getString(R.string.preference_key_usessl), context.getResources().getBoolean(R.bool.preference_default_usessl));
		if (usessl) {
			url += "https://";
		} else {
			url += "http://";
		}
		url += sp.getString(context.getString(R.string.preference_key_serveraddress), context.getString(R.string.preference_default_serveraddress));
		url += "/android/";
		return url;
	}
	
	/**
	 * Get the current send interval from preferences
	 * @param context
	 * @return Parsed send interval
	 */
	public static String getSendInterval(Context context) {
		String sendInterval = "";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sendInterval = sp.getString(context.getString(R.string.preference_key_sendinterval), context.getString(R.string.preference_default_sendinterval));
		return parseSendInterval(sendInterval);
	}
	
	/**
	 * Normalizes a send interval to a number followed by a unit (s, m, h or d)
	 * @param sendinterval
	 * @return Normalized send interval, 10 is used for invalid numbers
	 */
	public static String parseSendInterval(String sendinterval) {
		String unit = "s";
		if (sendinterval.trim().endsWith("m")) {
			unit = "m";
		}
		if (sendinterval.trim().endsWith("h")) {
			unit = "h";
		}
		if (sendinterval.trim().endsWith("d")) {
			unit = "d";
		}
		Integer number = 10;
		try {
			number = Integer.parseInt(sendinterval.replaceAll("[\\D]",""));
			if (number < 1) {
				number = 10;
			}
		} catch (Exception ex) {
			number = 10;
		}
		return number + unit;
	}
	
	/**
	 * Turn send interval to seconds
	 * @param sendinterval
	 * @return Send interval in seconds
	 */
	public static int getSendIntervalInteger(String sendinterval) {
		Integer number = Integer.parseInt(sendinterval.replaceAll("[\\D]",""));
		if (sendinterval.endsWith("m")) {
			number *= 60;
		} else if (sendinterval.endsWith("h")) {
			number *= 60*60;
		} else if (sendinterval.endsWith("d")) {
			number *= 24*60*60;
		}
		return number;
	}
}
