/*
 * Runs as a foreground Android service that coordinates separate sensor and data-transfer services
 * and feeds home-screen widgets. onStartCommand does a one-time setup per run: it registers
 * receivers, posts the persistent notification, loads the update settings and creates the handlers
 * and wake lock that later calls rely on. Command broadcasts reach ConnectServiceCommandReceiver,
 * which starts or stops sensor services through startServices, triggers update rounds through
 * updateServices and switches widget receivers on or off. The nested receivers and AppRunnable
 * hold the manager only weakly and call back into it, sharing flags such as stateStartServices,
 * isCheckingForUpdates and alsoDownload.
 */
package si.torvenia.senseview.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.artfulbits.aiCharts.Base.ChartArea;
import com.artfulbits.aiCharts.Base.ChartAxis;
import com.artfulbits.aiCharts.Base.ChartAxisStripLine;
import com.artfulbits.aiCharts.Base.ChartEngine;
import com.artfulbits.aiCharts.Base.ChartLayoutElement;
import com.artfulbits.aiCharts.Base.ChartPoint;
import com.artfulbits.aiCharts.Base.ChartPointCollection;
import com.artfulbits.aiCharts.Base.ChartSeries;
import com.artfulbits.aiCharts.Base.ChartTitle;
import com.artfulbits.aiCharts.Types.ChartTypes;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ErrorReporter;

import si.torvenia.library.Updater;
import si.torvenia.senseview.library.widgets.ChartWidgetProvider;
import si.torvenia.senseview.library.widgets.DashButtonLargeWidgetProvider;
import si.torvenia.senseview.library.widgets.DashButtonWidgetProvider;
import si.torvenia.senseview.library.widgets.StartButtonWidgetProvider;

/**
 * onBind returns null, so nothing can bind to this service. All control arrives through start
 * intents and broadcasts, and results go back out as broadcasts.
 */
public class SenseViewServiceManager extends Service {

	// installed packages with this prefix are checked for outdated versions
	private String packageNameBeginning = "si.torvenia.senseview";
	
	/**
	 * Read from the start intent, or 0 when the extra is absent. Each widget receiver passes it to
	 * SenseViewSensorProperties when it is built, so it must be set before enableWidgetUpdates
	 * runs.
	 */
	private int DefaultColor;
	/**
	 * Registered through ServiceUtility.registerAppReceiver in onStartCommand and unregistered in
	 * stop. It dispatches every manager command.
	 */
	private ConnectServiceCommandReceiver connectReceiver;
	/**
	 * Listens for the finished and failed results of Updater runs. Like the command receiver, it
	 * is unregistered in stop and not in onDestroy.
	 */
	private UpdateReceiver updateReceiver;
	private PendingIntent contentIntent;
	/**
	 * Limits the GPS toast to once per started session. onStartCommand resets it, and so does the
	 * stop-services command.
	 */
	private boolean alreadyNotifiedUserAboutGps=false;

	/**
	 * serviceRunning guards the one-time setup in onStartCommand and the rescheduling in
	 * restartServices. stateStartServices records whether sensor services were started by command
	 * and is what sendState reports. isCheckingForUpdates keeps unforced update rounds from
	 * running again. alsoDownload is set by the update command before a forced round.
	 */
	private boolean serviceRunning = false, isCheckingForUpdates = false, alsoDownload = false, updateDisabled = false, updateDisabledInRoaming = true, updateDisabledOnMobile = true,
			stateStartServices = false, downloadNotifDisplayed = false;
	
	/**
	 * Created in onStartCommand. updateNotif, mainNotifUpdate and the cancel-notification command
	 * all use it, so they need that setup to have run first.
	 */
	private NotificationManager nm = null;
	/**
	 * A screen-dim lock created unheld in onStartCommand. startServices acquires it only when an
	 * accelerometer sensor is selected and the preference allows it, and releases it otherwise.
	 * The stop-services command and onDestroy also release it.
	 */
	private PowerManager.WakeLock wakelock;

	/**
	 * Set by updateNotif and cleared by the cancel-update-notification command after it removes
	 * the notification.
	 */
	private boolean updateNotifDisplayed = false;
	private final Notification dlNotif = new Notification(R.drawable.ic_download, "Downloading sensor service...", System.currentTimeMillis());

	/**
	 * Two AppRunnable instances. appUpdateRunnable (index 0) is posted once, a day after setup.
	 * updateRunnable (index 1) is reposted by restartServices for as long as serviceRunning stays
	 * true.
	 */
	private Runnable appUpdateRunnable, updateRunnable;
	private Handler appUpdateHandler, handler;
	/**
	 * Set only when the start intent carries the interval extra. If the extra is missing,
	 * updateRunnable is never posted from onStartCommand.
	 */
	private long updateInterval; // milisekunde

	private RemoteViews remoteViewsCache;

	/**
	 * Each array is index-aligned with the widget IDs returned by AppWidgetManager for one widget
	 * type. Entry i serves widget i, or is null when that widget has no sensor chosen.
	 */
	private WidgetDataReceiver[] widgetSensorReceivers,largeWidgetSensorReceivers;
	private WidgetChartReceiver[] widgetChartReceivers;
	private boolean useAlerts = false;

	/**
	 * Registered in onStartCommand and released in onDestroy, unlike the command and update
	 * receivers, which are released in stop.
	 */
	private StartServiceCheckReceiver startServiceCheckReceiver;
	/**
	 * External storage root joined with the folder name from the start intent. With no intent, a
	 * default folder name is used.
	 */
	private String appDir;
	/**
	 * 1000 ms × 60 × 60 × 24 = 86,400,000 ms, used as the delay for the single posting of
	 * appUpdateRunnable.
	 */
	private static final long ONCE_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * The foreground notification. mainNotifUpdate rewrites its text and reposts it under the same
	 * id that was passed to startForeground.
	 */
	private Notification serviceNotification;
	private Notification updatesAvailableNotif;

	/**
	 * Title put into update broadcasts when the updated package is this app itself rather than one
	 * of the listed services.
	 */
	public static String SENSEVIEW_TITLE = "SSP Application";
	/**
	 * Index-aligned with SERVICE_PACKAGE_NAMES. broadcastUpdateUIChange takes the title at the
	 * index of the matching package, and the download command maps clicked categories to indexes 0
	 * to 5 of the same arrays.
	 */
	public static final String[] SERVICE_TITLES = { "SSP Service Zephyr", "SSP Transfer Service", "SSP Alerts", "SSP Texas Instruments Service",
			"SSP BLE Heart Rate Service", "SSP BLE Heart Rate Multiple Service" };
	//package of services
	public static final String[] SERVICE_PACKAGE_NAMES = { 
		"si.torvenia.senseview.servicezephyr",
		"si.torvenia.senseview.servicedatatransfer",
		"si.torvenia.senseview.servicealerts",
		"si.torvenia.senseview.serviceti",
		"si.torvenia.senseview.servicebleheartrate",
		"si.torvenia.senseview.servicebleheartratemulti" };

