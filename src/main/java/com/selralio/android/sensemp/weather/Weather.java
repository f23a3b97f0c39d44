package com.selralio.android.sensemp.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Builds the weather button, keeps the last server answer in the shared preferences and refetches
 * it at most every six hours. The weather arrays and the unit are static, so WeatherDetails reads
 * whatever the latest parse of any instance left there.
 */
public class Weather {    
	/**
	 * Weather buttons and texts
	 */
	private TextView temp;
	private ImageView icon;
	private ChangeTempIcon timer;
	private boolean showIcon = false;
	private boolean fromApp = false;
	
	/**
	 * Android features
	 */
	private Context parentContext;
	private LayoutInflater factory;
	private LinearLayout parentWeatherLayout;
	private RelativeLayout parentWeatherFrameLayout;
	private LinearLayout weatherViewBtn;
	private SharedPreferences appPrefs;
	
	/**
	 * data retrievals
	 */
	private String wethdata = "";
	private double glat = 0.0;
	private double glong = 0.0;
	
	/**
	 * weather details
	 */
	static int temperature[];
	static String cloudcover[];
	static int precipitation[];
	static String temperatureunit;
	
	public Weather(Context pContext, RelativeLayout parent){
		// A true "temperature_on_off" means Celsius and the default false means Fahrenheit. The
		// unit must be set before any parse, since parseWeatherData picks its half of the data by
		// it.
		if(!detectLocale(pContext))
			setFahrenheit();
		else 
			setCelsius();
		
		parentContext = pContext;
		parentWeatherFrameLayout = parent;
		
		appPrefs = PreferenceManager.getDefaultSharedPreferences(parentContext);
		// The button has to exist before retrieveCurrentWeather runs, because both the cached path
		// and onPostExecute skip updating when it is null.
		setWeatherAppButton();
		retrieveCurrentWeather();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.setMargins(20, 20, 20, 20);
		weatherViewBtn.setLayoutParams(lp);
		parentWeatherFrameLayout.addView(weatherViewBtn);
	}
	
	public Weather(LinearLayout parent, Context pContext) {
		if(!detectLocale(pContext))
			setFahrenheit();
		else 
			setCelsius();
		
		parentContext = pContext;
		parentWeatherLayout = parent;
		
		appPrefs = PreferenceManager.getDefaultSharedPreferences(parentContext);
		setWeatherButton();
		retrieveCurrentWeather();
		parentWeatherLayout.addView(weatherViewBtn);
	}
	
	private boolean detectLocale(Context c){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		return prefs.getBoolean("temperature_on_off", false);
	}
	
