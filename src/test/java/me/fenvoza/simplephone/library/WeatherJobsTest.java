package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selralio.android.sensemp.weather.Weather;
import com.selralio.android.sensemp.weather.WeatherDetails;

import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import si.torvenia.library.mobilisuperlibrary.R;

/** The home screen's weather button, fed by the stand-in weather server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {

	private static final String C = "12; c ;1#14;s;0#9;p;2#7;c;3\n", F = "54;c;1#57;s;0#48;p;2#45;c;3\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = HomeDevice.prefs();
	private StandInServer server;
	private Launcher2 launcher;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(0);
		server.setForecast("Celsius", C);
		server.setForecast("Fahrenheit", F);
		prefs.edit().putString("weatherserver", server.url()).putBoolean("temperature_on_off", true).commit();
		HomeDevice.prepare();
		launcher = HomeDevice.home().get();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void locationFetchesCachesAndShowsWeatherThenDetails() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(46.05);
		here.setLongitude(14.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[/sspweather.php?s=46.05;14.5&tu=Celsius, /sspweather.php?s=46.05;14.5&tu=Fahrenheit]",
				server.requests().toString());
		assertEquals(C + ":" + F, prefs.getString("SSPWeatherLastData", ""));
		LinearLayout bar = launcher.findViewById(R.id.layout_launcher_ll_weather);
		View button = bar.getChildAt(0);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("12 °C", ((TextView) button.findViewById(R.id.weather_txt)).getText().toString());
		ImageView icon = button.findViewById(R.id.weather_pic);
		assertEquals("c;1", icon.getContentDescription());
		assertEquals(R.drawable.c1, shadowOf(icon.getDrawable()).getCreatedFromResId());

		button.performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(WeatherDetails.class.getName(), details.getComponent().getClassName());
		WeatherDetails screen = Robolectric.buildActivity(WeatherDetails.class, details).setup().get();
		View evening = screen.findViewById(R.id.weather_time2);
		assertEquals("Evening", ((TextView) evening.findViewById(R.id.weather_title)).getText().toString());
		assertEquals("9 °C", ((TextView) evening.findViewById(R.id.weather_txt)).getText().toString());
		assertEquals("12°C", ((TextView) screen.findViewById(R.id.curr_weather).findViewById(R.id.weather_txt)).getText().toString());
	}

	@Test
	public void withinSixHoursTheCacheIsShownInFahrenheitWithoutAsking() {
		prefs.edit().putLong("SSPWeatherLastCheck", System.currentTimeMillis() - 5 * 3600 * 1000)
				.putString("SSPWeatherLastData", C + ":" + F).putBoolean("temperature_on_off", false).commit();
		LinearLayout bar = new LinearLayout(launcher);
		Weather weather = new Weather(bar, launcher);
		weather.setLocation(46.05, 14.5);
		weather.retrieveCurrentWeather();

		assertEquals("54 °F", weather.getTextBtn());
		assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
		assertEquals(0, server.requests().size());
	}

	@Test
	public void aReplyThatDoesNotParseIsNeitherCachedNorShown() {
		prefs.edit().putLong("SSPWeatherLastCheck", System.currentTimeMillis() - 7 * 3600 * 1000).commit();
		for (String bad : new String[] { "12;c;x", "1;c;0#2;c;0#3;c;0#4;c;0#5;c;0", null }) {
			server.setForecast("Celsius", bad);
			LinearLayout bar = new LinearLayout(launcher);
			Weather weather = new Weather(bar, launcher);
			weather.setLocation(46.05, 14.5);
			weather.retrieveCurrentWeather();
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals("", prefs.getString("SSPWeatherLastData", ""));
			// the check time is not renewed, so the next call asks again
			assertTrue(prefs.getLong("SSPWeatherLastCheck", 0) < System.currentTimeMillis() - 6 * 3600 * 1000);
			assertNotEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
		}
	}
}