	/**
	 * Does real work only on the first start of a run. After that, serviceRunning makes later
	 * start intents fall through, and the service simply stays sticky. If setup throws, the error
	 * is reported, stop tears down what exists and START_NOT_STICKY keeps the system from
	 * recreating the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// if not set, set up receivers
		try {
		if (!serviceRunning)
		{
			// Set first so later start intents skip this block. stop and onDestroy clear it again,
			// which lets a later start repeat the setup.
			serviceRunning = true;
			// A new run may warn about disabled GPS again, even if the previous run already did.
			alreadyNotifiedUserAboutGps=false;
			
			// set up receiver for service version check requests
			startServiceCheckReceiver = new StartServiceCheckReceiver(this, new IntentFilter("si.torvenia.senseview.startservicecheck"));
			// The receiver stores its own filter, so the same object supplies both itself and the
			// filter to registerReceiver.
			registerReceiver(startServiceCheckReceiver, startServiceCheckReceiver.getFilter());

			// Needed later by updateNotif, mainNotifUpdate and the cancel-notification command.
			// All of them assume this line has already run.
			nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			remoteViewsCache = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_download_progress);

			connectReceiver = new ConnectServiceCommandReceiver(this);
			// Every manager command handled by ConnectServiceCommandReceiver arrives through this
			// registration. stop removes it with unregisterReceiver.
			ServiceUtility.registerAppReceiver(this, connectReceiver, "si.torvenia.senseview.ConnectServiceCommand");

			// results of the update checks that updateServices starts
			updateReceiver = new UpdateReceiver(this);
			// One filter matches both the finished and the failed action. UpdateReceiver tells
			// them apart by comparing the action string.
			IntentFilter updateFilter = new IntentFilter("si.torvenia.library.action.ACTION_UPDATE_FINISHED");
			updateFilter.addAction("si.torvenia.library.action.ACTION_UPDATE_FAILED");
			registerReceiver(updateReceiver, updateFilter);

			// persistent notification
			CharSequence contentText = "Manager running...";
			serviceNotification = new Notification(R.drawable.notificon, contentText, System.currentTimeMillis());
			// contentIntent is handed over as the target of a tap on the notification.
			// mainNotifUpdate passes the same value each time it rewrites the text.
			serviceNotification.setLatestEventInfo(this, "SenseViewServiceManager", contentText, contentIntent);

			// Uses the same id as mainNotifUpdate, so later text changes replace this notification
			// instead of adding a second one.
			startForeground(R.string.foreground_service_id_manager, serviceNotification);
			
			//set up default color
			if (intent != null)
			DefaultColor=intent.getIntExtra("si.torvenia.senseview.DefaultColorExtra", 0);
			
			// directory
			if(intent!=null)
				appDir = Environment.getExternalStorageDirectory().toString() + "/" + intent.getStringExtra("si.torvenia.senseview.FileDirExtra");
			else
				appDir = Environment.getExternalStorageDirectory().toString() + "/" + "SenseView";
	
			// Loads updateDisabled, the roaming and mobile switches, and useAlerts from
			// preferences before anything reads them. AppRunnable index 0 calls it again later.
			checkUpdateSettings(); //will use values either from settings or default.
	
			appUpdateRunnable = new AppRunnable(this, 0);
			appUpdateHandler = new Handler();
			// Posted once only. The index 0 branch of AppRunnable does not repost itself, so this
			// fires a single time, a day after setup.
			appUpdateHandler.postDelayed(appUpdateRunnable, ONCE_PER_DAY);
	
			// The index tells AppRunnable.run which branch to take. Index 1 calls restartServices
			// and then resets the notification text.
			updateRunnable = new AppRunnable(this, 1);//1 means to also update the main icon notification! (and restart the services)
			handler = new Handler();

			// A sticky restart by the system delivers a null intent. In that case no periodic
			// restart is scheduled.
			if (intent!=null)
			if (intent.hasExtra("si.torvenia.senseview.ManagerUpdateIntervalExtra")){
				updateInterval = intent.getLongExtra("si.torvenia.senseview.ManagerUpdateIntervalExtra", 5 * 1000);
				// The first run happens after updateInterval. From then on, restartServices
				// reposts the runnable as long as serviceRunning is true.
				handler.postDelayed(updateRunnable, updateInterval);
			}
			
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the lock is held. It is
			// created here unheld, and the accelerometer check in startServices decides when to
			// hold it.
			wakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SenseView WakeLock");
		}
	
		// Returned for every start, including the repeated ones that skip the setup block.
		return START_STICKY;
		} catch (Exception e) {
			// Setup failures go to the crash reporter instead of propagating out of
			// onStartCommand.
			ErrorReporter.getInstance().handleException(e);
			e.printStackTrace();
			// Clears serviceRunning, removes pending handler callbacks, drops foreground state and
			// ends the service. The rest of the cleanup happens in onDestroy.
			stop();
			return Service.START_NOT_STICKY;
		}
	}
	
	
	/**
	 * Returning null makes the service unbindable. Clients use the broadcast commands instead.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Release is called only when the lock is held, because releasing an unheld
		// reference-counted wake lock throws.
		if (wakelock != null && wakelock.isHeld()) {
			wakelock.release();
		}
		if (startServiceCheckReceiver != null) {
			// Unregistering throws if the receiver is not registered. The error is only printed,
			// and the finally block clears the field in both cases.
			try {
				unregisterReceiver(startServiceCheckReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				startServiceCheckReceiver = null;
			}
		}
		// Lets a new start intent rerun the setup block in onStartCommand.
		serviceRunning = false;
	}

	// methods
	private void checkServiceVersions() {
		// Scans every installed package whose name starts with packageNameBeginning. If any has a
		// version name starting with "1.0" or "0.", it sends one alert broadcast. The scan stops
		// at the first such package.
		boolean alertUser = false;
		PackageManager pm = this.getPackageManager();
		// get a list of installed apps.
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			// service packages
			if (packageInfo.packageName.startsWith(packageNameBeginning)) {
				try {
					// The version name can be null; the NullPointerException handler below catches
					// that case and moves on to the next package.
					String pkgVersionName = pm.getPackageInfo(packageInfo.packageName, 0).versionName;
					Log.i("SenseViewServiceManager", "Checking service:" + packageInfo.packageName + " version:" + pkgVersionName);
					// Compares only the first three characters. Example: "1.0.4" gives "1.0" and
					// alerts, "0.9.1" gives "0.9" and alerts, and "1.2" passes. A name shorter
					// than three characters throws IndexOutOfBoundsException, which is caught so
					// the loop continues.
					String pkgVersionName3chars = pkgVersionName.substring(0, 3);
					// check for version
					if ("1.0".equalsIgnoreCase(pkgVersionName3chars) || pkgVersionName3chars.startsWith("0.")) {
						// alert user that he has old service version
						alertUser = true;
						// One outdated package is enough to alert, so the remaining packages are
						// not checked.
						break;
					}
				}
				catch (PackageManager.NameNotFoundException nnfe)
				{
					// A package that disappears between the listing and this lookup ends up here
					// and is skipped.
					Log.w("SenseViewServiceManager","package anme not found exception");
					nnfe.printStackTrace();
				}
				catch (IndexOutOfBoundsException ioobe)
				{
					ioobe.printStackTrace();
				}
				catch (NullPointerException npe)
				{
					npe.printStackTrace();
				}
			}
		}

		// Sent at most once per scan, however many outdated packages exist.
		if (alertUser) {
			Log.i("SenseViewServiceManager", "sending broadcast");
			Intent intent = new Intent("si.torvenia.senseview.alertuser");
			sendBroadcast(intent);
		}
	}




	/**
	 * Reloads the three update switches and useAlerts from the default shared preferences. Each
	 * falls back to its boolean resource default, so changed settings take effect only after this
	 * method runs again.
	 */
	private void checkUpdateSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		updateDisabled = sp.getBoolean(
				getResources().getString(R.string.preference_key_upgrades_disable_all),
				getResources().getBoolean(R.bool.preference_default_upgrades_disable_all));
		updateDisabledInRoaming = sp.getBoolean(
				getResources().getString(R.string.preference_key_upgrades_disable_roaming),
				getResources().getBoolean(R.bool.preference_default_upgrades_disable_roaming));
		updateDisabledOnMobile = sp.getBoolean(
				getResources().getString(R.string.preference_key_upgrades_disable_mobile),
				getResources().getBoolean(R.bool.preference_default_upgrades_disable_mobile));
		useAlerts = sp.getBoolean(
				getResources().getString(R.string.preference_key_usealerts),
				getResources().getBoolean(R.bool.preference_default_usealerts));
	}

	/**
	 * Called by updateRunnable. It restarts sensor services only while they are in the started
	 * state. It then reschedules the runnable, so the cycle repeats every updateInterval until
	 * serviceRunning is cleared.
	 */
	private void restartServices() {
		if (stateStartServices) {
			startServices();
		}
		if (serviceRunning) {
			// stop clears serviceRunning and removes pending callbacks on this handler, so no run
			// is queued after stop.
			handler.postDelayed(updateRunnable, updateInterval);
		}
	}

	/**
	 * Posts an update-available notification that opens ServiceUpdater when tapped.
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ServiceUpdater instance forward instead of
	 * starting another.
	 */
	private void updateNotif() {
		updatesAvailableNotif = new Notification(R.drawable.ic_download, getResources().getString(R.string.update_available),
				System.currentTimeMillis());
		Intent startUpdater = new Intent(this, ServiceUpdater.class);
		startUpdater.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		updatesAvailableNotif.setLatestEventInfo(this, getResources().getString(R.string.update_available), getResources()
				.getString(R.string.select_to_install), PendingIntent.getActivity(this, 0, startUpdater, 0));
		// A fixed id means a second call replaces the earlier notification instead of stacking a
		// new one.
		nm.notify(R.string.update_notif_id, updatesAvailableNotif);
		updateNotifDisplayed = true;
	}
	
	

	/**
	 * Rewrites the text of the foreground notification in place, using the id given to
	 * startForeground. It needs onStartCommand to have created nm and serviceNotification.
	 */
	private void mainNotifUpdate(CharSequence str)
	{
		serviceNotification.setLatestEventInfo(this, "SenseViewServiceManager", str, contentIntent);
		nm.notify(R.string.foreground_service_id_manager, serviceNotification);
	}
	
	
	/**
	 * Answers the get-state command by broadcasting whether sensor services are currently in the
	 * started state.
	 */
	private void sendState() {
		// broadcast service state
		Intent i = new Intent("si.torvenia.senseview.ManagerServiceState");
		i.putExtra("si.torvenia.senseview.ManagerServiceStateStartServices", stateStartServices);
		sendBroadcast(i);
	}

	/**
	 * Public teardown, used by the stop command and by a failed setup. serviceRunning is cleared
	 * first so a restartServices run cannot repost. removeCallbacksAndMessages(null) then drops
	 * any updateRunnable still queued on handler.
	 */
	public void stop() {
		serviceRunning = false;
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		if (connectReceiver != null)
			unregisterReceiver(connectReceiver);
		if (updateReceiver != null)
			unregisterReceiver(updateReceiver);
		
		// Passing true also removes the foreground notification.
		stopForeground(true);

		// The system then calls onDestroy, which releases the wake lock and the version-check
		// receiver.
		stopSelf();
	}

	/**
	 * Reads the selected sensors and settings from preferences and starts the matching services by
	 * explicit intents. When server data and network are both on, it starts only the server-data
	 * service. Otherwise each device block checks the sensor list and starts its own service,
	 * followed by optional data sending, the Bluetooth and GPS toasts, and alerts. Calling it
	 * again resends the start intents to services that are already running.
	 */
	private void startServices() {
		// Fixed folder name passed to every service started here.
		String fileDir="SenseView";
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		//load sensors
		int btnCount=Integer.parseInt(sp.getString(getString(R.string.preference_key_buttoncount), getString(R.string.preference_default_buttoncount)));
		// btnCount is a string preference parsed to int. Sensor i is stored under the button key
		// with i appended, for example the key plus "0" for the first button.
		String[] sensors= new String[btnCount];
		for (int i=0;i<btnCount;i++)
			sensors[i]=sp.getString(getString(R.string.preference_key_btn)+i, getString(R.string.preference_default_btn));
		
		//Database & receiver logging
		Boolean SendData = sp.getBoolean(getString(R.string.preference_key_senddata),
				getResources().getBoolean(R.bool.preference_default_senddata));
		
		Boolean SendAnywhere = sp.getBoolean(getString(R.string.preference_key_sendanywhere),
				getResources().getBoolean(R.bool.preference_default_sendanywhere));
		
		// The server settings are read once and shared by the server-data and send-data intents.
		// alertMissingServerData checks these same four strings.
		String database = sp.getString(getString(R.string.preference_key_database),
				getString(R.string.preference_default_database));
		String databaseuser= sp.getString(getString(R.string.preference_key_databaseuser),
				getString(R.string.preference_default_databaseuser));
		String databasepass= sp.getString(getString(R.string.preference_key_databasepass),
				getString(R.string.preference_default_databasepass));
		
		Boolean ServerData = sp.getBoolean(getString(R.string.preference_key_serverdata),
				getResources().getBoolean(R.bool.preference_default_serverdata));
		
		// The SSL flag and password are passed to both data-transfer intents unchanged.
		boolean useSSL = sp.getBoolean(getString(R.string.preference_key_usessl),
				getResources().getBoolean(R.bool.preference_default_usessl));
		String sslPass = sp.getString(getString(R.string.preference_key_sslpass),
				getResources().getString(R.string.preference_default_ssl_pass));

		// ServiceUtility reads the send-interval preference and converts it to an integer. Only
		// the send-data intent carries the result.
		int sendIntv= ServiceUtility.getSendIntervalInteger(ServiceUtility.getSendInterval(this)); 
	
		boolean showNewestData = sp.getBoolean(getString(R.string.preference_key_show_newest_data),
				getResources().getBoolean(R.bool.preference_default_show_newest_data));
		
		//receivers logging
		Boolean logdb = sp.getBoolean(getString(R.string.preference_key_logdb),
				getResources().getBoolean(R.bool.preference_default_logdb));

		// Network use gates both the server-data branch and the send-data block further down.
		Boolean useNetwork = sp.getBoolean(getString(R.string.preference_key_usenetwork),
				getResources().getBoolean(R.bool.preference_default_usenetwork));
		String url = ServiceUtility.getPreferenceURL(getApplicationContext());

		// Server-data mode excludes every local device service. The else branch holds all of them,
		// including the alerts service.
		if (ServerData && useNetwork)
		{
			// Only warns with toasts. The service is started even when a field is blank.
			alertMissingServerData(url,database,databaseuser,databasepass);
			
			// Copy of the sensor list with the same length and order.
			String sendList[]=new String[btnCount];
			for (int i=0;i<btnCount;i++)
				sendList[i]=sensors[i];
			
			Intent intent = new Intent();
			// An explicit component in another package, so the start has an effect only when that
			// package is installed.
			intent.setClassName("si.torvenia.senseview.servicedatatransfer","si.torvenia.senseview.servicedatatransfer.SenseViewServiceServerData");
			intent.putExtra("si.torvenia.senseview.FileDirExtra", fileDir);
			intent.putExtra("si.torvenia.senseview.DatabaseExtra", database);
			intent.putExtra("si.torvenia.senseview.UserNameExtra", databaseuser);
			intent.putExtra("si.torvenia.senseview.UserPassExtra", databasepass);
			intent.putExtra("si.torvenia.senseview.ShowNewestData", showNewestData);
			intent.putExtra("si.torvenia.senseview.SendListExtra", sendList);
			intent.putExtra("si.torvenia.senseview.SSLPass", sslPass);
			intent.putExtra("si.torvenia.senseview.UseSSL", useSSL);
			// Unlike the other extras, this key has no package prefix. The receiving service has
			// to read it under exactly this name.
			intent.putExtra("ServerUrl", url);
			startService(intent);
		}
		else
		{
		// Each device flag below is set when any selected sensor matches that device. Several
		// flags are checked again in the Bluetooth toast near the end.
		Boolean hasZephyrBH3 = false;
		
		boolean gpsLatLonUsed=false; // check if either latitude or  longitude is used, so the correct alert is displayed
	
		int i;

		// ZEPHYR BioHarness
		for (i=0;i<sensors.length;i++)
		{
			Boolean s=false;
			s=sensors[i].endsWith("@ZephyrBioHarness");
			if (s)
			hasZephyrBH3=true;
		}
		// Bluetooth-based services start only while the default adapter is enabled. When they are
		// skipped, the combined toast further down tells the user.
		if (hasZephyrBH3 && BluetoothAdapter.getDefaultAdapter().isEnabled())
		{
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicezephyr","si.torvenia.senseview.servicezephyr.SenseViewServiceZephyrBioHarness");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_zep),
						getString(R.string.preference_default_mac)));
				// The virtual-calculation interval is stored as a string preference and parsed to
				// int before sending.
				intent.putExtra("si.torvenia.senseview.CalculateVirtualInterval", Integer.parseInt(sp.getString(
						getString(R.string.preference_key_calculate_vitrual_interval),
						getString(R.string.preference_default_calculate_vitrual_interval))));
				// Every device service receives the logdb setting for database logging, file
				// logging off, broadcasting on and the fixed folder.
				addFileAndDBSettings(intent, logdb, false, fileDir);
				// Adds one true extra per selected sensor, so the started service can tell which
				// of its sensors are wanted.
				addSelectedSensors(intent,sensors);
				startService(intent);
		}
		
		//ANDROID
		Boolean hasAndroid=false;
		for (i=0;i<sensors.length;i++)
		{
			Boolean s=false;
			s=sensors[i].endsWith("@Android");
			if (s)
			hasAndroid=true;
		}
		//wakelocks for ACC sensors
		if ((contains(sensors,"AccelerometerX@Android"))||
			(contains(sensors,"AccelerometerY@Android"))||
			(contains(sensors,"AccelerometerZ@Android"))||
			(contains(sensors,"AccelerometerAbsolute@Android"))){
			// Acquires only when the preference allows it and the lock is not held yet, so
			// repeated starts do not stack acquisitions on the reference-counted lock.
			if (sp.getBoolean(getString(R.string.preference_key_usewakelock),
				getResources().getBoolean(R.bool.preference_default_usewakelock))&&(!wakelock.isHeld()))
				wakelock.acquire();
		} else if (wakelock.isHeld()){
			// With no accelerometer sensor selected, a held lock is released, for example after
			// the user removes those sensors and services are started again.
			wakelock.release();
		}
		
		if (hasAndroid)
		{
			// A class in this app, so it is addressed by class rather than by package and class
			// name.
			Intent intent = new Intent(this, SenseViewServiceAndroid.class);
			intent.putExtra("si.torvenia.senseview.WifiMac", sp.getString(
					getString(R.string.preference_key_mac_andwif),
					getString(R.string.preference_default_mac)));
			intent.putExtra("si.torvenia.senseview.BTMac", sp.getString(
					getString(R.string.preference_key_mac_andbth),
					getString(R.string.preference_default_mac)));
			// The microphone settings are sent as the raw preference strings, unlike the integer
			// extras used for other devices.
			intent.putExtra("si.torvenia.senseview.MicThreshold", sp.getString(
					getString(R.string.preference_key_andmicar_threshold),
					getString(R.string.preference_default_andmicar_threshold)));
			intent.putExtra("si.torvenia.senseview.MicInactivity", sp.getString(
					getString(R.string.preference_key_andmicar_inactivity),
					getString(R.string.preference_default_andmicar_inactivity)));
			intent.putExtra("si.torvenia.senseview.MicAudioCodec", sp.getString(
					getString(R.string.preference_key_andmicar_codec),
					getResources().getString(R.string.preference_default_andmicar_codec)));
			addFileAndDBSettings(intent, logdb, false, fileDir);
			addSelectedSensors(intent, sensors);
			startService(intent);
			
			// Only this block sets gpsLatLonUsed, and only when the local Android service was
			// started. The GPS toast below depends on it.
			if 	(contains(sensors,"GPSLatitude@Android")||
				(contains(sensors,"GPSLongitude@Android")))
				gpsLatLonUsed=true;
		}
		
		// ZEPHYR HxM
		Boolean hasZepHxM=false;
		for (i=0;i<sensors.length;i++)
		{
			Boolean s=false;
			s=sensors[i].endsWith("@ZephyrHxM");
			if (s)
			hasZepHxM=true;
		}
		if (hasZepHxM && BluetoothAdapter.getDefaultAdapter().isEnabled())
		{
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicezephyr","si.torvenia.senseview.servicezephyr.SenseViewServiceZephyrHxM");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_zeh),
						getString(R.string.preference_default_mac)));
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
			
		}

		// Texas Instruments SensorTag
		Boolean hasTISensorTag=false;
		for (i=0;i<sensors.length;i++)
		{
			Boolean s=false;
			s=sensors[i].endsWith("@TISensorTag");
			if (s)
				hasTISensorTag=true;
		}
		if (hasTISensorTag && BluetoothAdapter.getDefaultAdapter().isEnabled())
		{
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.serviceti","si.torvenia.senseview.serviceti.SenseViewServiceTISensorTag");
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_tis),
						getString(R.string.preference_default_mac)));
			
			addFileAndDBSettings(intent, logdb, false, fileDir);
			addSelectedSensors(intent, sensors);
			startService(intent);
				
		}
		
		
		
		// BLESensorHeartRate
		Boolean hasBLEHeartRateSensor = false;
		for (i = 0; i < sensors.length; i++) {
			Boolean s = false;
			s = sensors[i].endsWith("@BLEHeartRate");
			if (s)
				hasBLEHeartRateSensor = true;
		}
		if (hasBLEHeartRateSensor && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicebleheartrate" , "si.torvenia.senseview.servicebleheartrate.SenseViewServiceBLESensorHeartRate");
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
					getString(R.string.preference_key_mac_leh),
					getString(R.string.preference_default_mac)));
			addFileAndDBSettings(intent, logdb, false, fileDir);
			addSelectedSensors(intent, sensors);
			startService(intent);
		}

			
		// SensorDrone
		Boolean hasSensordrone = false;
		for (i = 0; i < sensors.length; i++) {
			Boolean s = false;
			s = sensors[i].endsWith("@SensorDrone");
			if (s)
				hasSensordrone = true;
		}
		if (hasSensordrone && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicesensordrone", "si.torvenia.senseview.servicesensordrone.SenseViewServiceSensordrone");
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
					getString(R.string.preference_key_mac_sdr),
					getString(R.string.preference_default_mac)));
			addFileAndDBSettings(intent, logdb, false, fileDir);
			addSelectedSensors(intent, sensors);
			startService(intent);
		}

		
		//On Board Diagnostics
		Boolean hasOBD = false;
		for (i = 0; i < sensors.length; i++) {
			Boolean s = false;
			s = sensors[i].endsWith("@OnBoardDiagnostics");
			if (s)
				hasOBD = true;
		}
		if (hasOBD && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.serviceobd", "si.torvenia.senseview.serviceobd.SenseViewServiceOBD");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_obd),
						getString(R.string.preference_default_mac)));
				
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
		}

		
		//Mytech
		Boolean hasMYT = false;
		for (i = 0; i < sensors.length; i++) {
			Boolean s = false;
			s = sensors[i].endsWith("@MytechBloodPressure");
			if (s)
				hasMYT = true;
		}
		if (hasMYT && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
		
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicemytech", "si.torvenia.senseview.servicemytech.SenseViewServiceMytech");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_myt),
						getString(R.string.preference_default_mac)));
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
				
		}
		
		
		//Armour39
		Boolean hasArmour39 = false;
		for (i = 0; i < sensors.length; i++) {
			Boolean s = false;
			// Some device types are matched by a three-character prefix of the sensor ID instead
			// of a suffix; an ID starting with "A39" matches this block.
			s = (sensors[i].substring(0, 3)).equals("A39");
			if (s)
				hasArmour39 = true;
		}
		if (hasArmour39 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicearmour39", "si.torvenia.senseview.servicearmour39.SenseViewServiceArmour39");
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_a39),
						getString(R.string.preference_default_mac)));
			// The four user profile values are string preferences, each parsed to int before being
			// put into the intent.
			intent.putExtra("si.torvenia.senseview.UserDataGenderExtra", Integer.parseInt(sp.getString(
						getString(R.string.preference_key_a39userdata_gender),
						getString(R.string.preference_default_a39userdata_gender))));
			intent.putExtra("si.torvenia.senseview.UserDataWeightExtra", Integer.parseInt(sp.getString(
					getString(R.string.preference_key_a39userdata_weight),
					getString(R.string.preference_default_a39userdata_weight))));
			intent.putExtra("si.torvenia.senseview.UserDataAgeExtra", Integer.parseInt(sp.getString(
					getString(R.string.preference_key_a39userdata_age),
					getString(R.string.preference_default_a39userdata_age))));
			intent.putExtra("si.torvenia.senseview.UserDataMaxHRExtra", Integer.parseInt(sp.getString(
					getString(R.string.preference_key_a39userdata_maxhr),
					getString(R.string.preference_default_a39userdata_maxhr))));
		
			addFileAndDBSettings(intent, logdb, false, fileDir);
			addSelectedSensors(intent, sensors);
			startService(intent);
		}
		
		//VitalConnect Health Patch
		Boolean hasVCHealthPatch = false;
		for (i = 0; i < sensors.length; i++) {
			Boolean s = false;
			s = sensors[i].endsWith("@VCHealthPatch");
			if (s)
				hasVCHealthPatch = true;
		}
		if (hasVCHealthPatch && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicevitalconnect" , "si.torvenia.senseview.servicevitalconnect.SenseViewServiceVCHealthPatch");
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
					getString(R.string.preference_key_mac_vch),
					getString(R.string.preference_default_mac)));
			
			addFileAndDBSettings(intent, logdb, false, fileDir);
			addSelectedSensors(intent, sensors);
			startService(intent);
		}
		
		
		//MyGluco Health
		Boolean hasMyGlucoHealth = false;
		for (i = 0; i < sensors.length; i++) {
			Boolean s = false;
			s = sensors[i].endsWith("@MyGlucoHealth");
			if (s)
				hasMyGlucoHealth = true;
		}
		if (hasMyGlucoHealth && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicemyglucohealth"  , "si.torvenia.senseview.servicemyglucohealth.SenseViewServiceMyGlucoHealth");
			intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
					getString(R.string.preference_key_mac_mgh),
					getString(R.string.preference_default_mac)));
			
			addFileAndDBSettings(intent, logdb, false, fileDir);
			addSelectedSensors(intent, sensors);
			startService(intent);
		}
		
		
		//Schiller FD-12 (started regardless of bluetooth state)
			Boolean hasSchillerFD12 = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = (sensors[i].substring(0, 3)).equals("SFD");
				if (s)
					hasSchillerFD12 = true;
			}
			// There is no Bluetooth check here, as the heading says, so this service starts even
			// when the adapter is off.
			if (hasSchillerFD12){
				Intent intent = new Intent();
				intent.setClassName("si.torvenia.senseview.serviceschillerfd12" , "si.torvenia.senseview.serviceschillerfd12.SenseViewServiceSchillerFD12");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_sfd),
						getString(R.string.preference_default_mac)));
				
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
			}
		
			//iNeedMD ECG
			Boolean hasINeedMDECG = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = sensors[i].endsWith("@iNeedMDECG");
				if (s)
					hasINeedMDECG = true;
			}
			// This block also starts without checking the Bluetooth adapter. It passes two extra
			// boolean options besides the MAC address.
			if (hasINeedMDECG){
				Intent intent = new Intent();
				intent.setClassName("si.torvenia.senseview.serviceineedmd" , "si.torvenia.senseview.serviceineedmd.SenseViewServiceINeedMDECG");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_inm),
						getString(R.string.preference_default_mac)));
				intent.putExtra("si.torvenia.senseview.TestSignal", sp.getBoolean(
						getString(R.string.preference_key_inm_testsignal),
						getResources().getBoolean(R.bool.preference_default_inm_testsignal)));
				intent.putExtra("si.torvenia.senseview.SilentMode", sp.getBoolean(
						getString(R.string.preference_key_inm_silentmode),
						getResources().getBoolean(R.bool.preference_default_inm_silentmode)));
				
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
			}
			
			
			//activePERS beacons
			Boolean hasBLEBeacons = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = sensors[i].endsWith("@ActivePERS");
				if (s)
					hasBLEBeacons = true;
			}
			// This service gets its MAC address under a different extra key from the other device
			// services.
			if (hasBLEBeacons && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent intent = new Intent();
				intent.setClassName("si.torvenia.senseview.serviceblebeacons", "si.torvenia.senseview.serviceblebeacons.SenseViewServiceBLEBeacons");
						
				intent.putExtra("si.torvenia.senseview.MACAddressExtraAPR", sp.getString(
						getString(R.string.preference_key_mac_bcnapr),
						getString(R.string.preference_default_mac)));
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent,sensors);
				startService(intent);
			}
			
			//MULTI-SENSOR HEART RATE SENSOR 1
			Boolean hasBLEHeartRateSensor1 = false;
			// The four numbered heart-rate blocks differ only in ID prefix, class name and MAC
			// preference. They target the same package, so several can run side by side.
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = (sensors[i].substring(0, 3)).equals("L1H");
				if (s)
					hasBLEHeartRateSensor1 = true;
			}
			if (hasBLEHeartRateSensor1 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent intent = new Intent();
				intent.setClassName("si.torvenia.senseview.servicebleheartratemulti" , "si.torvenia.senseview.servicebleheartratemulti.SenseViewServiceBLESensorHeartRate1");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_l1h),
						getString(R.string.preference_default_mac)));
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
			}
			
			//MULTI-SENSOR HEART RATE SENSOR 2
			Boolean hasBLEHeartRateSensor2 = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = (sensors[i].substring(0, 3)).equals("L2H");
				if (s)
					hasBLEHeartRateSensor2 = true;
			}
			if (hasBLEHeartRateSensor2 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent intent = new Intent();
				intent.setClassName("si.torvenia.senseview.servicebleheartratemulti", "si.torvenia.senseview.servicebleheartratemulti.SenseViewServiceBLESensorHeartRate2");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_l2h),
						getString(R.string.preference_default_mac)));
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
			}
			
			//MULTI-SENSOR HEART RATE SENSOR 3
			Boolean hasBLEHeartRateSensor3 = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = (sensors[i].substring(0, 3)).equals("L3H");
				if (s)
					hasBLEHeartRateSensor3 = true;
			}
			if (hasBLEHeartRateSensor3 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent intent = new Intent();
				intent.setClassName("si.torvenia.senseview.servicebleheartratemulti" , "si.torvenia.senseview.servicebleheartratemulti.SenseViewServiceBLESensorHeartRate3");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_l3h),
						getString(R.string.preference_default_mac)));
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
			}
			
			//MULTI-SENSOR HEART RATE SENSOR 4
			Boolean hasBLEHeartRateSensor4 = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = (sensors[i].substring(0, 3)).equals("L4H");
				if (s)
					hasBLEHeartRateSensor4 = true;
			}
			if (hasBLEHeartRateSensor4 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent intent = new Intent();
				intent.setClassName("si.torvenia.senseview.servicebleheartratemulti" , "si.torvenia.senseview.servicebleheartratemulti.SenseViewServiceBLESensorHeartRate4");
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
						getString(R.string.preference_key_mac_l4h),
						getString(R.string.preference_default_mac)));
				addFileAndDBSettings(intent, logdb, false, fileDir);
				addSelectedSensors(intent, sensors);
				startService(intent);
			}
			
			
			//ZEPHYR HxM MULTIPLE CONNECTIONS 1
			Boolean hasZepHxM1 = false, hasZepHxM1Virt = false;
			// If any sensor matches the prefix, the flag is set. If any matching ID also contains
			// "VIM", the virtual flag is set as well, and that decides which class starts below.
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = ((sensors[i].substring(0, 3)).equals("Z1H"));
				if (s){
					hasZepHxM1 = true;
					if (sensors[i].contains("VIM")) hasZepHxM1Virt=true;
				}
			}
			if (hasZepHxM1 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				// Example: with one selected ID that starts with Z1H and contains VIM, only the
				// virtual class starts. Both branches get the same MAC preference.
				if (hasZepHxM1Virt){ //VIRTUAL
					Intent intent = new Intent();
					// setClassName with this context addresses a class inside this app's own
					// package.
					intent.setClassName(this, "si.torvenia.senseview.virtualsensor.SenseViewImperialUnitsZephyrHxM1");
					intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
							getString(R.string.preference_key_mac_z1h),
							getString(R.string.preference_default_mac)));
					addFileAndDBSettings(intent, logdb, false, fileDir);
					addSelectedSensors(intent, sensors);
					startService(intent);
				} else { //HARDWARE
					Intent intent = new Intent();
					intent.setClassName("si.torvenia.senseview.servicezephyrhxmmulti", "si.torvenia.senseview.servicezephyrhxmmulti.SenseViewServiceZephyrHxM1");
					intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
							getString(R.string.preference_key_mac_z1h),
							getString(R.string.preference_default_mac)));
					addFileAndDBSettings(intent, logdb, false, fileDir);
					addSelectedSensors(intent, sensors);
					startService(intent);
				}
			}
			
			//ZEPHYR HxM MULTIPLE CONNECTIONS 2
			Boolean hasZepHxM2 = false, hasZepHxM2Virt = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = ((sensors[i].substring(0, 3)).equals("Z2H"));
				if (s){
					hasZepHxM2 = true;
					if (sensors[i].contains("VIM")) hasZepHxM2Virt=true;
				}
			}
			if (hasZepHxM2 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				if (hasZepHxM2Virt){ //VIRTUAL
					Intent intent = new Intent();
					intent.setClassName(this, "si.torvenia.senseview.virtualsensor.SenseViewImperialUnitsZephyrHxM2");
					intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
							getString(R.string.preference_key_mac_z2h),
							getString(R.string.preference_default_mac)));
					addFileAndDBSettings(intent, logdb, false, fileDir);
					addSelectedSensors(intent, sensors);
					startService(intent);
				} else { //HARDWARE
					Intent intent = new Intent();
					intent.setClassName("si.torvenia.senseview.servicezephyrhxmmulti", "si.torvenia.senseview.servicezephyrhxmmulti.SenseViewServiceZephyrHxM2");
					intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
							getString(R.string.preference_key_mac_z2h),
							getString(R.string.preference_default_mac)));
					addFileAndDBSettings(intent, logdb, false, fileDir);
					addSelectedSensors(intent, sensors);
					startService(intent);
				}
			}
			
			//ZEPHYR HxM MULTIPLE CONNECTIONS 3
			Boolean hasZepHxM3 = false, hasZepHxM3Virt = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = ((sensors[i].substring(0, 3)).equals("Z3H"));
				if (s){
					hasZepHxM3 = true;
					if (sensors[i].contains("VIM")) hasZepHxM3Virt=true;
				}
			}
			if (hasZepHxM3 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				if (hasZepHxM3Virt){ //VIRTUAL
					Intent intent = new Intent();
					intent.setClassName(this, "si.torvenia.senseview.virtualsensor.SenseViewImperialUnitsZephyrHxM3");
					intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
							getString(R.string.preference_key_mac_z3h),
							getString(R.string.preference_default_mac)));
					addFileAndDBSettings(intent, logdb, false, fileDir);
					addSelectedSensors(intent, sensors);
					startService(intent);
				} else { //HARDWARE
					Intent intent = new Intent();
					intent.setClassName("si.torvenia.senseview.servicezephyrhxmmulti", "si.torvenia.senseview.servicezephyrhxmmulti.SenseViewServiceZephyrHxM3");
					intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
							getString(R.string.preference_key_mac_z3h),
							getString(R.string.preference_default_mac)));
					addFileAndDBSettings(intent, logdb, false, fileDir);
					addSelectedSensors(intent, sensors);
					startService(intent);
				}
			}
			
			//ZEPHYR HxM MULTIPLE CONNECTIONS 4
			Boolean hasZepHxM4 = false, hasZepHxM4Virt = false;
			for (i = 0; i < sensors.length; i++) {
				Boolean s = false;
				s = ((sensors[i].substring(0, 3)).equals("Z4H"));
				if (s){
					hasZepHxM4 = true;
					if (sensors[i].contains("VIM")) hasZepHxM4Virt=true;
				}
			}
			if (hasZepHxM4 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				if (hasZepHxM4Virt){ //VIRTUAL
					Intent intent = new Intent();
					intent.setClassName(this, "si.torvenia.senseview.virtualsensor.SenseViewImperialUnitsZephyrHxM4");
					intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
							getString(R.string.preference_key_mac_z4h),
							getString(R.string.preference_default_mac)));
					addFileAndDBSettings(intent, logdb, false, fileDir);
					addSelectedSensors(intent, sensors);
					startService(intent);
				} else { //HARDWARE
					Intent intent = new Intent();
					intent.setClassName("si.torvenia.senseview.servicezephyrhxmmulti", "si.torvenia.senseview.servicezephyrhxmmulti.SenseViewServiceZephyrHxM4");
					intent.putExtra("si.torvenia.senseview.MACAddressExtra", sp.getString(
							getString(R.string.preference_key_mac_z4h),
							getString(R.string.preference_default_mac)));
					addFileAndDBSettings(intent, logdb, false, fileDir);
					addSelectedSensors(intent, sensors);
					startService(intent);
				}
			}
	
			// The send-data service gets the subset of rows in ServiceConstants.Sensors whose
			// first column is among the selected sensors.
			if (SendData&&useNetwork) {
				alertMissingServerData(url,database,databaseuser,databasepass);
				
				ArrayList<String> sendList = new ArrayList<String>(); // first sensor is same as its receiver
				// Starts at row 1 and keeps table order. Example: if the IDs in rows 2 and 5 are
				// selected, sendListArr holds those two IDs in that order.
				for (i = 1; i < ServiceConstants.Sensors.length; i++)
					{
					if (contains(sensors, ServiceConstants.Sensors[i][0]))
						sendList.add(ServiceConstants.Sensors[i][0]);
					}
				
				// Copied into a plain array because the extra is sent as a String array.
				String sendListArr[]=new String[sendList.size()];
				for (i=0;i<sendList.size();i++)
					sendListArr[i]=sendList.get(i);
				Intent intent = new Intent();
				intent.setClassName("si.torvenia.senseview.servicedatatransfer" , "si.torvenia.senseview.servicedatatransfer.SenseViewServiceSendData");
				intent.putExtra("si.torvenia.senseview.FileDirExtra", fileDir); 
				// This device's own Bluetooth address, obtained from ServiceUtility, is sent with
				// the data.
				intent.putExtra("si.torvenia.senseview.MACAddressExtra", ServiceUtility.getBluetoothAddress());
				intent.putExtra("si.torvenia.senseview.SendListExtra", sendListArr);
				intent.putExtra("si.torvenia.senseview.DatabaseExtra", database);
				intent.putExtra("si.torvenia.senseview.UserNameExtra", databaseuser);
				intent.putExtra("si.torvenia.senseview.UserPassExtra", databasepass);
				intent.putExtra("si.torvenia.senseview.SendIntervalExtra", sendIntv);
				intent.putExtra("si.torvenia.senseview.SendAnywhere", SendAnywhere);
				// This path always requests file sending.
				intent.putExtra("si.torvenia.senseview.SendFiles", true);
				intent.putExtra("si.torvenia.senseview.ZephyrMac", sp.getString(
						getString(R.string.preference_key_mac_zep),
						getString(R.string.preference_default_mac)));
				intent.putExtra("si.torvenia.senseview.MytechMac", sp.getString(
						getString(R.string.preference_key_mac_myt),
						getString(R.string.preference_default_mac)));
				intent.putExtra("si.torvenia.senseview.SSLPass", sslPass);
				intent.putExtra("si.torvenia.senseview.UseSSL", useSSL);
				
				String temps="";
				// Resolves the user-name key and its default by resource name at run time through
				// getIdentifier, then reads that preference into temps.
				temps+=sp.getString(getString(getResources().getIdentifier("preference_key_databaseuser", "string", getApplicationContext().getPackageName())),
				  		getString(getResources().getIdentifier("preference_default_databaseuser", "string", getApplicationContext().getPackageName())));
				intent.putExtra("si.torvenia.senseview.UserExtra", temps);
			
				intent.putExtra("ServerUrl", url);
				startService(intent);
		}
		
		
		// Shows one long toast when the adapter is missing or off and any of the listed device
		// flags is set. The flags reflect the selection, not whether a service actually started.
		if ((BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) && ((hasZepHxM) || (hasZephyrBH3) || (hasTISensorTag)||(hasSensordrone)||(hasBLEHeartRateSensor)||(hasBLEHeartRateSensor1)||(hasBLEHeartRateSensor2)||(hasBLEHeartRateSensor3)||(hasBLEHeartRateSensor4)||(hasArmour39)||(hasSchillerFD12)))
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.toasts_bt_unavailable_enable_in_settings),
					Toast.LENGTH_LONG).show();
	
		
			// The GPS toast needs three things: the GPS provider is off, a latitude or longitude
			// sensor started, and no warning has been shown yet in this session.
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&gpsLatLonUsed&&!alreadyNotifiedUserAboutGps)
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.toasts_gps_enable_in_settings),
					Toast.LENGTH_LONG).show();
					// Cleared again by the stop-services command, so the next start can warn once
					// more.
					alreadyNotifiedUserAboutGps=true;
				}
		
		
		
		// useAlerts comes from checkUpdateSettings, so a changed preference applies only after
		// that method reloads it. The alerts service gets the full sensor list, not a filtered
		// one.
		if (useAlerts) {
			Intent intent = new Intent();
			intent.setClassName("si.torvenia.senseview.servicealerts", "si.torvenia.senseview.servicealerts.SenseViewServiceAlerts");
		
			intent.putExtra("si.torvenia.senseview.SensorListExtra", sensors);
			
			startService(intent);
		}
		}
	}
		
