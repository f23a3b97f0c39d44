package me.fenvoza.simplephone.customcallscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.customcallscreen.activity.AcceptCallActivity;
import me.fenvoza.simplephone.customcallscreen.service.CustomCallScreenService;
import me.fenvoza.simplephone.customcallscreen.view.CallScreenView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import si.torvenia.library.mobilisuperlibrary.R;

/** P22: PHONE_STATE → PhoneStateReceiver → CustomPhoneStateListener → CustomCallScreenService. */
@RunWith(RobolectricTestRunner.class)
public class HomeCallScreenTest {

	private static final String ANA = "+38640111222", ZED = "+38640999000";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = HomeDevice.prepare();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HomeDevice.contact("ANA", ANA, true, true, "");
		HomeDevice.prefs().edit()
				.putBoolean(app.getString(R.string.preference_key_settings_call_screen), true).commit();
		// each test is a fresh process: no listener registered yet
		listenerField().set(null, null);
	}

	private static Field listenerField() throws NoSuchFieldException {
		Field f = PhoneStateReceiver.class.getDeclaredField("phoneStateListener");
		f.setAccessible(true);
		return f;
	}

	private CallScreenView shown() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return (CallScreenView) views.get(views.size() - 1);
	}

	private ServiceController<CustomCallScreenService> start(Intent command) {
		assertEquals(CustomCallScreenService.class.getName(), command.getComponent().getClassName());
		ServiceController<CustomCallScreenService> service = Robolectric.buildService(CustomCallScreenService.class, command)
				.create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		return service;
	}

	@Test
	public void ringingShowsTheCallerAnswersAndEnds() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, ANA);
		new PhoneStateReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, ANA));
		start(shadowOf(app).getNextStartedService());
		CallScreenView screen = shown();
		assertEquals("ANA", ((TextView) screen.findViewById(R.id.tv_caller_calling)).getText().toString());
		View answer = screen.findViewById(R.id.btn_caller_answer);
		assertEquals(View.VISIBLE, answer.getVisibility());
		answer.performClick();
		assertEquals(AcceptCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the system reports the call answered, then ended (numbers are "" outside ringing)
		PhoneStateListener listener = (PhoneStateListener) listenerField().get(null);
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, answer.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_caller_dismiss).getVisibility());
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals(CustomCallScreenService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void carersOnlyDismissesOtherCallers() {
		HomeDevice.prefs().edit()
				.putBoolean(app.getString(R.string.preference_key_settings_only_carers_calls), true).commit();
		Intent ring = new Intent(app, CustomCallScreenService.class)
				.putExtra(CustomCallScreenService.SHOW_ANSWER_BUTTON_EXTRA, true)
				.putExtra(CustomCallScreenService.SHOW_DISMISS_BUTTON_EXTRA, true);
		start(new Intent(ring).putExtra(CustomCallScreenService.PHONE_NUMBER_EXTRA, ZED));
		assertEquals("", ((TextView) shown().findViewById(R.id.tv_caller_calling)).getText().toString());

		start(new Intent(ring).putExtra(CustomCallScreenService.PHONE_NUMBER_EXTRA, ANA));
		assertEquals("ANA", ((TextView) shown().findViewById(R.id.tv_caller_calling)).getText().toString());
	}
}