	private void setWeatherButton(){
		factory = LayoutInflater.from(parentContext);
		weatherViewBtn = (LinearLayout) factory.inflate(R.layout.weather_btn, null);
		
		boolean showHelp = appPrefs.getBoolean("show_help", true);
		// Stays hidden until updateWeatherView has data to show.
		weatherViewBtn.setVisibility(View.INVISIBLE);
		// The context must be a SimplePhoneActivity, otherwise this cast throws.
		weatherViewBtn.setOnLongClickListener(SimpleUtil.setHelp((SimplePhoneActivity) parentContext, R.string.btn_help_weather, showHelp));
		weatherViewBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);  
				try {
					showForecast();
				}
				catch (Exception e) {
                    Log.e("weth", e.getMessage());
				}
			}
		});		
	}
	
	private void setWeatherAppButton(){
		factory = LayoutInflater.from(parentContext);
		weatherViewBtn = (LinearLayout) factory.inflate(R.layout.weather_app_btn, null);
		boolean showHelp = appPrefs.getBoolean("show_help", true);
		weatherViewBtn.setVisibility(View.INVISIBLE);
        Log.e("weather", "invisible");
		weatherViewBtn.setOnLongClickListener(SimpleUtil.setHelp((SimplePhoneActivity) parentContext, R.string.btn_help_weather, showHelp));
		weatherViewBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);  
				try {
					showForecast();
				}
				catch (Exception e) {
                    Log.e("weth app", e.getMessage());
				}
			}
		});
	}
	
	/*
	 * Method clears weather informations, btn and cancels timer
	 */
	public void clearWeather() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if (weatherViewBtn != null) {
			weatherViewBtn.setVisibility(View.GONE);
			weatherViewBtn = null;
		}		
	}
	
	/*
	 * Method checks if last update was longer than 6 hours. If not view is updated according to data retrieved from saved preferences
	 */
	
	public void retrieveCurrentWeather() {
		boolean checknew = true;
		appPrefs = PreferenceManager.getDefaultSharedPreferences(parentContext);

		// 6*60*60*1000 = 21,600,000 ms, or six hours. A missing timestamp reads as 0, so the first
		// call always fetches.
		if(appPrefs.getLong("SSPWeatherLastCheck", 0)+6*60*60*1000>System.currentTimeMillis()) {
			checknew = false;
		}
		
		if (checknew) {
			// While the location is still 0.0/0.0, the task sends no request and the button stays
			// hidden.
			new checkCurrentWeather().execute();
            Log.v("weth", "check");
		}
		else if (weatherViewBtn != null){
			// An empty cache means nothing was ever fetched, so the button stays invisible.
			if(!appPrefs.getString("SSPWeatherLastData", "").equals("")){
                Log.v("weth retr", "show btn");
                parseWeatherData(appPrefs.getString("SSPWeatherLastData", ""));
                updateWeatherView();
            }
      	}
	}

	public String getTextBtn(){
		if(temp != null){
			return temp.getText().toString();
		}
		return "";
	}
	
	/*
	 * Method updates weather btn
	 */
	public void updateWeatherView() {
		try {
			// Cancelling the old timer first keeps only one toggling timer running.
			if (timer != null)
				timer.cancel();
			timer = null;

			icon = (ImageView) weatherViewBtn.findViewById(R.id.weather_pic);
			temp = (TextView) weatherViewBtn.findViewById(R.id.weather_txt);

			if (parentWeatherFrameLayout == null)
				weatherViewBtn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			(temp).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			if (temperatureunit.equals("Celsius")) {
				temp.setText(temperature[0] + " °C");
			}
			else {
				temp.setText(temperature[0] + " °F");
			}

			// The drawable name is cloudcover followed by precipitation, so "c" and 2 give "c2".
			// getIdentifier returns 0 when no such drawable exists.
			icon.setImageResource( parentContext.getResources().getIdentifier(cloudcover[0] + precipitation[0], "drawable", parentContext.getPackageName()));
			icon.setContentDescription(cloudcover[0] + ";" + precipitation[0]);
			Log.i("weth",temperature[0]+" "+cloudcover[0] + precipitation[0]);
			
			weatherViewBtn.setVisibility(View.VISIBLE);
            Log.e("weather", "VISIBLE");
			// onFinish fires after 2000 ms and restarts the timer, so icon and temperature swap
			// every two seconds.
			timer = new ChangeTempIcon(2000, 1000);
			timer.start();
		} catch (Exception e) {
            Log.v("weth err", e.getStackTrace()[0].toString());
		}		
	}

	public void setTemp(String tem){
		temp = (TextView) weatherViewBtn.findViewById(R.id.weather_txt);
		if(temp!=null)
			temp.setText(tem);
	}
	
	public void setIcon(ImageView icon){
		this.icon = icon;
	}
	
	public TextView getTemp(){
		return temp;
	}
	
	public ImageView getIcon(){
		return icon;
	}
	
	private class checkCurrentWeather extends AsyncTask<Void, Void, Void> {
		@
		Override
		protected Void doInBackground(Void...params) {
			Log.d("SimplePhone", "executing checkCurrentWeather");
			HttpClient httpclient = new DefaultHttpClient();
            Log.v("weath", glat+" "+glong);
			// A location of exactly 0.0/0.0 counts as unset.
			if (glat != 0.0 || glong != 0.0) {
				String server = PreferenceManager.getDefaultSharedPreferences(parentContext).getString("weatherserver", "http://www.weather.example/");
				HttpPost httppostF = new HttpPost(server + "sspweather.php?s=" + glat + ";" + glong + "&tu=Fahrenheit");
				HttpPost httppostC = new HttpPost(server + "sspweather.php?s=" + glat + ";" + glong + "&tu=Celsius");
				try {
					ResponseHandler < String > responseHandler = new BasicResponseHandler();
					List < NameValuePair > nameValuePairs = new ArrayList < NameValuePair > (2);
					nameValuePairs.add(new BasicNameValuePair("testparam", "testval"));
					httppostC.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					String answerC = httpclient.execute(httppostC, responseHandler);
					httppostF.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// Execute HTTP Post Request
					String answerF = httpclient.execute(httppostF, responseHandler);
					// Parsed first, so a reply that does not parse is neither cached nor shown.
					checkWeatherData(answerC + ":" + answerF);
					// Celsius comes first, matching index 0 in parseWeatherData. wethdata is set
					// only on success and serves as the success flag in onPostExecute.
					wethdata = answerC + ":" + answerF;
					
					// Setting values to preferences
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(parentContext);
					Editor editor = appPrefs.edit();
					// The timestamp is written only after both requests succeed and parse, so a
					// failure retries on the next call.
					editor.putLong("SSPWeatherLastCheck", System.currentTimeMillis());
					editor.putString("SSPWeatherLastData", answerC + ":" + answerF);
					editor.commit();
				} catch (Exception e) {
                    Log.v("weth err async", e.getStackTrace()[0].toString());
				}
			}
			httpclient.getConnectionManager().shutdown();
			return null;
		}
		@
		Override
		protected void onPostExecute(Void result) {
			if (weatherViewBtn != null) {
				if(!wethdata.equals("")){
                    Log.v("weth postEx", "show btn");
					// Runs on the UI thread, rebuilding the arrays from the stored string before
					// the views are updated.
					parseWeatherData(appPrefs.getString("SSPWeatherLastData", ""));
                    updateWeatherView();              
                    weatherViewBtn.setVisibility(View.VISIBLE);
                    Log.e("weather", "VISIBLE");
                }					
				
			}
		}
	}

	/**
	 * Expects "C-part:F-part", each part made of groups "temp;cover;precip" joined by '#'. With
	 * Celsius, "12;c;0#14;c;1:54;c;0#57;c;1" gives temperature[0]=12 and precipitation[1]=1. Only
	 * four groups fit the arrays. A group without exactly three non-blank fields is skipped, and a
	 * non-numeric temperature or precipitation throws NumberFormatException.
	 */
	private void parseWeatherData(String data) {
		Log.d("weth pars", "parseWeatherData, data: " + data + "end string");
		// The arrays are replaced on every call, so an empty string leaves all slots at 0 or null.
		temperature= new int[4];
		cloudcover= new String[4];
		precipitation= new int[4];
		readWeatherData(data, temperature, cloudcover, precipitation);
	}

	/**
	 * Parses a reply the way parseWeatherData does, into arrays that nothing shows, so a reply
	 * that does not parse throws here without touching the shown data.
	 */
	private void checkWeatherData(String data) {
		readWeatherData(data, new int[4], new String[4], new int[4]);
	}

	/**
	 * Fills the given arrays from the unit's part of the data.
	 */
	private void readWeatherData(String data, int[] temperature, String[] cloudcover, int[] precipitation) {
		String [] allData = data.split(":");
		String realData = "";
		if(temperatureunit.equals("Celsius")){
			if(allData.length >0)
				realData = allData[0];
		} else
		{
			if(allData.length > 1)
				realData = allData[1];
		}
		String [] wt = realData.split("#");
		for(int i=0; i<wt.length; i++) {
			String [] ss =wt[i].split(";");
			if (ss.length == 3 && !ss[0].trim().equals("") && !ss[1].trim().equals("") && !ss[2].trim().equals("")) {
				temperature[i] = Integer.parseInt(ss[0].trim());
				cloudcover[i] = ss[1].trim();
				precipitation[i] = Integer.parseInt(ss[2].trim());
			}
		}
	}
	
	/*
	 * method for updateing current weather
	 */
	public void updateCurrentWeather(double latitude, double longitude){
		boolean checknew = true;
		
		setLocation(latitude, longitude);
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(parentContext);
		if (checknew) {
			// The fetch is asynchronous, so the parse and the forecast below still use the
			// previously cached data.
			new checkCurrentWeather().execute();
			parseWeatherData(appPrefs.getString("SSPWeatherLastData", ""));
			// Makes showForecast start for a result, so parentContext must be an Activity here.
			fromApp = true;
			showForecast();
		}
	}
	
	
	/*
	 * Method sets temperature unit to Celsius
	 */
	public void setCelsius(){
		temperatureunit = "Celsius";
	}
	
	/*
	 * Method sets temperature unit to Fahrenheit
	 */
	public void setFahrenheit(){
		temperatureunit = "Fahrenheit";
	}
	
	/*
	 * Method set latitude and longitude for the weather service update
	 * @param latitude
	 * @param longitude
	 */
	
	public void setLocation(double latitude, double longitude){
		glat = latitude;
		glong = longitude;
	}
	
	/*
	 * Current weather values for other callers
	 * @return int/String
	 */
	
	public int getCurrentTemperature(){
		// Reparses the cache, refreshing all three arrays. The other getters return whatever the
		// last parse left.
		parseWeatherData(appPrefs.getString("SSPWeatherLastData", ""));
		return temperature[0]; 
	}
	
	public String getCurrentCloudCover(){
		return cloudcover[0];
	}
	
	public int getCurrentPrecipitation(){
		return precipitation[0];
	}
	/**
	 * Method opens Forecast window
	 */
	private void showForecast() {
		try {
			final Intent i = new Intent(parentContext, WeatherDetails.class);
			// Reuses a WeatherDetails already on top instead of stacking a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("not SM", fromApp);
			if (fromApp) {
				((Activity) parentContext).startActivityForResult(i, 1991);
			} else {
				parentContext.startActivity(i);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Method opens Forecast window
	 */
	public void showForecast(String extra) {
		final Intent i = new Intent(parentContext, WeatherDetails.class);
		i.putExtra("WeatherApk", extra);
		try {
            Log.e("Forcast", "new activity");
			parentContext.startActivity(i);
		} catch (Exception e) {}
	}
	
	/*
	 * Class for switching between temperature and icon on weather btn
	 */
	private class ChangeTempIcon extends CountDownTimer {
  /**
   * Only onFinish is used. It restarts the timer, so the toggling continues until cancel().
   */
  public ChangeTempIcon(long millisInFuture, long countDownInterval) {
   super(millisInFuture, countDownInterval);
  }
  @Override
  public void onTick(long millisUntilFinished) {
  }
  @Override
  public void onFinish() {
   if (icon != null && temp != null) {
    if (showIcon) {
     icon.setVisibility(View.GONE);
     temp.setVisibility(View.VISIBLE);
     showIcon = false;
    }
    else {
     icon.setVisibility(View.VISIBLE);
     temp.setVisibility(View.GONE);
     showIcon = true;
    }
   }
   start();
  }
 }

	
	
}
