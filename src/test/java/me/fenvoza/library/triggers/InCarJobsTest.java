package me.fenvoza.library.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.library.InCarWidgetProvider;
import me.fenvoza.simplephone.library.Launcher2;
import me.fenvoza.simplephone.library.Settings;
import me.fenvoza.simplephone.library.SettingsSubscreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import si.torvenia.library.mobilisuperlibrary.R;

/** In-car mode: choosing a trigger, the Bluetooth, magnet and NFC triggers, widget and exit. */
@RunWith(RobolectricTestRunner.class)
public class InCarJobsTest {

	private static final String PKG = "me.fenvoza.simplephone";
	private final Application app = HomeDevice.app();
	private final SharedPreferences prefs = HomeDevice.prefs();
	private ActivityController<SelectInCarTrigger> select;
	private ServiceController<InCarTriggerService> service;

	@Before
	public void setUp() {
		HomeDevice.prepare();
		prefs.edit().putInt("toggle_application_mode", 1).commit();
	}

	/** Bluetooth: pick the paired car kit, then its connection enters car mode and losing it leaves. */
	@Test
	public void bluetoothCarKitEntersAndLeavesCarMode() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(car).setName("Car kit");
		shadowOf(bt).setBondedDevices(Collections.singleton(car));
		choose(R.string.prefs_choose_incar_trigger_bluetooth, 1);
		HomeDevice.click(select.get(), "BT");
		IntentForResult pick = shadowOf(select.get()).getNextStartedActivityForResult();
		assertEquals(1077952576, pick.requestCode);
		BluetoothTrigger picker = Robolectric.buildActivity(BluetoothTrigger.class, pick.intent).setup().get();
		ListView paired = (ListView) picker.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(select.get()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		shadowOf(app).clearNextStartedActivities();
		assertEquals("Car kit", prefs.getString("incar_mode_bluetooth_chooser_name", null));
		assertEquals("00:11:22:33:44:55", prefs.getString("incar_mode_bluetooth_chooser", null));
		select.pause(); // the user leaves the app
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		assertEntered(1);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		assertLeft();
	}

	/** Magnet: the slider sets the threshold (shown + 100) and the live reading; above it, car mode. */
	@Test
	public void magnetAboveThresholdEntersCarMode() {
		choose(R.string.prefs_choose_incar_trigger_magnet, 3);
		HomeDevice.click(select.get(), app.getString(R.string.prefs_choose_incar_trigger_magnet).toUpperCase());
		ActivityController<SetMagnetTreshold> screen = Robolectric.buildActivity(SetMagnetTreshold.class,
				shadowOf(app).getNextStartedActivity()).setup();
		((SeekBar) screen.get().findViewById(R.id.mseek)).setProgress(150);
		assertEquals(150, prefs.getInt("incar_mode_configure_triggers_magnetic", -1));
		assertTrue(HomeDevice.shows(screen.get(), "250µT"));
		field(300);
		assertTrue(HomeDevice.shows(screen.get(), "Current reading: 300.0 µT"));
		assertNull(shadowOf(app).getNextStartedActivity()); // the user is in the app
		HomeDevice.click(screen.get(), "OK");
		screen.pause();
		select.pause();
		field(240); // below 150 + 100: still out of the car
		field(1500); // out of range
		assertNull(shadowOf(app).getNextStartedActivity());
		field(300);
		assertEntered(3);
		field(40);
		assertLeft();
	}

	/** Magnet: back on the threshold screen after leaving it briefly, the live reading still updates. */
	@Test
	public void magnetReadingUpdatesAfterReturningToTheScreen() {
		choose(R.string.prefs_choose_incar_trigger_magnet, 3);
		HomeDevice.click(select.get(), app.getString(R.string.prefs_choose_incar_trigger_magnet).toUpperCase());
		ActivityController<SetMagnetTreshold> screen = Robolectric.buildActivity(SetMagnetTreshold.class,
				shadowOf(app).getNextStartedActivity()).setup();
		screen.pause().stop().restart().start().resume();
		field(300);
		assertTrue(HomeDevice.shows(screen.get(), "Current reading: 300.0 µT"));
	}

