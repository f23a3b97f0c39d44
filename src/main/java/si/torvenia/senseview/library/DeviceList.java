package si.torvenia.senseview.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * This Activity lists any paired devices and
 * devices detected in the area after discovery. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceList extends SenseViewMainActivity {

	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	// Member fields
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private Receiver receiver;
	
	/**
	 * A positive value lets onCreate return a single matching paired device without asking the
	 * user.
	 */
	private int sensor_profile;
	private String sensor_category;
	
	/**
	 * When true, devices are found by LE scan and the paired list is not shown. When false,
	 * classic discovery runs and bonded devices are also listed.
	 */
	private boolean BLEMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobiliDatabase.loadLibs(this);
		
		setContentView(R.layout.devicelist);

		// Default result is CANCELED
		setResult(Activity.RESULT_CANCELED);

		try {
			// LeScanCallback does not exist on older platforms, so building it throws
			// NoClassDefFoundError there. That leaves the callback null, which disables LE
			// scanning below.
			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			    @Override
			    public void onLeScan(final BluetoothDevice device, int rssi,
			            byte[] scanRecord) {
			        // Scan results arrive off the main thread, so the adapter is changed only on
			        // the UI thread.
			        runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	String name;
			            	
			            	if (device.getName() != null) {
			                	name = device.getName();
			                } else {
			                	name = "Unknown";
			                }
			            	
			            	// Entries have the form "name\naddress". An LE scan reports the same
			            	// device many times, so an exact-text match keeps one row per device.
			            	// Devices without a name are listed as "Unknown", which still passes
			            	// through the category filter.
			            	if (mNewDevicesArrayAdapter.getPosition(name + "\n"
									+ device.getAddress()) == -1 && filterSensorsByCategory(name)) {
			            		mNewDevicesArrayAdapter.add(name 
			                            + "\n" + device.getAddress());
			            	}
			                
			            }
			        });
			    }
			};
		} catch (NoClassDefFoundError e) {
			Log.e(getClass().getName(), "Could not instantiate mLeScanCallback. Android version is probably <4.3");
			mLeScanCallback = null;
		}

		// The caller must supply SENSOR_CATEGORY_TYPE. compareTo is called on it directly here, in
		// the menu code and in the filter.
		sensor_category = getIntent().getStringExtra("SENSOR_CATEGORY_TYPE");
		
		// Only these categories are scanned over Bluetooth LE.
		if (sensor_category.compareTo("BLEHeartRate") == 0 || 
			sensor_category.compareTo("TISensorTag") == 0 ||
			sensor_category.compareTo("A39") == 0 || 
			sensor_category.compareTo("VCHealthPatch") == 0 ||
			sensor_category.compareTo("BCNAPR") == 0 ||
			sensor_category.compareTo("L1H") == 0 ||
			sensor_category.compareTo("L2H") == 0 ||
			sensor_category.compareTo("L3H") == 0 ||
			sensor_category.compareTo("L4H") == 0 ) BLEMode = true;

		// Initialize the button to perform device discovery
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new ClickListener(this));

		sensor_profile = getIntent().getIntExtra("SENSOR_PROFILE", 0);

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.devicename);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.devicename);
		
		// One listener serves both lists.
		ItemClickListener icl = new ItemClickListener(this);

		// In BLE mode the paired list gets no adapter, so bonded devices are not shown.
		if (BLEMode == false) {
			// Find and set up the ListView for paired devices
			ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
			pairedListView.setAdapter(mPairedDevicesArrayAdapter);
			pairedListView.setOnItemClickListener(icl);
		}

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(icl);

		// Register for broadcasts when a device is discovered
		receiver = new Receiver(this);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver handles both the found and the finished broadcasts. It is unregistered
		// once, in onDestroy.
		this.registerReceiver(receiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(receiver, filter);

		// Get the local Bluetooth adapter
		if (BLEMode) {
			// With the LE feature present, the adapter comes from BluetoothManager. Otherwise the
			// default adapter is used.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				final BluetoothManager bluetoothManager =
				        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBtAdapter = bluetoothManager.getAdapter();
			} else {
				mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		} else {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (BLEMode == false) {
			// Get a set of currently paired devices					
			Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
	
			// If there are paired devices, add each one to the ArrayAdapter
			if (pairedDevices.size() > 0) {
				findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
				for (BluetoothDevice device : pairedDevices) {
					if (filterSensorsByCategory(device.getName())) {
						mPairedDevicesArrayAdapter.add(device.getName() + "\n"
								+ device.getAddress());
					}
				}
	
				// With exactly one paired device passing the filter and a positive profile, that
				// device is returned at once without the user choosing.
				if ((mPairedDevicesArrayAdapter.getCount() == 1)
						&& (sensor_profile > 0)) {
					String info = mPairedDevicesArrayAdapter.getItem(0);
					// The address is the last 17 characters of "name\naddress". That is the length
					// of a MAC such as "00:11:22:33:44:55": six two-digit groups plus five colons.
					String address = info.substring(info.length() - 17);
	
					// Create the result Intent and include the MAC address
					Intent intent = new Intent();
					intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
					intent.putExtra("SENSOR_CATEGORY_TYPE", sensor_category);
	
					// Set result and finish this Activity
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	/**
	 * Null means LE scanning is unavailable. Every start or stop of an LE scan checks this first.
	 */
	private LeScanCallback mLeScanCallback = null;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			// Stops whichever kind of scan this mode uses.
			if (BLEMode && mLeScanCallback != null) {
				mBtAdapter.stopLeScan(mLeScanCallback);
			} else {
				mBtAdapter.cancelDiscovery();
			}
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(receiver);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ServiceUtility.onAttachedToWindow(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int resID;
		// A zero resource ID is treated as no icon, leaving the action bar icon unchanged.
		resID = SetTheme.getAttributeID(getTheme(), R.attr.settings);
		if (resID != 0) {
			getActionBar().setIcon(getResources().getDrawable(resID));
		}
		// The title depends on the category. An unlisted category keeps the current title.
		if (sensor_category.compareTo("ZephyrBioHarness") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_zep));
		} else if (sensor_category.compareTo("ZephyrHxM") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_zeh));
		} else if (sensor_category.compareTo("BLEHeartRate") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_leh));
		} else if (sensor_category.compareTo("TISensorTag") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_tis));
		} else if (sensor_category.compareTo("L1H") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_l1h));
		} else if (sensor_category.compareTo("L2H") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_l2h));
		} else if (sensor_category.compareTo("L3H") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_l3h));
		} else if (sensor_category.compareTo("L4H") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_l4h));
		} else if (sensor_category.compareTo("A39") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_a39));
		} else if (sensor_category.compareTo("VCHealthPatch") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_vch));
		} else if (sensor_category.compareTo("MyGlucoHealth") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_mgh));
		} else if (sensor_category.compareTo("SFD") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_sfd));
		} else if (sensor_category.compareTo("iNeedMDECG") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_inm));
		} else if (sensor_category.compareTo("BCNAPR") == 0) {
			getActionBar().setTitle(getResources().getString(R.string.pref_str_list_available_sensor_macs_bcnapr));
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Decides whether a device name fits the requested category. Null names are always rejected,
	 * and prefixes are matched case-sensitively. Categories without a prefix rule, and unknown
	 * categories, accept any name.
	 */
	private boolean filterSensorsByCategory(String deviceName) {
		boolean res = true;
		
		if (deviceName == null) res = false;
		else if (sensor_category.compareTo("ZephyrBioHarness") == 0) {
			if (!(deviceName.startsWith("BH"))) res = false;
		} else if (sensor_category.compareTo("ZephyrHxM") == 0) {
			if (!(deviceName.startsWith("HXM"))) res = false;
		} else if (sensor_category.compareTo("BLEHeartRate") == 0) {
			// any name is accepted
		} else if (sensor_category.compareTo("TISensorTag") == 0) {
			// any name is accepted
		} else if (sensor_category.compareTo("L1H") == 0) {
			// any name is accepted
		} else if (sensor_category.compareTo("L2H") == 0) {
			// any name is accepted
		} else if (sensor_category.compareTo("L3H") == 0) {
			// any name is accepted
		} else if (sensor_category.compareTo("L4H") == 0) {
			// any name is accepted
		} else if (sensor_category.compareTo("A39") == 0) {
			if (!(deviceName.startsWith("UA E39"))) res = false;
		} else if (sensor_category.compareTo("VCHealthPatch") == 0) {
			if (!(deviceName.startsWith("VCI"))) res = false;
		} else if (sensor_category.compareTo("MyGlucoHealth") == 0) {
			if (!(deviceName.startsWith("mygluco"))) res = false;
		} else if (sensor_category.compareTo("SFD") == 0) {
			if (!(deviceName.startsWith("F12"))) res = false;
		} else if (sensor_category.compareTo("iNeedMDECG") == 0) {
			// any name is accepted
		} else if (sensor_category.compareTo("BCNAPR") == 0) {
			// any name is accepted
		}
		
		return res;
	}
	
	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		// Turn on sub-title for new devices
		if (BLEMode == false) findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			// Stops the running scan in the way that matches the mode before a new one starts.
			if (BLEMode && mLeScanCallback != null) {
				mBtAdapter.stopLeScan(mLeScanCallback);
			} else {
				mBtAdapter.cancelDiscovery();
			}
		}

		// Request discover from BluetoothAdapter
		if (BLEMode) {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (mLeScanCallback != null) {
					mBtAdapter.startLeScan(mLeScanCallback);
				}
			}
		} else {
			mBtAdapter.startDiscovery();
		}
	}

	/**
	 * Holds the activity weakly, so broadcasts that arrive after it is gone are ignored.
	 */
	private static class Receiver extends BroadcastReceiver {
		private WeakReference<DeviceList> activityRef;

		public Receiver(DeviceList activity) {
			activityRef = new WeakReference<DeviceList>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			DeviceList activity = activityRef.get();
			if (activity != null) {

				String action = intent.getAction();

				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// If it's already paired, skip it, because it's been
					// listed already
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						
						// A null name fails the category filter, so nameless devices found by
						// classic discovery are not listed. The exact-text check prevents repeated
						// rows for the same device.
						if (activity.mNewDevicesArrayAdapter.getPosition(device.getName() + "\n"
								+ device.getAddress()) == -1 && activity.filterSensorsByCategory(device.getName())) {
							activity.mNewDevicesArrayAdapter.add(device.getName() + "\n"
								+ device.getAddress());
						}
					}
					// When discovery is finished, change the Activity title
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					// Scanning has ended, so the progress indicator is cleared and the selection
					// title restored.
					activity.setProgressBarIndeterminateVisibility(false);
					activity.setTitle(R.string.select_device);
					if (activity.mNewDevicesArrayAdapter.getCount() == 0) {
					}
				}
			}
		}
	}

	/**
	 * The on-click listener for all devices in the ListViews
	 */
	private static class ItemClickListener implements AdapterView.OnItemClickListener {
		private WeakReference<DeviceList> activityRef;

		public ItemClickListener(DeviceList activity) {
			activityRef = new WeakReference<DeviceList>(activity);
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
			DeviceList activity = activityRef.get();
			if (activity != null) {

				// Cancel discovery
				if ((activity.BLEMode) && (activity.mLeScanCallback != null)) {
					// Stops the scan before returning, in the same way as onDestroy.
					activity.mBtAdapter.stopLeScan(activity.mLeScanCallback);
				} else {
					activity.mBtAdapter.cancelDiscovery();
				}

				// Get the device MAC address, which is the last 17 chars in the
				// View
				String info = ((TextView) v).getText().toString();
				String address = info.substring(info.length() - 17);

				// Create the result Intent and include the MAC address
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
				// The category is sent back alongside the address, as in the auto-select path in
				// onCreate.
				intent.putExtra("SENSOR_CATEGORY_TYPE", activity.sensor_category);

				// Set result and finish this Activity
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		}
	}
	
	/**
	 * The on-click listener for the SCAN button
	 */
	private static class ClickListener implements OnClickListener {
		private WeakReference<DeviceList> activityRef;

		public ClickListener(DeviceList activity) {
			activityRef = new WeakReference<DeviceList>(activity);
		}

		@Override
		public void onClick(View v) {
			DeviceList activity = activityRef.get();
			if (activity != null) {
				activity.doDiscovery();
				// The scan button is hidden once a scan starts, and nothing here shows it again.
				v.setVisibility(View.GONE);
			}
		}

	}
}