/**
 * Linear exact-match search using equals. It returns false for an empty array, and each element is
 * dereferenced, so elements must not be null.
 */
private boolean contains(String[] array, String el) {
	boolean ret = false;
	for (int i = 0; i < array.length; i++) {
		if (array[i].equals(el)) {
			ret = true;
			break;
		}
	}
	return ret;
}


/**
 * Marks each sensor with a boolean extra named by the data prefix plus the sensor ID, so for ID X
 * the key is the prefix followed by X. A duplicate ID just sets the same key again. The widget
 * receivers listen for actions built from the same prefix and ID.
 */
private void addSelectedSensors(Intent intent, String[] sensors)
{
	for (int i=0;i<sensors.length;i++)
		intent.putExtra("si.torvenia.senseview.Data"+sensors[i], true);
}

/**
 * Adds the extras that every device service receives: the database logging flag, the folder name
 * and broadcasting switched on.
 */
private void addFileAndDBSettings(Intent intent, boolean logdb, boolean logtxt, String dir)
{
	//FILE & DB
	intent.putExtra("si.torvenia.senseview.ConnectServiceSetupDB",logdb);
	intent.putExtra("si.torvenia.senseview.FileDirExtra", dir);

	intent.putExtra("si.torvenia.senseview.ConnectServiceSetupBroadcast",true);
	
}

