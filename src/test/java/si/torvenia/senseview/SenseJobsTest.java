package si.torvenia.senseview;

import static me.fenvoza.simplephone.HomeDevice.prefs;
import static me.fenvoza.simplephone.HomeDevice.texts;
import static me.fenvoza.simplephone.HomeDevice.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.artfulbits.aiCharts.Base.ChartPointCollection;
import com.artfulbits.aiCharts.ChartView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.standin.StandInServer;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.WifiScanResultBuilder;

import si.torvenia.library.mobilisuperlibrary.R;
import si.torvenia.senseview.library.SenseViewSensor;
import si.torvenia.senseview.library.SenseViewSensorProperties;
import si.torvenia.senseview.library.SenseViewServiceAndroid;
import si.torvenia.senseview.library.SenseViewServiceManager;
import si.torvenia.senseview.library.SensorChooser;
import si.torvenia.senseview.library.ServiceUpdater;
import si.torvenia.senseview.library.communication.CommFunctions;
import si.torvenia.senseview.library.ui.CommunicationsMonitorFunctions;
import si.torvenia.senseview.library.ui.CommunicationsMonitorView;
import si.torvenia.senseview.library.ui.IntroViewActivity;
import si.torvenia.senseview.library.widgets.ChartWidgetConfig;
import si.torvenia.senseview.library.widgets.ChartWidgetProvider;
import si.torvenia.senseview.library.widgets.ConfigWidgetTheme;
import si.torvenia.senseview.library.widgets.DashButtonLargeWidgetConfig;
import si.torvenia.senseview.library.widgets.DashButtonLargeWidgetProvider;
import si.torvenia.senseview.library.widgets.DashButtonWidgetConfig;
import si.torvenia.senseview.library.widgets.DashButtonWidgetProvider;
import si.torvenia.senseview.library.widgets.StartButtonWidgetProvider;
import si.torvenia.senseview.virtualsensor.SenseViewImperialUnitsZephyrHxM1;
import si.torvenia.senseview.virtualsensor.SenseViewImperialUnitsZephyrHxM2;

