package me.fenvoza.library.triggers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Set;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Lists the paired Bluetooth devices and, after a scan, the devices found nearby. The chosen
 * device's name and MAC address go back to the caller under the package name plus the
 * TriggerConstants suffixes.
 */
public class BluetoothTrigger extends Activity {

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private Receiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);

		// Default result is CANCELED
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new ClickListener(this));

		// Entries have the form "name\naddress".
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.devicename);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.devicename);

		ItemClickListener icl = new ItemClickListener(this);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(icl);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(icl);

		// One receiver handles both the found and the finished broadcasts.
		receiver = new Receiver(this);
		this.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		this.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// The caller opens this screen only while Bluetooth is on.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		this.unregisterReceiver(receiver);
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	/**
	 * Holds the activity weakly, so broadcasts that arrive after it is gone are ignored.
	 */
	private static class Receiver extends BroadcastReceiver {
		private WeakReference<BluetoothTrigger> activityRef;

		public Receiver(BluetoothTrigger activity) {
			activityRef = new WeakReference<BluetoothTrigger>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothTrigger activity = activityRef.get();
			if (activity != null) {
				String action = intent.getAction();

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Paired devices are listed already; the exact-text check keeps one row per
					// device.
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						String entry = device.getName() + "\n" + device.getAddress();
						if (activity.mNewDevicesArrayAdapter.getPosition(entry) == -1) {
							activity.mNewDevicesArrayAdapter.add(entry);
						}
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					activity.setProgressBarIndeterminateVisibility(false);
					activity.setTitle(R.string.select_device);
				}
			}
		}
	}

	/**
	 * The on-click listener for all devices in the ListViews
	 */
	private static class ItemClickListener implements AdapterView.OnItemClickListener {
		private WeakReference<BluetoothTrigger> activityRef;

		public ItemClickListener(BluetoothTrigger activity) {
			activityRef = new WeakReference<BluetoothTrigger>(activity);
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
			BluetoothTrigger activity = activityRef.get();
			if (activity != null) {
				activity.mBtAdapter.cancelDiscovery();

				// The address is the last 17 characters of "name\naddress"; the name is what
				// comes before the line break.
				String info = ((TextView) v).getText().toString();
				String address = info.substring(info.length() - 17);
				String name = info.substring(0, info.length() - 18);

				Intent intent = new Intent();
				intent.putExtra(activity.getApplicationContext().getPackageName() + TriggerConstants.EXTRA_DEVICE_NAME, name);
				intent.putExtra(activity.getApplicationContext().getPackageName() + TriggerConstants.EXTRA_DEVICE_ADDRESS, address);

				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		}
	}

	/**
	 * The on-click listener for the SCAN button
	 */
	private static class ClickListener implements View.OnClickListener {
		private WeakReference<BluetoothTrigger> activityRef;

		public ClickListener(BluetoothTrigger activity) {
			activityRef = new WeakReference<BluetoothTrigger>(activity);
		}

		@Override
		public void onClick(View v) {
			BluetoothTrigger activity = activityRef.get();
			if (activity != null) {
				activity.doDiscovery();
				v.setVisibility(View.GONE);
			}
		}
	}
}
