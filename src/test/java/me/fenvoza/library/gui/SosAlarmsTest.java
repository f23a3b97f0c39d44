package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.library.Menu;
import me.fenvoza.simplephone.library.SendPanicSMSService;
import me.fenvoza.simplephone.library.ToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import si.torvenia.library.mobilisuperlibrary.R;

/** Inactivity alarm: Menu → Tools → settings screens → InactivityDetectionService → ReplyService → panic SMS. */
@RunWith(RobolectricTestRunner.class)
public class SosAlarmsTest {

	private final Application app = HomeDevice.app();
	private Sensor accelerometer;
	private DetectInactivity settings;

	@Before
	public void setUp() {
		HomeDevice.prepare();
		HomeDevice.contact("Ana", "5551", true, true, "");
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// the way in: Menu → Tools → Inactivity Alarm
		Menu menu = HomeDevice.start(Menu.class);
		ToolsActivity tools = HomeDevice.open(ToolsActivity.class, menu, getString(R.string.tools));
		settings = HomeDevice.open(DetectInactivity.class, tools, getString(R.string.inactivity_onoff));
	}

	/** Alarm on, 1-unit window, quiet hours elsewhere: a still phone texts the panic message. */
	@Test
	public void stillPhoneOutsideQuietHoursTextsTheFirstCarer() {
		HomeDevice.click(settings, getString(R.string.inactivity_onoff));
		assertTrue(HomeDevice.prefs().getBoolean("inactivity_detection_onoff", false));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(InactivityDetectionService.class.getName(), start.getComponent().getClassName());
		setInterval("1");
		setQuietHours(2, 3);
		ServiceController<InactivityDetectionService> watch = Robolectric.buildService(InactivityDetectionService.class, start)
				.create().startCommand(0, 1);
		samples(300, false);
		Intent reply = shadowOf(app).getNextStartedService();
		assertEquals(app.getPackageName() + ".ReplyService", reply.getAction());
		assertEquals(app.getPackageName(), reply.getPackage()); // services are started explicitly
		assertEquals(SendPanicSMSService.class.getName(),
				app.getPackageManager().resolveService(reply, 0).serviceInfo.name);
		Robolectric.buildService(SendPanicSMSService.class, reply).create().startCommand(0, 1);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551", sms.getDestinationAddress());
		assertEquals("I need help! Please call me.", sms.getText());
		watch.destroy();
		HomeDevice.click(settings, getString(R.string.inactivity_onoff));
		assertEquals(InactivityDetectionService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** Nothing is sampled inside the quiet hours; movement in a window raises no alarm; one per window. */
	@Test
	public void quietHoursAndMovementRaiseNoAlarm() {
		setInterval("1");
		setQuietHours(-1, 1);
		ServiceController<InactivityDetectionService> watch = Robolectric.buildService(InactivityDetectionService.class)
				.create().startCommand(0, 1);
		samples(300, false);
		assertNull(shadowOf(app).getNextStartedService());
		watch.destroy();
		setQuietHours(2, 3);
		watch = Robolectric.buildService(InactivityDetectionService.class).create().startCommand(0, 1);
		samples(300, true);
		assertNull(shadowOf(app).getNextStartedService());
		samples(300, false);
		assertEquals(app.getPackageName() + ".ReplyService", shadowOf(app).getNextStartedService().getAction());
		assertNull(shadowOf(app).getNextStartedService());
		watch.destroy();
	}

	/** An interval that is no whole number, such as 1.5, is not saved and the screen stays open. */
	@Test
	public void intervalThatIsNoWholeNumberIsNotSaved() {
		Activity screen = HomeDevice.open(DetectInactivityInterval2.class, settings, getString(R.string.inactivity_interval));
		((EditText) screen.findViewById(R.id.et_enter_mac)).setText("1.5");
		screen.findViewById(R.id.btn_sms_keyboard_2_3).performClick();
		assertFalse(screen.isFinishing());
		assertFalse(HomeDevice.prefs().contains("me.fenvoza.simplephone.interval"));
	}

	/** Types the interval on the interval screen, reached from the settings row. */
	private void setInterval(String value) {
		Activity screen = HomeDevice.open(DetectInactivityInterval2.class, settings, getString(R.string.inactivity_interval));
		((EditText) screen.findViewById(R.id.et_enter_mac)).setText(value);
		screen.findViewById(R.id.btn_sms_keyboard_2_3).performClick();
		assertTrue(screen.isFinishing());
	}

	/** Sets the quiet hours to run from now + fromHours to now + toHours and saves them. */
	private void setQuietHours(int fromHours, int toHours) {
		Activity screen = HomeDevice.open(EnterIntervalOfNotDetectingInactivity2.class, settings, getString(R.string.inactivity_not_detect));
		Calendar now = Calendar.getInstance();
		((TimePicker) screen.findViewById(R.id.timePickerFrom)).setCurrentHour((now.get(Calendar.HOUR_OF_DAY) + 24 + fromHours) % 24);
		((TimePicker) screen.findViewById(R.id.timePickerTo)).setCurrentHour((now.get(Calendar.HOUR_OF_DAY) + 24 + toHours) % 24);
		HomeDevice.click(screen, getString(R.string.save));
		assertTrue(screen.isFinishing());
	}

	/** Accelerometer samples: still (gravity only) or moving (alternating with a shake). */
	private void samples(int count, boolean moving) {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < count; i++) {
			float z = moving && i % 2 == 0 ? 14f : 9.81f;
			shadowOf(sm).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, z })
							.setTimestamp(i).build());
		}
	}

	private String getString(int res) {
		return app.getString(res);
	}
}