	/** The magnet threshold before the slider is ever moved is the screen's 0 (+100), not 1000. */
	@Test
	public void magnetThresholdDefaultsToTheScreens() {
		choose(R.string.prefs_choose_incar_trigger_magnet, 3);
		select.pause();
		field(150);
		assertEntered(3);
	}

	/** NFC: the tag opens NfcSilentDetector, which asks the service and enters car mode or finishes. */
	@Test
	public void nfcTagEntersCarModeWhenTheNfcTriggerIsOn() {
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		assertEquals(NfcSilentDetector.class.getName(), app.getPackageManager().resolveActivity(tag, 0).activityInfo.name);
		Activity early = Robolectric.buildActivity(NfcSilentDetector.class, tag).setup().get();
		assertTrue(early.isFinishing()); // no trigger service running
		choose(R.string.prefs_choose_incar_trigger_nfc, 2);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, InCarTriggerService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		select.pause().resume(); // back on the settings screen: the service hears "in app"
		Activity inApp = Robolectric.buildActivity(NfcSilentDetector.class, tag).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(inApp.isFinishing()); // the settings screen is in front
		assertNull(shadowOf(app).getNextStartedActivity());
		select.pause();
		Activity detector = Robolectric.buildActivity(NfcSilentDetector.class, tag).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(detector.isFinishing());
		assertEntered(2);
	}

	/** The widget button opens the in-car home; ExitScreen counts down, leaves and stops the service. */
	@Test
	public void widgetOpensCarHomeAndExitScreenLeaves() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(InCarWidgetProvider.class, R.layout.widget_in_car_mode);
		shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_btn_enter_car_mode).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(PKG + ".incar.START", home.getAction());
		assertEquals(Launcher2.class.getName(), app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
		assertEquals(0, home.getIntExtra(InCarWidgetProvider.EXTRA_FROM_EXT_SOURCE, -1));
		choose(R.string.prefs_choose_incar_trigger_magnet, 3);
		prefs.edit().putBoolean("incar_is_incar_mode", true).commit();
		Activity exit = Robolectric.buildActivity(ExitScreen.class, new Intent(app, ExitScreen.class)
				.putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_APP_EXIT)).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(HomeDevice.shows(exit, "Closing the app in 1 seconds"));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(16777217, shadowOf(exit).getResultCode());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(prefs.getBoolean("incar_is_incar_mode", true));
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sm).getListeners().isEmpty()); // the magnetic listener is gone
	}

	/** Other settings (in-car application mode) → Trigger → a trigger row: stored, service started. */
	private void choose(int trigger, int value) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
		Activity other = HomeDevice.open(SettingsSubscreen.class, settings, app.getString(R.string.other));
		HomeDevice.click(other, app.getString(R.string.trigger));
		select = Robolectric.buildActivity(SelectInCarTrigger.class, shadowOf(app).getNextStartedActivity()).setup();
		HomeDevice.click(select.get(), app.getString(trigger));
		assertEquals(String.valueOf(value), prefs.getString("incar_mode_choose_trigger", null));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(value, start.getIntExtra(PKG + ".EXTRA_CURRENTLY_SELECTED_TRIGGER", 0));
		service = Robolectric.buildService(InCarTriggerService.class, start).create().startCommand(0, 1);
	}

	/** A magnetic field reading of the given strength (µT) reaches the service. */
	private void field(float microTesla) {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { 0, 0, microTesla })
				.setTimestamp(1).build());
		ShadowLooper.idleMainLooper();
	}

	private void assertEntered(int source) {
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(PKG + ".START", start.getAction());
		assertEquals(source, start.getIntExtra(InCarWidgetProvider.EXTRA_FROM_EXT_SOURCE, -1));
		assertEquals(1, prefs.getInt("toggle_application_mode", 0));
		assertTrue(prefs.getBoolean("incar_is_incar_mode", false));
	}

	/** Leaving waits 5 s, then clears car mode and goes home. */
	private void assertLeft() {
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(prefs.getBoolean("incar_is_incar_mode", true));
	}
}