/**
 * Broadcasts a connect-service command of the given type, with the selected sensors marked. Every
 * registered command receiver gets it, including this manager's own, which ignores types it has no
 * branch for.
 */
private void sendSensorChanged(String[] sensors, String CommandSensorsChanged)
{
	Intent intent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
	intent.putExtra("si.torvenia.senseview.ConnectServiceCommandType", CommandSensorsChanged);
	addSelectedSensors(intent, sensors);
	sendBroadcast(intent);
	
}


	/**
	 * Three settings can each block updates: disable-all, roaming and mobile data. When blocked
	 * and not forced, it only resets the notification text and returns. A forced call shows the
	 * toast and then carries on. A round runs one Updater for this app and one for each installed
	 * package in SERVICE_PACKAGE_NAMES, and their results arrive at UpdateReceiver.
	 */
	private void updateServices(boolean forced) { //checks for updates of the manager and of all installed services
		boolean updateEn = true;
		if (updateDisabled)
			updateEn = false;
		// Roaming is read from the active network here. With no active network, this check does
		// not block.
		if (updateDisabledInRoaming) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// check if user is in roaming while updates are disabled in roaming
			if (info != null && info.isRoaming()) {
				Log.d("SenseView Manager", "in roaming with updates disabled in roaming!");
				updateEn = false;
			}
		}
		if (updateDisabledOnMobile) { //block updates on mobile data
			// isOnDataTransfer treats roaming as not mobile, so this check and the roaming check
			// cover different situations.
			if (isOnDataTransfer(this)) {
				Log.d("SenseView Manager", "on mobile network with updates disabled on mobile!");
				updateEn = false;
			}
		}
		
		if (!updateEn) {
			// The toast also appears for forced calls, which then go on to check anyway.
			Toast.makeText(this, "Currently cannot update any application services...", Toast.LENGTH_SHORT).show();
			if (!forced) {
				mainNotifUpdate("Manager running...");
				return;
			}
		}
		
		// An unforced round runs only while isCheckingForUpdates is false, and the flag is set
		// here. Forced calls from the update command ignore the flag.
		if (!isCheckingForUpdates || forced) {
			isCheckingForUpdates = true;
			// alsoDownload is set by the update command before the forced call. It tells each
			// Updater whether to download as well as check.
			new Updater(this).update(alsoDownload, getPackageName()); // update manager app
			// update other services
	
			for (int i = 0; i < SERVICE_PACKAGE_NAMES.length; i++) {
				// Packages that are not installed are skipped.
				if (ServiceUtility.isInstalled(this, SERVICE_PACKAGE_NAMES[i])) {
					Log.d("SenseView Manager", "updatin': " + SERVICE_PACKAGE_NAMES[i]);
					new Updater(this).update(alsoDownload, SERVICE_PACKAGE_NAMES[i]);
				}
			}
		}
	}

	// true when connected over mobile data (not roaming) with background data enabled
	public static boolean isOnDataTransfer(Context appcontext) {
		boolean onMobile = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager mTelephony = (TelephonyManager) appcontext.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// No active network, or background data turned off, gives false.
		if (info != null && mConnectivity.getBackgroundDataSetting()) {
			int netType = info.getType();
			// Roaming is read from TelephonyManager here, while updateServices reads it from
			// NetworkInfo.
			if (netType == ConnectivityManager.TYPE_MOBILE && !mTelephony.isNetworkRoaming()) {
				// A mobile network that is not yet connected gives false.
				onMobile = info.isConnected();
			}
		}
		return onMobile;
	}

	/**
	 * Shows one short toast per blank field. trim makes values that are only whitespace count as
	 * blank. The method never stops the caller.
	 */
	private void alertMissingServerData(String url, String database, String databaseuser, String databasepass)
	{
		
		if (url.trim().length()<1)
			Toast.makeText(this, getResources().getString(R.string.pref_error_enter_url), Toast.LENGTH_SHORT).show();
		if (database.trim().length()<1)
			Toast.makeText(this, getResources().getString(R.string.pref_error_enter_database), Toast.LENGTH_SHORT).show();
		if (databaseuser.trim().length()<1)
			Toast.makeText(this, getResources().getString(R.string.pref_error_enter_databaseuser), Toast.LENGTH_SHORT).show();
		if (databasepass.trim().length()<1)
			Toast.makeText(this, getResources().getString(R.string.pref_error_enter_databasepass), Toast.LENGTH_SHORT).show();
	}

		private void alertEnableBluetooth()
		{
		}


		/**
		 * Turns an Updater result into a UI broadcast only when an update exists. The title is the
		 * SERVICE_TITLES entry at the index of the matching package, or SENSEVIEW_TITLE for this
		 * app. For any other package the title stays null.
		 */
		private void broadcastUpdateUIChange(String packageName, boolean haveUpdate, String newVersion, String fileName) {
		
		String title = null;
		if (haveUpdate) {
		for (int i = 0; i < SERVICE_PACKAGE_NAMES.length; i++) {
		if (packageName.equals(SERVICE_PACKAGE_NAMES[i])) {
		title = SERVICE_TITLES[i];
		break;
		} else if (packageName.equals(getPackageName())) {
		title = SENSEVIEW_TITLE;
		break;
		}
		}
		Intent intent = new Intent("si.torvenia.senseview.ManagerServiceUpdaterAction");
		intent.putExtra("si.torvenia.senseview.ManagerServiceUpdaterPackageName", packageName);
		intent.putExtra("si.torvenia.senseview.ManagerServiceUpdaterTitle", title);
		intent.putExtra("si.torvenia.senseview.ManagerServiceUpdaterVersion", newVersion);
		// path of the downloaded file in the private files directory
		intent.putExtra("si.torvenia.senseview.ManagerServiceUpdaterFilePath", getFilesDir().getAbsolutePath() + "/" + fileName);
		// Receivers get the package, title, version and file path. For example, a file name
		// "a.apk" becomes the files directory path followed by "/a.apk".
		sendBroadcast(intent);
		return;
		} else {
		// Nothing is broadcast when there is no update; only a verbose log line is written.
		Log.v("SenseView Manager", "don't have update for " + packageName);
		}
		}

	// registers a data receiver for every placed widget that has a sensor selected
	private void enableWidgetUpdates()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    AppWidgetManager mAppWidgetManager;
		mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thiswidget = new ComponentName(getApplicationContext(), DashButtonWidgetProvider.class);
        // IDs of every placed widget of this type. The receiver array is sized to match, so index
        // i lines up with widget i.
        int[] widgetIDs = mAppWidgetManager.getAppWidgetIds(thiswidget);
        widgetSensorReceivers = new WidgetDataReceiver[widgetIDs.length];
        for (int i=0;i<widgetIDs.length;i++)
        {
        	// The chosen sensor is stored under the widget type name, the widget ID and "sID". A
        	// missing entry reads as the empty string.
        	String sID = prefs.getString("WidgetDashButton" + widgetIDs[i]+"sID", "");
        	// IDs of three characters or fewer count as no sensor and leave a null slot, which
        	// disableWidgetUpdates skips.
        	if (sID.length()>3)
        	{
            	// The receiver listens for the action made from the data prefix plus this sensor
            	// ID, and it updates only the widget whose ID it holds.
            	widgetSensorReceivers[i] = new WidgetDataReceiver(this, new IntentFilter("si.torvenia.senseview.Data"+sID), widgetIDs[i],sID,false);
        		registerReceiver(widgetSensorReceivers[i], widgetSensorReceivers[i].getFilter());
        	} else widgetSensorReceivers[i]=null; 	
        } 
        
        ComponentName thiswidgetlarge = new ComponentName(getApplicationContext(), DashButtonLargeWidgetProvider.class);
        int[] largeWidgetIDs = mAppWidgetManager.getAppWidgetIds(thiswidgetlarge);
        largeWidgetSensorReceivers = new WidgetDataReceiver[largeWidgetIDs.length];
        for (int i=0;i<largeWidgetIDs.length;i++)
        {
        	String sID = prefs.getString("WidgetDashButtonLarge" + largeWidgetIDs[i]+"sID", "");
        	if (sID.length()>3)
        	{
            	// The final true makes the receiver use the large widget's layout.
            	largeWidgetSensorReceivers[i] = new WidgetDataReceiver(this, new IntentFilter("si.torvenia.senseview.Data"+sID), largeWidgetIDs[i],sID,true);
        		registerReceiver(largeWidgetSensorReceivers[i], largeWidgetSensorReceivers[i].getFilter());
        	} else largeWidgetSensorReceivers[i]=null; 	
        } 
        
    	 // Chart widgets follow the same rule: a receiver only for IDs longer than three
    	 // characters, and null otherwise.
    	 ComponentName thiswidgetchart = new ComponentName(getApplicationContext(), ChartWidgetProvider.class);
         int[] widgetchartIDs = mAppWidgetManager.getAppWidgetIds(thiswidgetchart);
         widgetChartReceivers = new WidgetChartReceiver[widgetchartIDs.length];
         for (int i=0;i<widgetchartIDs.length;i++)
         {
        	 String sID = prefs.getString("WidgetChart" + widgetchartIDs[i]+"sID", "");
        	 if (sID.length()>3)
        	 {
            	 widgetChartReceivers[i] = new WidgetChartReceiver(this, new IntentFilter("si.torvenia.senseview.Data"+sID), widgetchartIDs[i],sID);
        		 registerReceiver(widgetChartReceivers[i], widgetChartReceivers[i].getFilter());
        	 } else widgetChartReceivers[i]=null; 	
         } 
        
        // Shows the stop icon on the start-button widget while sensor services are running.
        // disableWidgetUpdates puts the start icon back.
        StartButtonWidgetProvider.setStopIcon(getApplicationContext());
	}

	/**
	 * Unregisters every non-null widget receiver, nulls the arrays and then shows the start icon.
	 * The null checks make a call before enableWidgetUpdates, or a second call in a row, do
	 * nothing to the arrays.
	 */
	private void disableWidgetUpdates()
	{
		if (widgetSensorReceivers!=null)
		{
			for(int i=0;i<widgetSensorReceivers.length;i++)
			{
				if (widgetSensorReceivers[i]!=null)
				{
					unregisterReceiver(widgetSensorReceivers[i]);
					widgetSensorReceivers[i]=null;
				}
			}
			widgetSensorReceivers=null;
		}
		
		if (largeWidgetSensorReceivers!=null)
		{
			for(int i=0;i<largeWidgetSensorReceivers.length;i++)
			{
				if (largeWidgetSensorReceivers[i]!=null)
				{
					unregisterReceiver(largeWidgetSensorReceivers[i]);
					largeWidgetSensorReceivers[i]=null;
				}
			}
			largeWidgetSensorReceivers=null;
		}
		
		if (widgetChartReceivers!=null)
		{
			for(int i=0;i<widgetChartReceivers.length;i++)
			{
				if (widgetChartReceivers[i]!=null)
				{
					unregisterReceiver(widgetChartReceivers[i]);
					widgetChartReceivers[i]=null;
				}
			}
			widgetChartReceivers=null;
		}
				
	    StartButtonWidgetProvider.setStartIcon(getApplicationContext());
	}
	
	
	//receivers
	private static class StartServiceCheckReceiver extends BroadcastReceiver {

		/**
		 * A weak reference, so the receiver does not keep a destroyed manager alive. onReceive
		 * does nothing once the reference has been cleared.
		 */
		private WeakReference<SenseViewServiceManager> serviceRef;
		private IntentFilter intentFilter;

		public StartServiceCheckReceiver(SenseViewServiceManager service, IntentFilter intentFilter) {
			this.intentFilter = intentFilter;
			this.serviceRef = new WeakReference<SenseViewServiceManager>(service);
		}

		public IntentFilter getFilter() {
			return intentFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast matching the version-check action runs the installed-package scan.
			SenseViewServiceManager service = this.serviceRef.get();
			if (service != null)
				service.checkServiceVersions();
		}
	}

	// one receiver per dash button widget
	private static class WidgetDataReceiver extends BroadcastReceiver {

		private WeakReference<SenseViewServiceManager> serviceRef;
		private IntentFilter intentFilter;
		private String sensorID;
		/**
		 * CurrentColor caches the last text color sent, starting at 0. Colors are resent only when
		 * a value maps to a different color.
		 */
		private int widgetID, CurrentColor=0;
		private boolean isDashButtonLargeWidget;
		private SenseViewSensorProperties SensorProperties;
		
		public WidgetDataReceiver(SenseViewServiceManager service, IntentFilter intentFilter, int WidgetID, String SensorID, boolean isDashButtonLargeWidget) {
			this.intentFilter = intentFilter;
			this.serviceRef = new WeakReference<SenseViewServiceManager>(service);
			this.widgetID=WidgetID;
			this.sensorID=SensorID;
			this.isDashButtonLargeWidget = isDashButtonLargeWidget;
			// Sensor properties are built once, with the manager's DefaultColor at that moment. A
			// later change to DefaultColor does not reach this receiver.
			this.SensorProperties=new SenseViewSensorProperties(this.sensorID,service.DefaultColor);
		}

		public IntentFilter getFilter() {
			return intentFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any failure, such as a broadcast without a data array, is swallowed, so one bad
			// broadcast leaves the widget unchanged.
			try {
			SenseViewServiceManager service = this.serviceRef.get();
			if (service != null) {
				
				// Two broadcast formats are accepted: the sensor-specific extra key, or a generic
				// value array. Either way, only the last element is displayed.
				double[] data=intent.getDoubleArrayExtra("si.torvenia.senseview.Data"+sensorID);
				if (data==null) data=intent.getDoubleArrayExtra("si.torvenia.senseview.ValueExtra"); // SenseViewSensor's broadcast
				// Example: for data {1.5, 2.25} the widget shows 2.25.
				double value=data[data.length-1];
				String displayValue="";
					
				// When displaynumber is false the text stays empty, and only the colors can
				// change.
				if (SensorProperties.displaynumber)
				{
					// Formats to a fixed number of decimals with integer math. Example with 2
					// decimals and -3.456: fac = 100, round(-345.6) = -346, val = 346, vals =
					// "46", valm = 3, giving "-3.46". For 0.05, val = 5 and vals is padded to
					// "05", giving "0.05".
					if (SensorProperties.decimals>0)
					{
						int fac=1;
						for (int i=0;i<SensorProperties.decimals;i++)
							fac*=10;
						// The sign comes from the raw value and the digits from the absolute
						// value, because % and / on a negative long would carry the minus into
						// both parts.
						String sign="";
						if (value<0)
							sign="-";
						
						long val=Math.abs(Math.round(fac*value));
						String vals=Long.toString(val%fac);
						while (vals.length()<SensorProperties.decimals)
							vals="0"+vals;
						long valm=val/fac;
						
						displayValue=sign+valm+"."+vals;
					}
					else
						displayValue=Long.toString(Math.round(value));
				}
					
				
				RemoteViews remoteViews;
				if (isDashButtonLargeWidget) {
					// Fresh RemoteViews for the selected theme are built on every update, and they
					// replace the widget's views when pushed.
					remoteViews = DashButtonLargeWidgetProvider.getRemoteViewsForSelectedTheme(context);
				} else {
					remoteViews = DashButtonWidgetProvider.getRemoteViewsForSelectedTheme(context);
				}
				AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
					
				remoteViews.setTextViewText(R.id.tvWidgetValue, ""+displayValue);
					
				int newColor=SensorProperties.getColor(value);
				
				// Setting the colors only when the color changes skips redundant setTextColor
				// calls. The value text is set every time.
				if (CurrentColor!=newColor)
				{
					remoteViews.setTextColor(R.id.tvWidgetUnit, newColor);
 					remoteViews.setTextColor(R.id.tvWidgetValue, newColor);
					remoteViews.setTextColor(R.id.tvWidgetName, newColor);
					CurrentColor=newColor;
				}
				// Pushes the views to the single widget this receiver was created for.
				mAppWidgetManager.updateAppWidget(widgetID, remoteViews);
			}
			} catch (Exception e) {
			}
		}
	}

	// one receiver per chart widget
	private static class WidgetChartReceiver extends BroadcastReceiver {

		private WeakReference<SenseViewServiceManager> serviceRef;
		private IntentFilter intentFilter;
		private String sensorID;
		private int widgetID;
		private SenseViewSensorProperties SensorProperties;
		/**
		 * graphZoom is the visible time window in milliseconds. nextGraphWidgetUpdate is the
		 * earliest wall-clock time at which the next redraw may happen.
		 */
		private long graphZoom, nextGraphWidgetUpdate;
		private ChartEngine Chart;
		private ChartSeries Series;
		private ChartArea Area;
		private ChartTitle ctitle;
		
		public WidgetChartReceiver(SenseViewServiceManager service, IntentFilter intentFilter, int WidgetID, String SensorID) {
			this.intentFilter = intentFilter;
			this.serviceRef = new WeakReference<SenseViewServiceManager>(service);
			this.widgetID=WidgetID;
			this.sensorID=SensorID;
			this.SensorProperties=new SenseViewSensorProperties(sensorID,service.DefaultColor);
			graphZoom = 10000; // graph zoom (10000 is 10 seconds)
			nextGraphWidgetUpdate=0;
			int fontSize=15;
			String titleShift="      ";
			Chart = new ChartEngine();
			// The series name includes the sensor's short name, and the chart type is looked up
			// from the sensor properties.
			Series = new ChartSeries("WidgetSeries"+SensorProperties.shortname, ChartTypes.get(SensorProperties.charttype));
			Area = new ChartArea();
			Area.getDefaultXAxis().getScale().setMargin(0);
			Area.getDefaultXAxis().setFormat(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()));
			Area.getDefaultXAxis().getLabelPaint().setTextSize(fontSize);
			Area.getDefaultYAxis().setLabelPosition(ChartAxis.LabelPosition.Inside);
			Area.getDefaultYAxis().getLabelPaint().setTextSize(fontSize);
			// Clearing areas, titles and series before each add leaves exactly one of each on the
			// engine.
			Chart.getAreas().removeAll(Chart.getAreas());
			Chart.getAreas().add(Area);
			ctitle=new ChartTitle();
			ctitle.getTextPaint().setTextSize(fontSize);
			ctitle.setDock(ChartLayoutElement.Dock.Left);
			ctitle.setAlignment(ChartLayoutElement.Alignment.Far);
			ctitle.setText(titleShift+(SensorProperties.shortname.length()>0?SensorProperties.shortname.toUpperCase(Locale.getDefault()):"?"));
			Chart.getTitles().removeAll(Chart.getTitles());
			Chart.getTitles().add(ctitle);
			Series.setLineWidth(3);
			Area.getDefaultYAxis().getStripLines().clear();
			// One strip line per threshold band, colored from column 1 of the matching colors row.
			// An infinite bound is not passed to the strip line; only finite start and end values
			// are set.
			for (int i=0;i<SensorProperties.thresholds.length;i++)
				{
				ChartAxisStripLine stripline=new ChartAxisStripLine();
				stripline.setColor(SensorProperties.colors[i][1]);
				if (SensorProperties.thresholds[i][0]!=Double.NEGATIVE_INFINITY)
					stripline.setStart(SensorProperties.thresholds[i][0]);
				if (SensorProperties.thresholds[i][1]!=Double.POSITIVE_INFINITY)
					stripline.setEnd(SensorProperties.thresholds[i][1]);
				Area.getDefaultYAxis().getStripLines().add(stripline);
				}
			Chart.getSeries().removeAll(Chart.getSeries());
			Chart.getSeries().add(Series);
		}
		
		public IntentFilter getFilter() {
			return intentFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
			SenseViewServiceManager service = this.serviceRef.get();
			if (service != null) {
				double[] data=intent.getDoubleArrayExtra("si.torvenia.senseview.Data"+sensorID);
				// Defaults to 0 when the sensor-specific format carries no timestamp.
				long tstamp=intent.getLongExtra("si.torvenia.senseview.TimeStampExtra",0);
				if (data==null) { // SenseViewSensor's broadcast: values and their times as arrays
					data=intent.getDoubleArrayExtra("si.torvenia.senseview.ValueExtra");
					// Only the first entry of the timestamp array is used. Later points are spaced
					// by the sensor interval from there.
					tstamp=intent.getLongArrayExtra("si.torvenia.senseview.TimeStampExtra")[0];
				}
				
				ChartPointCollection m_targetCollection = Series.getPoints();
				
				// Example: tstamp 1000, interval 250 and three values place points at 1000, 1250
				// and 1500, and tstamp ends at 1750.
				for (int i=0;i<data.length;i++)
				{
					ChartPoint point=new ChartPoint(tstamp,data[i]);
					tstamp+=SensorProperties.interval;
					
					point.setBackColor(SensorProperties.getColor(data[i]));
					
					// Each point is appended at the end, and the loop below drops the oldest from
					// index 0, so the series acts as a sliding window of at most maxpoints points.
					m_targetCollection.add(point);
					// keep at most maxpoints points
					while (m_targetCollection.size() > SensorProperties.maxpoints)
						m_targetCollection.removeAt(0);
				}
				
				if (nextGraphWidgetUpdate<System.currentTimeMillis()) //chart widget is redrawn at most every 500 ms
					{
					// Colors from ChartWidgetProvider are applied to the area and title before
					// every redraw.
					ChartWidgetProvider.setChartColors(context, Area, ctitle);
					// The X range ends at tstamp and spans graphZoom. For example, with tstamp at
					// 60000 the axis shows 50000 to 60000.
					Area.getDefaultXAxis().getScale().setRange(tstamp - graphZoom, tstamp);
					// A new 400×200 ARGB bitmap is drawn on every redraw and handed to the widget
					// through setImageViewBitmap.
					Bitmap bmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
			         
			        Chart.save(bmp, true);
			        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
		        	RemoteViews remoteViews = ChartWidgetProvider.getRemoteViewsForSelectedTheme(context);
					remoteViews.setImageViewBitmap(R.id.ivWidgetChart, bmp);
					
					mAppWidgetManager.updateAppWidget(widgetID, remoteViews);
					// Set after drawing, so redraws are at least 500 ms apart. Values that arrive
					// in between are still added to the series.
					nextGraphWidgetUpdate=System.currentTimeMillis()+500;
					}
				}
			
			} catch (Exception e) {
			}
		}
	}
	

	private static class UpdateReceiver extends BroadcastReceiver {

		private WeakReference<SenseViewServiceManager> serviceRef;

		public UpdateReceiver(SenseViewServiceManager service) {
			this.serviceRef = new WeakReference<SenseViewServiceManager>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SenseView Manager", intent.getAction());
			SenseViewServiceManager service = this.serviceRef.get();
			if (service != null) {
				String action = intent.getAction();
				// Only finished results are forwarded. The version group is logged but not passed
				// on.
				if (action.equals("si.torvenia.library.action.ACTION_UPDATE_FINISHED")) {
					String packageName = intent.getStringExtra("si.torvenia.library.extra.EXTRA_PACKAGE_NAME");
					String versionName = intent.getStringExtra("si.torvenia.library.extra.EXTRA_CURRENT_VERSION");
					String versionGroup = intent.getStringExtra("si.torvenia.library.extra.EXTRA_VERSION_NAME");
					String fileName = intent.getStringExtra("si.torvenia.library.extra.EXTRA_FILENAME");

					// Defaults to false when absent, in which case broadcastUpdateUIChange only
					// logs.
					boolean haveUpdate = intent.getBooleanExtra("si.torvenia.library.extra.EXTRA_HAVE_UPDATE", false);
					Log.d("SenseView Manager", "broadcasting: " + packageName + ", " + versionName + ", " + fileName + ", " + versionGroup + ", have update? " + haveUpdate);
					
					service.broadcastUpdateUIChange(packageName, haveUpdate, versionName, fileName);
					
				} else if (action.equals("si.torvenia.library.action.ACTION_UPDATE_FAILED")) {
					// A failure only prints the stack trace of the exception carried in the extra.
					Exception e = (Exception) intent.getSerializableExtra("si.torvenia.library.extra.EXTRA_EXCEPTION");
					e.printStackTrace();
				}
			}
		}
	}

	// runnables
	private static class AppRunnable implements Runnable {

		/**
		 * 0 selects the daily branch and 1 the periodic restart. Any other value does nothing when
		 * run.
		 */
		private int index = -1; // default -1
		private WeakReference<SenseViewServiceManager> serviceRef;

		public AppRunnable(SenseViewServiceManager service, int index) {
			this.serviceRef = new WeakReference<SenseViewServiceManager>(service);
			this.index = index;
		}

		@Override
		public void run() {
			SenseViewServiceManager service = this.serviceRef.get();
			if (service != null) {
				// Index 0 reloads update settings only when no update round is running and
				// download mode is off. It does not start an update itself.
				if (index == 0) {
					Log.e("SenseView Manager", "alsoDownload is " + service.alsoDownload);
					if (!service.isCheckingForUpdates && !service.alsoDownload){
						service.checkUpdateSettings();}
					}else if (index == 1) { //posted when an update interval was passed to the manager
					// restartServices reposts this same runnable, and then the notification text
					// is reset.
					service.restartServices();
					service.mainNotifUpdate("Manager running...");
				}
			}
		}
	}

	/**
	 * Dispatches manager commands by the string in the command-type extra. Intents without that
	 * extra are ignored.
	 */
	private static class ConnectServiceCommandReceiver extends BroadcastReceiver {

		private WeakReference<SenseViewServiceManager> serviceRef;

		public ConnectServiceCommandReceiver(SenseViewServiceManager service) {
			this.serviceRef = new WeakReference<SenseViewServiceManager>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			SenseViewServiceManager service = this.serviceRef.get();
			if (service != null) {
				if (intent!=null)
				if (intent.hasExtra("si.torvenia.senseview.ConnectServiceCommandType")) {
					if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals(
														"si.torvenia.senseview.CommandCommandStopManager")) {
						// Ends the whole manager, not just the sensor services.
						service.stop();
					} else if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals(
														"si.torvenia.senseview.CommandDownloadService")) {
						// Maps the clicked category to an index into SERVICE_PACKAGE_NAMES. The
						// two categories tested first share index 0, and the four numbered
						// heart-rate categories share index 5.
						int listNum = -1;
						// get category from intent
						String cat = intent.getStringExtra("si.torvenia.senseview.ManagerCategoryClickedExtra");
						if (cat.equals("ZephyrBioHarness") || cat.equals("ZephyrHxM")){
							listNum = 0;
						} else if (cat.equals("SERVER")) {
							listNum = 1;
						} else if (cat.equals("INSTALL_ALERTS_SERVICE")) {
							listNum = 2;
						} else if (cat.equals("TISensorTag")) {
							listNum = 3;
						} else if (cat.equals("BLEHeartRate")) {
							listNum = 4;
						} else if (cat.equals("L1H") || cat.equals("L2H") || cat.equals("L3H") || cat.equals("L4H")) {
							listNum = 5;
						}
						// if selected category is not installed start downloading it
						if (!ServiceUtility.isInstalled(service, SERVICE_PACKAGE_NAMES[listNum])) {
							// Logs the package and the downloadNotifDisplayed flag before deciding
							// whether to start a download.
							Log.e("SenseView Manager", SERVICE_PACKAGE_NAMES[listNum] + " NOT installed, downloadNotifDisplayed: "
									+ service.downloadNotifDisplayed);
							// A download starts only while no download notification is flagged.
							if (!service.downloadNotifDisplayed) {
								new Updater(service).downloadApplication(SERVICE_PACKAGE_NAMES[listNum]);
							}
						} else {
							Log.i("SenseView Manager", SERVICE_PACKAGE_NAMES[listNum] + " installed");
						}
				} else if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals(
							"si.torvenia.senseview.CommandUpdateServices")) {
											// The download choice is stored on the manager before
											// the forced round, so every Updater in that round
											// sees the same value.
											service.alsoDownload = intent.getBooleanExtra("si.torvenia.senseview.CommandUpdateAndDownload", false);
											service.updateServices(true);
					}
					else if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals(
							"si.torvenia.senseview.ManagerCommandStartServices")) {
						
						// A session starts only on the change from stopped to started. Repeated
						// start commands rerun startServices without opening a new session.
						if (!service.stateStartServices) ServiceUtility.startSession(service);
						
						service.stateStartServices = true;
						// The state is set before startServices so that restartServices and
						// sendState see it. The widget receivers are wired up after the services
						// are started.
						service.startServices();
						service.enableWidgetUpdates();
						
					} else if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.ManagerCommandStopServices")) {
						
						// Reverses a start in this order: session, state flag, GPS warning flag,
						// widget receivers, then the services themselves and finally the wake
						// lock.
						ServiceUtility.stopSession(service);
						service.stateStartServices = false;
						service.alreadyNotifiedUserAboutGps=false;
						service.disableWidgetUpdates();
						ServiceUtility.stopServices(service, true);
						if (service.wakelock.isHeld()){service.wakelock.release();}
					} else if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals(
														"si.torvenia.senseview.ManagerCommandWidgetStartStopServices")) {
						// Toggles by rebroadcasting the opposite command, which this receiver then
						// handles as an ordinary start or stop.
						if (service.stateStartServices) {
							// stop services
							Intent i = new Intent("si.torvenia.senseview.ConnectServiceCommand");
							i.putExtra("si.torvenia.senseview.ConnectServiceCommandType", "si.torvenia.senseview.ManagerCommandStopServices");
							service.sendBroadcast(i);
						} else {
							// start services
							Intent i = new Intent("si.torvenia.senseview.ConnectServiceCommand");
							i.putExtra("si.torvenia.senseview.ConnectServiceCommandType", "si.torvenia.senseview.ManagerCommandStartServices");
							service.sendBroadcast(i);
						}
					} else if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.ManagerCommandGetState")) {
						// Replies with the current started state.
						service.sendState();
					} else if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals(
										"si.torvenia.senseview.ManagerCommandCancelUpdateNotification")) {
											// Removes the update notification by its id and clears
											// the flag that updateNotif set.
											service.nm.cancel(R.string.update_notif_id);
											service.updateNotifDisplayed = false;
					} else if (intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType").equals("si.torvenia.senseview.ManagerCommandFitbitAuthorized")) {
						
						Log.d("Fitbit", "Set authorization info " + intent.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType"));  
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
						// commit writes the preference synchronously, so it is stored before the
						// follow-up broadcast goes out.
						sp.edit().putBoolean(service.getString(R.string.preference_key_sensor_show_fit), true).commit();
						
						// A follow-up command for other receivers. This receiver has no branch for
						// it and ignores it.
						Intent intent1 = new Intent("si.torvenia.senseview.ConnectServiceCommand");
					    intent1.putExtra("si.torvenia.senseview.ConnectServiceCommandType", "si.torvenia.senseview.CommandSensorsTickFitbit");
					    service.sendBroadcast(intent1);  
					}
				}
			}
		}

	}

}
