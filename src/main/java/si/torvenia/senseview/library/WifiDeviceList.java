/*
 * Lists nearby Wi-Fi access points and returns the BSSID of the one the user picks. onCreate turns
 * Wi-Fi on if it is neither enabled nor enabling, registers a receiver for scan-result broadcasts
 * and starts a scan under a "scanning" title. Each broadcast adds new "SSID\nBSSID" rows to the
 * adapter and restores the earlier title. Tapping a row finishes the activity with the address and
 * the sensor category it was started with. onDestroy unregisters the receiver that onCreate
 * registered.
 */
package si.torvenia.senseview.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class WifiDeviceList extends SenseViewMainActivity
{
	
	private WifiManager wifi;
	/**
	 * Key under which the selected access point's BSSID is returned in the result intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private ArrayAdapter<String> mWifiDevicesArrayAdapter;
	/**
	 * Read from the starting intent's "SENSOR_CATEGORY_TYPE" extra and passed back unchanged with
	 * the selection; it is null when the caller set no such extra.
	 */
	private String sensor_category;
	
    private Receiver receiver;
    /**
     * Saved by doDiscovery and put back by the receiver once results arrive.
     */
    private CharSequence titleBeforeScan;
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        MobiliDatabase.loadLibs(this);
        setContentView(R.layout.wifidevicelist);

        setResult(Activity.RESULT_CANCELED);
        
        Intent i=getIntent();
        
        sensor_category =i.getStringExtra("SENSOR_CATEGORY_TYPE");

         wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        
        if (!(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED))
        {
            if(!(wifi.getWifiState()== WifiManager.WIFI_STATE_ENABLING))
                wifi.setWifiEnabled(true);
        }


            mWifiDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.devicename);

         ListView newDevicesListView = (ListView) findViewById(R.id.wifi_devices);
        newDevicesListView.setAdapter(mWifiDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(new ItemClickListener(this));

  
       
        
        //register receiver to receive new devices
        receiver = new Receiver(this);
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before the scan starts so that the results broadcast cannot be missed.
        registerReceiver(receiver, filter);
        doDiscovery();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregister broadcast listeners
        unregisterReceiver(receiver);
    }
    @Override
    public void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        ServiceUtility.onAttachedToWindow(this);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    /**
     * Sets the action bar icon
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getActionBar().setIcon(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.settings)));
        // TODO change image to correct one
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Start a Wi-Fi scan with the WifiManager
     */
    private void doDiscovery()
    {
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        titleBeforeScan = getTitle();
        setTitle(R.string.scanning);



        // Returns at once; the results arrive later as a SCAN_RESULTS_AVAILABLE_ACTION broadcast
        // handled by Receiver.
        wifi.startScan();

    }
    /**
     * The on-click listener for all devices in the ListViews
     */
    private static class ItemClickListener implements AdapterView.OnItemClickListener
    {
        private WeakReference<WifiDeviceList> activityRef;
        public ItemClickListener(WifiDeviceList activity) {
            activityRef = new WeakReference<WifiDeviceList>(activity);
        }
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
        {
            WifiDeviceList activity = activityRef.get();
            if(activity != null)
            {

                String info = ((TextView) v).getText().toString();
                // Each row ends with a BSSID, which in its colon-separated form
                // "AA:BB:CC:DD:EE:FF" is 17 characters. The last 17 characters are therefore the
                // address, whatever the SSID's length.
                String address = info.substring(info.length() - 17);

                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                intent.putExtra("SENSOR_CATEGORY_TYPE", activity.sensor_category);

                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
    };

    private static class Receiver extends BroadcastReceiver
    {
        private WeakReference<WifiDeviceList> activityRef;
        public Receiver(WifiDeviceList activity) {
            activityRef = new WeakReference<WifiDeviceList>(activity);
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            WifiDeviceList activity = activityRef.get();
            if(activity != null)
            {
                String action = intent.getAction();
                // When the scan finds devices

                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) && (activity.wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
                    // Results are read only while Wi-Fi is enabled; otherwise the broadcast is
                    // ignored and the scanning title stays.
                    List<ScanResult> results = activity.wifi.getScanResults();
                    if (results != null) {

                        for (ScanResult result : results) {

                            // The row text doubles as the key. getPosition compares with equals,
                            // so an access point already listed from an earlier broadcast is not
                            // added twice. Upper-casing the BSSID makes the same address in
                            // different case map to one row.
                            if (activity.mWifiDevicesArrayAdapter.getPosition( result.SSID + "\n" + result.BSSID.toUpperCase()) == -1) {
                                activity.mWifiDevicesArrayAdapter.add(result.SSID + "\n" + result.BSSID.toUpperCase());
                                activity.mWifiDevicesArrayAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                    activity.setProgressBarIndeterminateVisibility(false);
                    activity.setTitle(activity.titleBeforeScan);
                }
            }
        }
    }

}
