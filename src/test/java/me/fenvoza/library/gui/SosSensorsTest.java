package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.artfulbits.aiCharts.ChartView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.library.SensorsStatusScreen;
import me.fenvoza.simplephone.library.Settings;
import me.fenvoza.simplephone.library.SettingsSubscreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import si.torvenia.library.mobilisuperlibrary.R;
import si.torvenia.senseview.library.SenseViewSensorProperties;

/** Sensors: MAC per sensor (BLE scan), sensor status from data broadcasts, history charts. */
@RunWith(RobolectricTestRunner.class)
public class SosSensorsTest {

	private final Application app = HomeDevice.app();

	@Before
	public void setUp() {
		HomeDevice.prepare();
	}

	/** Settings → Sensors → Peers address: the BLE scan fills the field, done stores it per sensor. */
	@Test
	public void peersAddressComesFromTheBleScanAndIsStored() {
		MACInputActivity mac = HomeDevice.open(MACInputActivity.class, sensorSettings(), "Peers sensor address");
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).getSingleLeScanCallback().onLeScan(bt.getRemoteDevice("AA:BB:CC:DD:EE:01"), -60, new byte[0]);
		ShadowLooper.idleMainLooper();
		EditText field = (EditText) mac.findViewById(R.id.et_enter_mac);
		assertEquals("AA:BB:CC:DD:EE:01", field.getText().toString());
		assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty()); // the first device ends the scan
		mac.findViewById(R.id.btn_sms_keyboard_2_3).performClick();
		assertEquals("AA:BB:CC:DD:EE:01", HomeDevice.prefs()
				.getString("me.fenvoza.simplephone.library.sensors.peers_mac", null));
		Intent restart = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("si.torvenia.senseview.CommandStopServices",
				restart.getStringExtra("si.torvenia.senseview.ConnectServiceCommandType"));
		// AdvancedSettings opens the same screen without a mode: it edits the peers address.
		Activity plain = Robolectric.buildActivity(MACInputActivity.class).setup().get();
		assertEquals("AA:BB:CC:DD:EE:01", ((EditText) plain.findViewById(R.id.et_enter_mac)).getText().toString());
	}

	/** A sensor's data broadcast marks it online; 20 s without data marks it offline again. */
	@Test
	public void sensorStatusFollowsTheDataBroadcasts() {
		Activity status = HomeDevice.open(SensorsStatusScreen.class, sensorSettings(), "Sensor status");
		ImageButton bh3 = (ImageButton) status.findViewById(R.id.layout_four_button_settings_0_ib);
		assertEquals(R.drawable.check_no, shadowOf(bh3.getDrawable()).getCreatedFromResId());
		app.sendBroadcast(new Intent("si.torvenia.senseview.DataZEPGPAHR")
				.putExtra("si.torvenia.senseview.ValueExtra", new double[] { 72 }));
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertEquals(R.drawable.check_yes, shadowOf(bh3.getDrawable()).getCreatedFromResId());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(R.drawable.check_no, shadowOf(bh3.getDrawable()).getCreatedFromResId());
	}

	/** The peers and BioHarness charts draw the stored history of the current window. */
	@Test
	public void graphsDrawTheSensorHistory() {
		long now = System.currentTimeMillis();
		history("BCNAPRDS", 86400000, now - 2 * 86400000L, now - 86400000L, now - 30 * 86400000L);
		history("BCNAPRWS", 604800000, now - 7 * 86400000L);
		Activity peers = Robolectric.buildActivity(SenseViewGraphPeers.class).setup().get();
		assertEquals(2, points(peers)); // the 30-day-old value lies outside the 7-day window
		HomeDevice.click(peers, "Week");
		assertEquals(1, points(peers));
		assertEquals("BCNAPRWS", HomeDevice.prefs()
				.getString(app.getString(R.string.preference_key_current_activepers_graph), null));
		// The BioHarness button on the home screen starts its sensor's action: the BH3 graph.
		history("ZEPGPAHR", 60000, now - 3600000L);
		Intent bh3Button = new Intent("si.torvenia.senseview.servicezephyr.START");
		assertEquals(SenseViewGraphBH3.class.getName(),
				app.getPackageManager().resolveActivity(bh3Button, 0).activityInfo.name);
		assertEquals(1, points(Robolectric.buildActivity(SenseViewGraphBH3.class, bh3Button).setup().get()));
	}

	/** Settings, second page, Sensors: the sensor subscreen. */
	private Activity sensorSettings() {
		Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
		HomeDevice.click(settings, "Next");
		return HomeDevice.open(SettingsSubscreen.class, settings, "Sensors");
	}

	/** A sensor service's history file and properties, as the sensor app writes them. */
	private static void history(String sensor, int interval, long... times) {
		new File(Environment.getExternalStorageDirectory(), "SenseView").mkdirs();
		SenseViewSensorProperties props = new SenseViewSensorProperties(sensor, 0);
		props.interval = interval;
		props.saveProperties();
		File dir = new File(Environment.getExternalStorageDirectory(), "BrineTra");
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, sensor + ".sqlite"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS data (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
				+ " timestamp INTEGER, count INTEGER, vals TEXT, times TEXT)");
		for (long t : times) {
			db.execSQL("INSERT INTO data (type, timestamp, count, vals, times) VALUES ('S', ?, 1, '1234', '')",
					new Object[] { t });
		}
		db.close();
	}

	private static int points(Activity graph) {
		ShadowLooper.idleMainLooper();
		ViewGroup holder = (ViewGroup) graph.findViewById(R.id.content_holder);
		assertEquals(1, holder.getChildCount());
		return ((ChartView) holder.getChildAt(0)).getSeries().get(0).getPoints().size();
	}
}
