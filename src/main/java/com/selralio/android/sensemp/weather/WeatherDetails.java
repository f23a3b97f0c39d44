package com.selralio.android.sensemp.weather;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Shows four forecast slots and the current weather from the static arrays in Weather, which must
 * be parsed before this starts.
 */
public class WeatherDetails extends Activity {

	@
	Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forecast_d);
		
		showForecast();
	}
	
	private int config;
	private Display display;

	/**
	 * Orientation and display are read once, when the forecast is built.
	 */
	private void getScreenData() {
		config = getResources().getConfiguration().orientation;
		display = getWindowManager().getDefaultDisplay();
	}
	
	private void showForecast() {

		getScreenData();
		
		// Expects view ids and strings named weather_time0 to weather_time3. The count of 4
		// matches the array size in Weather.parseWeatherData.
		for (int i = 0; i < 4; i++) {
			try {
				LinearLayout tmpForecast = (LinearLayout) findViewById(getResources().getIdentifier("weather_time" + (i), "id", getPackageName()));

				// Set title text (Time of day)
				((TextView) tmpForecast.findViewById(R.id.weather_title)).setText(getResources().getIdentifier("weather_time" + (i), "string", getPackageName()));
				((TextView) tmpForecast.findViewById(R.id.weather_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

				// Set temperature in Celsius
				if (Weather.temperatureunit.equals("Celsius")) {
					((TextView) tmpForecast.findViewById(R.id.weather_txt)).setText(String.valueOf(Weather.temperature[i]) + " °C");
				}
				// Set temperature in Fahrenheit
				else {
					((TextView) tmpForecast.findViewById(R.id.weather_txt)).setText(String.valueOf(Weather.temperature[i]) + " °F");
				}
				
				((TextView) tmpForecast.findViewById(R.id.weather_txt)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				
				// Set specific weather icon
				((ImageView) tmpForecast.findViewById(R.id.weather_pic)).setImageResource(getResources().getIdentifier(Weather.cloudcover[i] + Weather.precipitation[i], "drawable", getPackageName()));
				((ImageView) tmpForecast.findViewById(R.id.weather_pic)).setContentDescription(Weather.cloudcover[i] + ";" + Weather.precipitation[i]);
			} catch (Exception e) {
				// Any missing view or unparsed array closes the screen before anything else is set
				// up.
				finish();
				return;
			}
		}

		// The current panel uses slot 0, the same data as the weather button.
		LinearLayout tmpForecast = (LinearLayout) findViewById(getResources().getIdentifier("curr_weather", "id", getPackageName()));

		// Set temperature in Celsius
		if (Weather.temperatureunit.equals("Celsius")) {
			((TextView) tmpForecast.findViewById(R.id.weather_txt)).setText(String.valueOf(Weather.temperature[0]) + "°C");
		}
		// Set temperature in Fahrenheit
		else {
			((TextView) tmpForecast.findViewById(R.id.weather_txt)).setText(String.valueOf(Weather.temperature[0]) + "°F");
		}
		((TextView) tmpForecast.findViewById(R.id.weather_txt)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		((TextView) tmpForecast.findViewById(R.id.weatherTV)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

		// Set specific weather icon
		((ImageView) tmpForecast.findViewById(R.id.weather_pic)).setImageResource(getResources().getIdentifier(Weather.cloudcover[0] + Weather.precipitation[0], "drawable", getPackageName()));
		((ImageView) tmpForecast.findViewById(R.id.weather_pic)).setContentDescription(Weather.cloudcover[0] + ";" + Weather.precipitation[0]);

		// Size the close area relative to the screen
		LinearLayout closely = (LinearLayout) findViewById(R.id.closely);
		if(config == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait the close area is half the width wide and a quarter of the width tall: a
			// width of 480 gives 240x120.
			LayoutParams cpar = new LinearLayout.LayoutParams(display.getWidth()/2, (display.getWidth()/4));
			closely.setLayoutParams(cpar);
		}
		else {
			// Bottom bar height in landscape
			LinearLayout bottomly = (LinearLayout) findViewById(R.id.backLy);
			// In landscape the sizes follow the height: a height of 480 gives a bottom bar 120
			// tall and a close area of 240x120.
			LayoutParams btmpar = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, display.getHeight()/4);
			bottomly.setLayoutParams(btmpar);
			LayoutParams cpar = new LinearLayout.LayoutParams(display.getHeight()/2, display.getHeight()/4);
			closely.setLayoutParams(cpar);
		}
		ImageButton backBtn = (ImageButton) findViewById(R.id.imageBtnBack);
		backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Perform action on clicks
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// The caller that started this with request code 1991 receives 4586.
				setResult(4586);
				finish();
			}
		}); 
	}
	
	/**
	 * The back key is ignored, so only the on-screen back button closes this screen.
	 */
	@Override 
	public void onBackPressed() {
		//Intercepted
	}
	
}
