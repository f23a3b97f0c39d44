package si.torvenia.senseview.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.artfulbits.aiCharts.Base.ChartPoint;
import com.artfulbits.aiCharts.Base.ChartPointCollection;
import com.artfulbits.aiCharts.ChartView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import si.torvenia.senseview.library.dashboard.SenseViewStyle;
import si.torvenia.senseview.library.dashboard.SenseViewSynchronizer;

/** The rules SenseView's jobs rest on: colour bands, chart points, the history window, heart-rate zones, sessions. */
@RunWith(RobolectricTestRunner.class)
public class SenseRulesTest {

	private static final int RED = 0xFFFF0000, YELLOW = 0xFFFFFF00, GREEN = 0xFF00FF00, GREY = SenseViewSensorProperties.default_missingdatacolor;

	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = new File(Environment.getExternalStorageDirectory(), "SenseView");

	/** A value on a band's upper bound belongs to that band; alerts report only a change of band. */
	@Test
	public void thresholdBandsColourAndAlert() {
		SenseViewSensorProperties hr = new SenseViewSensorProperties("HeartRate@ZephyrBioHarness", 0x12345678);
		assertEquals(RED, hr.getColor(60));
		assertEquals(YELLOW, hr.getColor(60.5));
		assertEquals(GREEN, hr.getColor(85));
		assertEquals(RED, hr.getColor(141));
		assertEquals(0x12345678, hr.getColor(Double.NaN));
		assertEquals(1, hr.chkForAlert(65)); // from 0 up into 60..70
		assertEquals(3, hr.chkForAlert(90));
		assertEquals(-1, hr.chkForAlert(100));
		assertEquals(0, hr.chkForAlert(50));
		assertEquals("heart rate critically low", hr.getAlertTxt(0));

		// a saved scheme replaces the defaults, open ends included; an existing file is kept unless overwritten
		dir.mkdirs(); // as the dashboard makes it
		new SenseViewSensorProperties("Light@Android", 0).changeSensorColoring(true, new double[][] { { Double.NEGATIVE_INFINITY, 10 }, { 10, Double.POSITIVE_INFINITY } },
				new int[][] { { RED, 0x3FFF0000 }, { GREEN, 0x3F00FF00 } }, new String[] { "dark", "light" });
		new SenseViewSensorProperties("Light@Android", 0).changeSensorColoring(false, YELLOW, 0);
		SenseViewSensorProperties light = new SenseViewSensorProperties("Light@Android", 0);
		assertEquals(RED, light.getColor(10));
		assertEquals(GREEN, light.getColor(1e9));
		assertEquals(Double.NEGATIVE_INFINITY, light.thresholds[0][0], 0);
		assertEquals("light", light.getAlertTxt(1));
	}