/** SenseView's jobs, each from its start: the launcher SenseViewDashboard, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class SenseJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = new File(Environment.getExternalStorageDirectory(), "SenseView");
	private ActivityController<SenseViewDashboard> dashboard;
	private SenseViewServiceManager manager; // held as Android holds a running service: its receivers reach it only weakly
	private ActivityController<? extends Activity> opened;

	@Before
	public void twoSlots() {
		prefs().edit().putString("buttoncount", "2").commit();
	}

	/** A slot gets its sensor in SensorChooser; start collects it (service, session, values shown); stop ends it. */
	@Test
	public void dashboardCollectsTheChosenSensor() {
		startDashboard();
		shadowOf(dashboard.get()).clickMenuItem(Menu.FIRST);
		Intent choose = shadowOf(app).getNextStartedActivity();
		assertEquals(SensorChooser.class.getName(), choose.getComponent().getClassName());
		SensorChooser chooser = Robolectric.buildActivity(SensorChooser.class, choose).setup().get();
		pick(chooser, "Android Accelerometer X");
		assertTrue(chooser.isFinishing()); // the manager answered ManagerCommandGetState
		assertEquals("AccelerometerX@Android", prefs().getString("btn0", null));
		dashboard.pause().resume();
		assertTrue(texts(dashboard.get()).contains("AccelX"));

		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_start);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SenseViewServiceAndroid.class.getName(), started.getComponent().getClassName());
		ServiceController<SenseViewServiceAndroid> phone = Robolectric.buildService(SenseViewServiceAndroid.class, started).create().startCommand(0, 1);
		// the samples of 200 ms are broadcast together
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 2.5f, 0, 9.8f }).build());
		sleep(250);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 3.5f, 0, 9.8f }).build());
		idle();
		assertTrue(texts(dashboard.get()).toString(), texts(dashboard.get()).contains("3.5"));
		assertEquals(Boolean.TRUE, managerState());

		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_stop);
		idle();
		assertTrue(shadowOf(phone.get()).isStoppedBySelf());
		phone.destroy();
		assertEquals(Boolean.FALSE, managerState());
		SQLiteDatabase sessions = SQLiteDatabase.openDatabase(new File(dir, "System/LocalSessions.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = sessions.rawQuery("SELECT session_start, session_end FROM local_sessions", null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getLong(1) >= c.getLong(0) && c.getLong(0) > 0);
		assertEquals(1, c.getCount());
		c.close();
		sessions.close();
		SQLiteDatabase data = SQLiteDatabase.openDatabase(new File(dir, "AccelerometerX@Android.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		c = data.rawQuery("SELECT vals FROM data", null);
		assertTrue(c.moveToFirst());
		assertEquals("2.5;3.5", c.getString(0));
		c.close();
		data.close();
	}

	/** History shows the stored values of the window around now, and a drag moves the window back. */
	@Test
	public void historyShowsTheStoredWindowAndMovesOnDrag() {
		prefs().edit().putString("btn0", "Light@Android").commit();
		startDashboard();
		tap(labelled(dashboard.get(), "Light").getParent()); // shows its chart
		long now = System.currentTimeMillis();
		SenseViewSensor light = new SenseViewSensor(); // as the phone's sensor service stores them: one per second
		light.Setup("Light@Android", dir, true, SenseViewSensor.dataTypePeriodic, 1000);
		light.enable();
		for (int ago = 300; ago >= 0; ago--)
			light.writeData(now - ago * 1000L, ago);
		light.close();
		double lag = (System.currentTimeMillis() - now) / 1000.0; // seconds since the values' "now"
		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_history);
		idle();
		ChartView chart = views(dashboard.get().getWindow().getDecorView(), ChartView.class).get(0);
		ChartPointCollection points = chart.getSeries().get(0).getPoints();
		// the window: two zooms (60 s) back from now, one ahead
		assertEquals(120 - lag, points.get(0).getY(0), 1);
		assertEquals(0.0, points.get(points.size() - 1).getY(0), 0);
		assertEquals(points.get(0).getY(0) + 1, points.size(), 0);

		int width = chart.getAreas().get(0).getDefaultXAxis().getBounds().width();
		long drag = width * 3 / 2; // 90 s back: out of the loaded window
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, drag, 10, 0));
		idle();
		assertEquals(210 - lag, points.get(0).getY(0), 1);
		assertEquals(30 - lag, points.get(points.size() - 1).getY(0), 1);
	}

	/** The settings' device picks (paired Bluetooth, Bluetooth LE scan, Wi-Fi scan) return device_address, kept as the category's MAC. */
	@Test
	public void setupPicksDevicesForTheirCategory() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice bioHarness = bluetooth.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bioHarness).setName("BH BHT001");
		BluetoothDevice hxm = bluetooth.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(hxm).setName("HXM012345");
		shadowOf(bluetooth).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(bioHarness, hxm)));
		Activity settings = openSettings();

		Activity pick = open(settings, "screen_pair_sensor", "screen_choose_zep_mac_from_list");
		ListView paired = (ListView) pick.findViewById(R.id.paired_devices);
		assertEquals(1, paired.getAdapter().getCount()); // BioHarness names only
		click(paired, 0);
		returned(settings, pick);
		assertEquals("00:11:22:33:44:55", prefs().getString("mac_zep", null));

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		pick = open(settings, "screen_pair_sensor", "screen_choose_leh_mac_from_list");
		pick.findViewById(R.id.button_scan).performClick();
		shadowOf(bluetooth).getSingleLeScanCallback().onLeScan(bluetooth.getRemoteDevice("C0:FF:EE:00:00:01"), -60, new byte[0]);
		idle();
		click((ListView) pick.findViewById(R.id.new_devices), 0);
		returned(settings, pick);
		assertEquals("C0:FF:EE:00:00:01", prefs().getString("mac_leh", null));

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		pick = open(settings, "screen_pair_sensor", "screen_choose_andwif_mac_from_list");
		assertEquals(WifiManager.WIFI_STATE_ENABLED, wifi.getWifiState());
		shadowOf(wifi).setScanResults(Arrays.asList(new WifiScanResultBuilder().setSsid("\"home\"").setBssid("0a:1b:2c:3d:4e:5f").build()));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		click((ListView) pick.findViewById(R.id.wifi_devices), 0);
		returned(settings, pick);
		assertEquals("0A:1B:2C:3D:4E:5F", prefs().getString("mac_andwif", null));
	}

	/** A device picked while the settings were recreated (e.g. the phone turned) still goes to its category. */
	@Test
	public void pickedDeviceReachesRecreatedSettings() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice bioHarness = bluetooth.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bioHarness).setName("BH BHT001");
		shadowOf(bluetooth).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(bioHarness)));
		startDashboard();
		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_settings);
		ActivityController<SenseViewDashboard.Settings> settings = Robolectric.buildActivity(SenseViewDashboard.Settings.class,
				shadowOf(app).getNextStartedActivity()).setup();
		Activity pick = open(settings.get(), "screen_pair_sensor", "screen_choose_zep_mac_from_list");
		click((ListView) pick.findViewById(R.id.paired_devices), 0);
		settings.recreate();
		returned(settings.get(), pick);
		assertEquals("00:11:22:33:44:55", prefs().getString("mac_zep", null));
	}

	/** HRSetup writes the heart-rate zones into the heart-rate sensors' XML; CameraSetup keeps the camera and its size. */
	@Test
	public void setupWritesHeartRateZonesAndCamera() {
		Activity settings = openSettings();
		Activity hr = open(settings, "screen_advanced_sensor", "screen_sethr");
		hr.findViewById(R.id.pickRestHR).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.resthr3).performClick(); // about 60 bpm
		hr.findViewById(R.id.pickMaxHR).performClick();
		Dialog age = ShadowDialog.getLatestDialog();
		((EditText) age.findViewById(R.id.age)).setText("40");
		age.findViewById(R.id.useAge).performClick(); // 208 - 0.7 * 40
		assertEquals("180", ((TextView) hr.findViewById(R.id.maxhr)).getText().toString());
		hr.findViewById(R.id.setHRbutton).performClick();
		assertTrue(hr.isFinishing());
		SenseViewSensorProperties zones = new SenseViewSensorProperties("HeartRate@BLEHeartRate", 0);
		assertTrue(zones.xmlExists());
		double[] tops = new double[zones.thresholds.length];
		for (int i = 0; i < tops.length; i++)
			tops[i] = zones.thresholds[i][1];
		assertArrayEquals(new double[] { 54, 60, 90, 126, 162, Double.POSITIVE_INFINITY }, tops, 1e-9);
		assertEquals(Color.GREEN, zones.getColor(75));
		assertEquals("Heart rate close to your maximum", zones.alerts[5]);

		CameraInfo back = new CameraInfo(), front = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		front.facing = CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		Activity camera = open(settings, "screen_advanced_sensor", "screen_setcamera");
		camera.findViewById(R.id.setCamera).performClick();
		ListView list = (ListView) camera.findViewById(R.id.list_res);
		list.getAdapter().getView(1, null, list).performClick();
		assertEquals("Front facing camera", ((TextView) camera.findViewById(R.id.camera_value)).getText().toString());
		camera.findViewById(R.id.setCamResolution).performClick();
		View size = list.getAdapter().getView(1, null, list);
		size.performClick();
		assertEquals(((TextView) size.findViewById(R.id.label)).getText().toString(),
				((TextView) camera.findViewById(R.id.cam_resolution_value)).getText().toString());
		((EditText) camera.findViewById(R.id.cam_interval)).setText("5");
		opened.pause();
		assertEquals(1, prefs().getInt("CamSelection", -1));
		assertEquals(1, prefs().getInt("CamResolution", -1));
		assertEquals(5, prefs().getInt("CameraSetupCamInterval", -1));
	}

	/** UserRegistration registers at the stand-in server's register.php and returns the session, kept as the server account. */
	@Test
	public void registrationReturnsTheSession() throws Exception {
		StandInServer server = new StandInServer(0);
		try {
			prefs().edit().putString("serveraddress", server.hostAndPort()).putBoolean("usessl", false).commit();
			Activity settings = openSettings();
			Activity registration = open(settings, "screen_server_storage", "screen_register_user");
			type(registration, R.id.username, "ana");
			type(registration, R.id.password, "s3cret");
			type(registration, R.id.password2, "s3cret");
			type(registration, R.id.name, "Ana");
			type(registration, R.id.surname, "Novak");
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			registration.findViewById(R.id.registerbutton).performClick();
			idle();
			assertTrue(registration.isFinishing());
			assertEquals("s3cret", server.users().get("ana"));
			returned(settings, registration);
			assertEquals("ana", prefs().getString("databaseuser", null));
			assertEquals("s3cret", prefs().getString("databasepass", null));
			assertEquals("1", prefs().getString("session", null));
		} finally {
			server.stop();
		}
	}

	/** ServiceUpdater asks the manager (CommandUpdateServices), whose Updater finds and downloads the newer app; the list offers to install it. */
	@Test
	public void serviceUpdaterListsTheDownloadedUpdate() throws Exception {
		StandInServer server = new StandInServer(0);
		try {
			server.setUpdate(app.getPackageName(), "2.0", "g2", "PK apk".getBytes("UTF-8"));
			prefs().edit().putString("updateserver", server.url()).commit();
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			startDashboard();
			shadowOf(dashboard.get()).clickMenuItem(R.id.menu_update);
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(ServiceUpdater.class.getName(), open.getComponent().getClassName());
			Activity updater = Robolectric.buildActivity(ServiceUpdater.class, open).setup().get();
			idle();
			ListView list = (ListView) updater.findViewById(R.id.lv_service_updater_list);
			assertEquals(1, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(SenseViewServiceManager.SENSEVIEW_TITLE, ((TextView) row.findViewById(R.id.item_lv_updater_title)).getText().toString());
			assertEquals("Your version: 1.0", ((TextView) row.findViewById(R.id.item_lv_updater_current_version)).getText().toString());
			row.findViewById(R.id.item_btn_update_service).performClick();
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("PK apk", new String(java.nio.file.Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
		} finally {
			server.stop();
		}
	}

	/** When the APK the update server names can't be fetched, the failure carries its exception, and the manager keeps running. */
	@Test
	public void failedApkDownloadLeavesTheManagerRunning() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String apk = "http://127.0.0.1:" + closed.getLocalPort() + "/apk/senseview.apk";
		closed.close();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] reply = ("have update\n" + apk + "\n2.0").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			prefs().edit().putString("updateserver", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			startDashboard();
			shadowOf(dashboard.get()).clickMenuItem(R.id.menu_update);
			Robolectric.buildActivity(ServiceUpdater.class, shadowOf(app).getNextStartedActivity()).setup();
			idle();
		} finally {
			server.stop(0);
		}
		Intent failed = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (sent.getAction().equals("si.torvenia.library.action.ACTION_UPDATE_FAILED"))
				failed = sent;
		assertNotNull(failed);
		assertTrue(failed.getSerializableExtra("si.torvenia.library.extra.EXTRA_EXCEPTION") instanceof java.io.IOException);
		assertEquals(Boolean.FALSE, managerState());
	}

	/** The widgets take their sensor in SensorChooser's widget mode, the start widget starts the collection, and the manager pushes values and charts to them. */
	@Test
	public void widgetsShowTheCollectedValues() {
		prefs().edit().putString("btn0", "AccelerometerX@Android").commit();
		startDashboard();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int dash = shadowOf(widgets).createWidget(DashButtonWidgetProvider.class, R.layout.dashbutton_appwidget_transparent);
		configure(dash, DashButtonWidgetConfig.class, "Android Accelerometer X");
		assertEquals("AccelerometerX@Android", prefs().getString("WidgetDashButton" + dash + "sID", null));
		View dashView = shadowOf(widgets).getViewFor(dash);
		assertEquals("AccelX", ((TextView) dashView.findViewById(R.id.tvWidgetName)).getText().toString());
		int large = shadowOf(widgets).createWidget(DashButtonLargeWidgetProvider.class, R.layout.dashbuttonlarge_appwidget_transparent);
		configure(large, DashButtonLargeWidgetConfig.class, "Android Accelerometer X");
		int chart = shadowOf(widgets).createWidget(ChartWidgetProvider.class, R.layout.chart_appwidget_transparent);
		configure(chart, ChartWidgetConfig.class, "Android Accelerometer X");
		int start = shadowOf(widgets).createWidget(StartButtonWidgetProvider.class, R.layout.startbutton_appwidget_transparent);

		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(widgets).getViewFor(start).findViewById(R.id.ivWidgetStart).performClick();
		idle();
		assertEquals(Boolean.TRUE, managerState());
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SenseViewServiceAndroid.class, started).create().startCommand(0, 1);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 0, 9.8f }).build());
		sleep(250);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -2.5f, 0, 9.8f }).build());
		idle();
		dashView = shadowOf(widgets).getViewFor(dash);
		assertEquals("-2.5", ((TextView) dashView.findViewById(R.id.tvWidgetValue)).getText().toString());
		assertEquals("-2.5", ((TextView) shadowOf(widgets).getViewFor(large).findViewById(R.id.tvWidgetValue)).getText().toString());
		ImageView chartImage = (ImageView) shadowOf(widgets).getViewFor(chart).findViewById(R.id.ivWidgetChart);
		assertEquals(400, ((BitmapDrawable) chartImage.getDrawable()).getBitmap().getWidth()); // the manager's chart

		// a tap on a value widget picks the widgets' theme
		dashView.findViewById(R.id.tvWidgetValue).performClick();
		Intent theme = shadowOf(app).getNextStartedActivity();
		assertEquals(ConfigWidgetTheme.class.getName(), theme.getComponent().getClassName());
		Robolectric.buildActivity(ConfigWidgetTheme.class, theme).setup().get().findViewById(R.id.themeLight).performClick();
		assertEquals("Light", prefs().getString("WidgetsTheme", null));
		assertEquals(R.layout.dashbutton_appwidget_light, shadowOf(widgets).getViewFor(dash).getSourceLayoutResId());
	}

	/**
	 * For a Zephyr HxM slot the manager starts the imperial-units virtual sensor; it keeps its
	 * source (the manager's HxM service) going, turns the metres the source broadcasts into yards,
	 * stores and rebroadcasts them, and the dashboard shows them.
	 */
	@Test
	public void virtualSensorConvertsItsSourcesValues() {
		prefs().edit().putString("btn0", "Z1HVIMDI").putString("mac_z1h", "00:11:22:33:44:55").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startDashboard();
		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_start);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SenseViewImperialUnitsZephyrHxM1.class.getName(), started.getComponent().getClassName());
		ServiceController<SenseViewImperialUnitsZephyrHxM1> virtual = Robolectric.buildService(SenseViewImperialUnitsZephyrHxM1.class, started)
				.create().startCommand(0, 1);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent source = startedService("SenseViewServiceZephyrHxM1");
		assertEquals("si.torvenia.senseview.servicezephyrhxmmulti/.SenseViewServiceZephyrHxM1", source.getComponent().flattenToShortString());
		assertTrue(source.getBooleanExtra("si.torvenia.senseview.DataZ1HHSDDI", true));

		long now = System.currentTimeMillis();
		for (int i = 0; i < 2; i++) // the source's distances, in metres
			app.sendBroadcast(new Intent("si.torvenia.senseview.DataZ1HHSDDI").putExtra("si.torvenia.senseview.DataZ1HHSDDI", new double[] { 100 + i })
					.putExtra("si.torvenia.senseview.TimeStampExtra", now + i * 1000L));
		// the virtual sensor converts what it got about once a second, on its own thread
		for (int wait = 0; wait < 100 && !texts(dashboard.get()).contains("110.5"); wait++) {
			sleep(100);
			idle();
		}
		assertTrue(texts(dashboard.get()).toString(), texts(dashboard.get()).contains("110.5")); // 101 m in yd
		SQLiteDatabase data = SQLiteDatabase.openDatabase(new File(dir, "Z1HVIMDI.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = data.rawQuery("SELECT vals FROM data ORDER BY timestamp", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(109.36, Double.parseDouble(c.getString(0)), 1e-9);
		c.close();
		data.close();

		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_stop);
		idle();
		assertTrue(shadowOf(virtual.get()).isStoppedBySelf());
		virtual.destroy();
	}

	/** Android restarts a killed virtual sensor without its start intent; it stops instead of crashing. */
	@Test
	public void restartedVirtualSensorStopsWithoutItsIntent() {
		ServiceController<SenseViewImperialUnitsZephyrHxM2> virtual = Robolectric.buildService(SenseViewImperialUnitsZephyrHxM2.class).create();
		virtual.get().onStartCommand(null, 0, 1);
		assertTrue(shadowOf(virtual.get()).isStoppedBySelf());
		virtual.destroy();
	}

	/**
	 * The phone's own sources reach the slots of their ids, each sampled at its interval: a GPS
	 * fix, a battery change, a Wi-Fi scan result for the chosen network, a missed call (its type, 3)
	 * and an SMS (one since the sample before).
	 */
	@Test
	public void phoneSourcesReachTheirSlots() {
		HostProviders.install();
		prefs().edit().putString("buttoncount", "5").putString("btn0", "GPSLatitude@Android").putString("btn1", "BatteryLevel@Android")
				.putString("btn2", "SignalStrengthWIFI@Android").putString("btn3", "PhoneCallsMissed@Android").putString("btn4", "SMSIncoming@Android")
				.putString("mac_andwif", "0A:1B:2C:3D:4E:5F").commit();
		HomeDevice.call("5551", CallLog.Calls.MISSED_TYPE, true); // before the start: not told
		startDashboard();
		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_start);
		idle();
		Robolectric.buildService(SenseViewServiceAndroid.class, startedService("SenseViewServiceAndroid")).create().startCommand(0, 1);

		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(HomeDevice.fix(46.3, 14.5));
		HomeDevice.battery(37, BatteryManager.BATTERY_STATUS_DISCHARGING);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(new WifiScanResultBuilder().setBssid("0a:1b:2c:3d:4e:5f").setRssi(-55).build(),
				new WifiScanResultBuilder().setBssid("00:00:00:00:00:01").setRssi(-40).build()));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		HomeDevice.call("5552", CallLog.Calls.MISSED_TYPE, true);
		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		ContentValues sms = new ContentValues();
		sms.put("address", "5553");
		sms.put("body", "hello");
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		String[] shown = { "46.3", "37", "-55", "3", "1" };
		for (int i = 0; i < shown.length; i++)
			assertEquals(shown[i], slot(i).get(1));
	}

	/** The dashboard's quick start shows the intro pages of the assets, one per Next, and closes after the last. */
	@Test
	public void quickStartShowsTheIntroPages() throws Exception {
		startDashboard();
		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_quickstart);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(IntroViewActivity.class.getName(), open.getComponent().getClassName());
		Activity intro = Robolectric.buildActivity(IntroViewActivity.class, open).setup().get();
		idle();
		String[] pages = open.getStringArrayExtra(IntroViewActivity.htmlPagesExtra);
		assertEquals(3, pages.length);
		WebView first = views(intro.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals("file:///android_asset/" + pages[0], shadowOf(first).getLastLoadedUrl());
		for (String page : pages) {
			InputStream html = app.getAssets().open(page);
			assertTrue(page, new String(IOUtils.toByteArray(html), "UTF-8").contains("<h1>"));
			html.close();
			assertFalse(intro.isFinishing());
			labelled(intro, app.getString(R.string.next)).performClick();
		}
		assertTrue(intro.isFinishing());
	}

	/** The dashboard's menu opens the communications monitor; it shows the messages broadcast to it, newest first, until it is closed. */
	@Test
	public void communicationsMonitorShowsBroadcastMessages() {
		startDashboard();
		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_monitor);
		Dialog monitor = ShadowDialog.getLatestDialog();
		assertTrue(monitor.isShowing());
		CommunicationsMonitorFunctions.broadcastMessage(app, "first");
		CommunicationsMonitorFunctions.broadcastMessageWithCurrentTimestamp(app, "second");
		idle();
		TextView view = views(monitor.getWindow().getDecorView(), CommunicationsMonitorView.class).get(0);
		assertTrue(view.getText().toString(), view.getText().toString().matches("\\[\\d\\d:\\d\\d:\\d\\d\\] second\nfirst"));
		monitor.dismiss();
		idle();
		CommunicationsMonitorFunctions.broadcastMessage(app, "third");
		idle();
		assertFalse(view.getText().toString().contains("third"));
	}

	/** CommFunctions.postFile uploads a file with the account's fields; only a reply "ok" counts as sent. */
	@Test
	public void postFileUploadsTheFileWithTheAccount() throws Exception {
		final List<String> bodies = new ArrayList<String>();
		final String[] reply = { "ok\n" };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(IOUtils.toByteArray(exchange.getRequestBody()), "UTF-8"));
			byte[] answer = reply[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			File file = new File(app.getFilesDir(), "Light@Android.sqlite");
			java.nio.file.Files.write(file.toPath(), "sensor data".getBytes("UTF-8"));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/android/upload.php";
			assertTrue(CommFunctions.postFile(url, file.getPath(), "Phone", "ana", "s3cret", "sensordata", false, "", app));
			String body = bodies.get(0);
			for (String part : new String[] { "name=\"un\"", "ana", "name=\"up\"", "s3cret", "name=\"db\"", "sensordata", "name=\"subdir\"", "Phone",
					"filename=\"" + file.getPath() + "\"", "sensor data" })
				assertTrue(part, body.contains(part));
			reply[0] = "failed";
			assertFalse(CommFunctions.postFile(url, file.getPath(), "Phone", "ana", "s3cret", "sensordata", false, "", app));
			// an account name beyond ASCII reaches the server as the UTF-8 that postFile declares for it
			reply[0] = "ok";
			assertTrue(CommFunctions.postFile(url, file.getPath(), "Phone", "\u017Diga", "s3cret", "sensordata", false, "", app));
			assertTrue(bodies.get(2), bodies.get(2).contains("Content-Length: 5\r\n\r\n\u017Diga\r\n"));
		} finally {
			server.stop(0);
		}
	}

	// --- the start, as Android does it ---

	private void startDashboard() {
		dashboard = Robolectric.buildActivity(SenseViewDashboard.class, HomeDevice.launcherIntent(SenseViewDashboard.class)).setup();
		HomeDevice.show("first screen", dashboard.get());
		Menu menu = new RoboMenu(app);
		dashboard.get().onCreateOptionsMenu(menu);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			items.add(String.valueOf(menu.getItem(i).getTitle()));
		System.out.println("its menu: " + items);
		Intent managerStart = shadowOf(app).getNextStartedService();
		assertEquals(SenseViewServiceManager.class.getName(), managerStart.getComponent().getClassName());
		manager = Robolectric.buildService(SenseViewServiceManager.class, managerStart).create().startCommand(0, 1).get();
	}

	/** The texts of the dashboard's button of slot i: unit, value, name. */
	private List<String> slot(int i) {
		ViewGroup root = (ViewGroup) ((ViewGroup) dashboard.get().findViewById(android.R.id.content)).getChildAt(0);
		List<String> texts = new ArrayList<String>();
		for (TextView text : views(((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(i), TextView.class))
			texts.add(text.getText().toString().trim());
		return texts;
	}

	/** The home screen places widget id and starts its configure activity, where the user picks sensor. */
	private void configure(int widget, Class<? extends Activity> config, String sensor) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		boolean declared = false;
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(configure, 0))
			declared |= info.activityInfo.name.equals(config.getName());
		assertTrue(config.getName(), declared);
		Activity chooser = Robolectric.buildActivity(config, configure.setClass(app, config)).setup().get();
		pick(chooser, sensor);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
	}

	/** The dashboard's menu opens the settings. */
	private Activity openSettings() {
		startDashboard();
		shadowOf(dashboard.get()).clickMenuItem(R.id.menu_settings);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SenseViewDashboard.Settings.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(SenseViewDashboard.Settings.class, open).setup().get();
	}

	/** Taps the row of preference key on the settings screen screenKey and starts the screen it opens. */
	private Activity open(Activity settings, String screenKey, String key) {
		PreferenceScreen screen = (PreferenceScreen) ((PreferenceActivity) settings).findPreference(screenKey);
		Preference row = ((PreferenceActivity) settings).findPreference(key);
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == row)
				screen.onItemClick(null, null, i, i);
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertNotNull(key, started);
		try {
			opened = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent)
					.setup();
			return opened.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The picked screen has finished; its result goes back to the settings. */
	private static void returned(Activity settings, Activity picked) {
		assertTrue(picked.isFinishing());
		shadowOf(settings).receiveResult(picked.getIntent(), shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** The next service started of class name (the manager also starts others, e.g. its alerts). */
	private Intent startedService(String name) {
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (started.getComponent().getClassName().endsWith("." + name))
				return started;
		throw new AssertionError("not started: " + name);
	}

	/** Asks the manager for its state (ManagerCommandGetState) and returns its answer. */
	private Boolean managerState() {
		final Boolean[] state = new Boolean[1];
		BroadcastReceiver answer = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				state[0] = intent.getBooleanExtra("si.torvenia.senseview.ManagerServiceStateStartServices", false);
			}
		};
		app.registerReceiver(answer, new IntentFilter("si.torvenia.senseview.ManagerServiceState"));
		command("si.torvenia.senseview.ManagerCommandGetState");
		app.unregisterReceiver(answer);
		return state[0];
	}

	private void command(String type) {
		app.sendBroadcast(new Intent("si.torvenia.senseview.ConnectServiceCommand").putExtra("si.torvenia.senseview.ConnectServiceCommandType", type));
		idle();
	}

	private static void pick(Activity activity, String row) {
		ListView list = (ListView) activity.findViewById(R.id.sensorChooseList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + row);
	}

	private static void tap(Object view) {
		((View) view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		((View) view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private static TextView labelled(Activity activity, String text) {
		for (TextView view : views(activity.getWindow().getDecorView(), TextView.class))
			if (view.getText().toString().trim().equals(text))
				return view;
		throw new AssertionError("no " + text + " in " + texts(activity));
	}

	private static <T> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
