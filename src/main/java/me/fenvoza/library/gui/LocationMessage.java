/*
 * Builds a text message describing the device's location, optionally prefixed by an SOS or pick-up
 * phrase. getLocationMessage reads the last known GPS and network fixes from the supplied
 * LocationManager and picks one or both of them by recency and accuracy. It formats each chosen
 * fix through the static getMessage, which reads its phrases from the static context set by the
 * constructor. Along the way it may set the searchAgain flag, which callers read afterwards
 * through searchAgain() to decide whether to look for a better fix.
 */
package me.fenvoza.library.gui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import si.torvenia.library.mobilisuperlibrary.R;

public class LocationMessage  extends Activity
{
	private LocationListener locListener;
	/**
	 * Starts false and is only set to true inside getLocationMessage; nothing in this class sets
	 * it back to false.
	 */
	private boolean searchAgain=false;
    private String sos;
    private LocationManager mLocationManager;
	/**
	 * Static so that the static getMessage can read string resources; it holds the context given
	 * to the most recently constructed instance.
	 */
	private static Context context;

	public LocationMessage(LocationListener locListener, String sos, LocationManager mLocationManager, Context context)
	{
		this.locListener = locListener;
		this.sos = sos;
        this.mLocationManager = mLocationManager;
        this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	public void setLocListener(LocationListener locListener)
	{
		this.locListener = locListener;
	}
	
	public void setLocManager(LocationManager mLocationManager)
	{
		this.mLocationManager = mLocationManager;
	}

	public void setSosString(String sos)
	{
		this.sos = sos;
	}
	
	public boolean searchAgain()
	{
		return searchAgain;
	}
	
	/** Metoda pridobi zadnjo lokacijo
	 * 
	 * @return pripravljen sporocilo z lokacijo
	 */
	public String getLocationMessage()
	{
		String message = "";
		Location locationGPS = null;
        Location locationNet = null;
		boolean isGPS = false;
		//ce GPS za enkrat najdemo
		if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
		{
			Log.e("locationMessage", "GPS Enabled");
			isGPS = true;
			// The listener is registered and removed around the read, so the value used is the
			// provider's cached last fix rather than a new one, and it may be null or old; a
			// disabled provider leaves its fix null.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
			locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            mLocationManager.removeUpdates(locListener);
		}
		
		//in tudi Network provider, da lahko primerjamo in vzamemo bolsjo (glede na cas in toncnost)
		if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
		{
			Log.e("locationMessage", "Network");
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
            locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			mLocationManager.removeUpdates(locListener);
		}
		// With both fixes present, the newer one and the more accurate one are chosen separately;
		// a tie goes to the network fix in both comparisons.
		if(locationGPS!=null && locationNet!=null)
		{
			Location location, locationTime, locationOldest;
			long timeNewest, timeOldest;
			if(locationGPS.getTime() > locationNet.getTime())
			{
				Log.e("locationMessage", "GPSTIme>locationTime");
				locationTime = locationGPS;
				timeNewest = locationGPS.getTime();
				timeOldest = locationNet.getTime();
				locationOldest = locationNet;
			}
			else
			{
				Log.e("locationMessage", "GPSTIme<locationTime");
				locationTime = locationNet;
				timeNewest = locationNet.getTime();
				timeOldest = locationGPS.getTime();
				locationOldest = locationGPS;
			}

			if(locationGPS.getAccuracy()< locationNet.getAccuracy())
			{
				Log.e("locationMessage", "GPS Acc < location Acc");
				location = locationGPS;
				locationGPS.getAccuracy();
                locationNet.getAccuracy();
			} 
			else
			{
				Log.e("locationMessage", "GPS Acc > location Acc");
				location = locationNet;
				locationNet.getAccuracy();
                locationGPS.getAccuracy();
			}
			
			long now = System.currentTimeMillis();
			// Ages are in milliseconds. With the newest fix 10000 ms old, an oldest fix 60000 ms
			// old exceeds 5*10000+20 = 50020, so only the newest is sent. At 20000 ms it fails
			// that test but exceeds 1.5*10000 = 15000, so both are sent, newest first. At 12000 ms
			// neither holds, and the more accurate fix is sent alone.
			if((now - timeOldest) > (5*(now - timeNewest)+20))
			{
				Log.e("locationMessage", "timeOldest > (5*timeNewest+20)");
				message = getMessage(locationTime, sos);
			}
			else if((now - timeOldest) > (1.5*(now - timeNewest)))
			{
				Log.e("locationMessage", "timeOldest > 1.5*timeNewest");
				message = getMessage(locationTime, sos)+"\n\n"+getMessage(locationOldest, sos);
			}
			else
			{
				Log.e("locationMessage", timeOldest+":"+timeNewest+":"+5*timeNewest+20);
				message = getMessage(location, sos);
			}
			
		}
		else if(locationGPS!=null && locationNet==null)
		{
			Log.e("locationMessage", "GPS != null, Net = Null");
			message = getMessage(locationGPS, sos);
		} 
		else if (locationNet != null && locationGPS == null)
		{
			Log.e("locationMessage", "Net != null GPS = Null");
			message = getMessage(locationNet, sos);
		}
		else
		{
			// No fix from either provider gives the literal text Unknown, with no SOS or pick-up
			// phrase.
			Log.e("locationMessage", "Neznano");
			message = "Unknown";
		}

		// A retry is requested in three cases: GPS is enabled yet neither provider returned a fix,
		// both fixes are worse than 100 m, or GPS alone answered with a fix older than 600000 ms
		// (ten minutes).
		if(isGPS)
		{
			if(locationGPS==null)
			{
				if(locationNet==null)
				{
					Log.e("locationMessage", "Obe null");
					searchAgain = true;
				}
			}
		}

		if(locationGPS != null && locationNet != null)
		{
			if(locationGPS.getAccuracy() > 100 && locationNet.getAccuracy() > 100)
				searchAgain = true;
		}
		
		if(locationGPS != null && locationNet==null)
		{
			if(System.currentTimeMillis() - locationGPS.getTime() > 600000)
				searchAgain=true;
		}

		return message;
	}
	
	/**Get message metoda 
	 * @param loc lokacija
	 * @param sos string, ki pove kateri typ alerta ga tirka
	 * @return sporocilo z lokacijo
	 */
	public static String getMessage(Location loc, String sos)
	{
		Log.e("locationMessage", "V getMessage");
		// Needs the static context to have been set by a constructor, and loc and sos must be
		// non-null since both are dereferenced. The text holds a map query link with latitude and
		// longitude, the fix time and the accuracy radius in metres.
		String locMsg = " Google Maps link: http://maps.google.com/maps?f=q&z=19&q="+loc.getLatitude()+"+"+loc.getLongitude()+" at "+DateFormat.format("dd. MM. yyyy, kk:mm:ss", loc.getTime())+" in "+loc.getAccuracy()+"m radius.";
		String message;
		// "SOS" adds the predefined problem text and "Location" the pick-me-up text. Any other
		// value gets the location text alone.
		if(sos.equals("SOS"))
		{
			Log.e("locationMessage", "SOS");
			message = context.getString(R.string.predefined_sms_have_problem)+"\n\n"+locMsg;
		}
		else if(sos.equals("Location"))
		{
			Log.e("locationMessage", "ne SOS");
			message = context.getString(R.string.please_pick_me_up)+"\n\n"+locMsg;
		}
		else
		{
			Log.e("locationMessage", "panic");
			message = locMsg;
		}
		
		return message;
	}
	
}