	/** Live points: threshold crossings are interpolated, a gap of more than two intervals repeats the last point in the missing-data colour. */
	@Test
	public void chartMarksCrossingsAndMissingData() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SenseViewSynchronizer synchronizer = new SenseViewSynchronizer(host, new String[] { "HeartRate@ZephyrBioHarness" }, false, true, new SenseViewStyle());
		synchronizer.enableAllReceivers();
		ChartPointCollection points = ((ChartView) synchronizer.getReceiver(0).getChart().getView()).getSeries().get(0).getPoints();
		String action = "si.torvenia.senseview.DataHeartRate@ZephyrBioHarness";
		// SenseViewSensor's form: values and their times
		send(new Intent(action).putExtra("si.torvenia.senseview.ValueExtra", new double[] { 65, 90, 50 })
				.putExtra("si.torvenia.senseview.TimeStampExtra", new long[] { 0, 1000, 5000 }));
		// the sensor services' form: values under the action's name, the first one's time, one interval (1 s) apart
		send(new Intent(action).putExtra(action, new double[] { 55, 58 }).putExtra("si.torvenia.senseview.TimeStampExtra", 6000L));
		double[][] expected = { { 0, 65, YELLOW }, { 200, 70, GREEN }, { 800, 85, YELLOW }, { 1000, 90, YELLOW }, { 1000, 90, GREY }, { 5000, 50, RED },
				{ 6000, 55, RED }, { 7000, 58, RED } };
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			ChartPoint point = points.get(i);
			assertArrayEquals("point " + i, expected[i], new double[] { point.getX(), point.getY(0), (Integer) ReflectionHelpers.callInstanceMethod(point, "getBackColor") }, 1e-9);
		}
		synchronizer.destroyAllReceivers();
	}

	/** History: the loaded window stays while the position moves inside it and is reloaded once it leaves; too long a window for fast data loads nothing. */
	@Test
	public void historyWindowReloadsOnlyOutsideIt() {
		dir.mkdirs();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SenseViewSynchronizer synchronizer = new SenseViewSynchronizer(host, new String[] { "Light@Android", "AccelerometerX@Android" }, true, true, new SenseViewStyle());
		synchronizer.getReceiver(0).setShowBorderAndChart(true);
		synchronizer.getReceiver(1).setShowBorderAndChart(true);
		ChartPointCollection points = ((ChartView) synchronizer.getReceiver(0).getChart().getView()).getSeries().get(0).getPoints();
		write("Light@Android", 100000, 1);
		synchronizer.setZoomLevel(10000);
		synchronizer.setHistoryMode(true);
		synchronizer.setTimePosition(100000); // window 80 s .. 110 s
		idle();
		assertEquals(1, points.size());
		write("Light@Android", 101000, 2);
		synchronizer.setTimePosition(109000); // still inside
		idle();
		assertEquals(1, points.size());
		synchronizer.setTimePosition(111000); // past its end
		idle();
		assertEquals(2, points.size());
		assertEquals(2, points.get(1).getY(0), 0);

		// accelerometer data (every 50 ms) is shown for at most a minute
		write("AccelerometerX@Android", 200000, 3);
		synchronizer.setZoomLevel(61000);
		synchronizer.setTimePosition(200000);
		idle();
		ChartView accelerometer = (ChartView) synchronizer.getReceiver(1).getChart().getView();
		assertEquals(0, accelerometer.getSeries().get(0).getPoints().size());
		assertEquals(app.getString(R.string.select_smaller_time_window), ReflectionHelpers.getField(accelerometer.getAreas().get(0).getDefaultXAxis(), "title"));
		synchronizer.setHistoryMode(false);
		synchronizer.destroyAllReceivers();
	}

	/** HRSetup takes a resting rate of 1..99 and a maximum of 101..249 only; anything else keeps the screen and writes nothing. */
	@Test
	public void heartRateZonesNeedPlausibleRates() {
		dir.mkdirs();
		HRSetup setup = Robolectric.buildActivity(HRSetup.class).setup().get();
		String[][] rejected = { { "", "180" }, { "0", "180" }, { "100", "180" }, { "60", "100" }, { "60", "250" } };
		for (String[] rates : rejected) {
			enter(setup, rates[0], rates[1]);
			assertEquals(app.getString(R.string.invalid_hr_settings), ShadowToast.getTextOfLatestToast());
			assertFalse(setup.isFinishing());
			assertFalse(new SenseViewSensorProperties("HeartRate@ZephyrHxM", 0).xmlExists());
		}
		enter(setup, "99", "101");
		assertTrue(setup.isFinishing());
		SenseViewSensorProperties zones = new SenseViewSensorProperties("HeartRate@ZephyrHxM", 0);
		assertEquals(89.1, zones.thresholds[0][1], 1e-9);
		assertEquals(90.9, zones.thresholds[5][0], 1e-9);
	}

	/** One session per start: a second start adds none, a stop closes the open one only. */
	@Test
	public void sessionsFollowStartAndStop() {
		new File(dir, "System").mkdirs(); // as the dashboard makes it
		SenseViewServiceManager manager = Robolectric.buildService(SenseViewServiceManager.class).create().startCommand(0, 1).get();
		for (String command : new String[] { "Start", "Start", "Stop", "Start", "Stop" })
			manager.sendBroadcast(new Intent("si.torvenia.senseview.ConnectServiceCommand").putExtra("si.torvenia.senseview.ConnectServiceCommandType",
					"si.torvenia.senseview.ManagerCommand" + command + "Services"));
		idle();
		SQLiteDatabase sessions = SQLiteDatabase.openDatabase(new File(dir, "System/LocalSessions.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, android.database.DatabaseUtils.queryNumEntries(sessions, "local_sessions"));
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sessions, "local_sessions", "session_end = 0"));
		sessions.close();
	}

	/** A phone without Bluetooth records its sessions too. */
	@Test
	public void sessionsFollowStartAndStopWithoutBluetooth() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		new File(dir, "System").mkdirs(); // as the dashboard makes it
		SenseViewServiceManager manager = Robolectric.buildService(SenseViewServiceManager.class).create().startCommand(0, 1).get();
		for (String command : new String[] { "Start", "Stop" })
			manager.sendBroadcast(new Intent("si.torvenia.senseview.ConnectServiceCommand").putExtra("si.torvenia.senseview.ConnectServiceCommandType",
					"si.torvenia.senseview.ManagerCommand" + command + "Services"));
		idle();
		SQLiteDatabase sessions = SQLiteDatabase.openDatabase(new File(dir, "System/LocalSessions.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(sessions, "local_sessions"));
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sessions, "local_sessions", "session_end = 0"));
		sessions.close();
	}

	/** The widget chooser offers the sensors on the dashboard's buttons, in the sensor table's order; the slot chooser the shown categories. */
	@Test
	public void choosersListTheirSensors() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("buttoncount", "3").putString("btn0", "Light@Android")
				.putString("btn2", "AccelerometerY@Android").commit();
		Activity widget = Robolectric.buildActivity(si.torvenia.senseview.library.widgets.DashButtonWidgetConfig.class,
				new Intent().putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
		assertArrayEquals(new String[] { "Android Accelerometer Y", "Android Light" }, rows(widget));

		Activity slot = Robolectric.buildActivity(SensorChooser.class, new Intent().putExtra("si.torvenia.senseview.SensorChooserPositionExtra", 1)
				.putExtra("si.torvenia.senseview.SensorChooserIDExtra", "XXXDEF")).setup().get();
		String[] shown = rows(slot);
		assertEquals("/", shown[0]);
		for (String row : shown)
			assertFalse(row, row.startsWith("Zephyr")); // categories off by default are hidden
		assertTrue(java.util.Arrays.asList(shown).contains("Android Light"));
	}

	private static String[] rows(Activity chooser) {
		ListView list = (ListView) chooser.findViewById(R.id.sensorChooseList);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (String) list.getAdapter().getItem(i);
		return rows;
	}

	private static void enter(HRSetup setup, String rest, String max) {
		((TextView) setup.findViewById(R.id.resthr)).setText(rest);
		((TextView) setup.findViewById(R.id.maxhr)).setText(max);
		setup.findViewById(R.id.setHRbutton).performClick();
	}

	/** One stored value, as the sensor services store them. */
	private void write(String sensor, long time, double value) {
		SenseViewSensor stored = new SenseViewSensor();
		stored.Setup(sensor, dir, true, SenseViewSensor.dataTypeSingle, 0);
		stored.enable();
		stored.writeData(time, value);
		stored.close();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
