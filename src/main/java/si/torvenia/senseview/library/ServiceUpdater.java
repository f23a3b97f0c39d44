/*
 * Shows the service updates that a separate manager reports and lets the user install each one.
 * onResume registers ServiceUpdateReceiver and then broadcasts a command that asks for an update
 * check with download. Each reply that carries a title, version, package name and file path
 * cancels the manager's update notification and adds a row. Each row's button opens the downloaded
 * package file with the system installer. The receiver is only registered between onResume and
 * onPause, so replies are shown only while the screen is in the foreground.
 */
package si.torvenia.senseview.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ServiceUpdater extends SenseViewMainActivity {

	private ListView lvUpdateList;
	private Button btnBack;

	private ProgressBar pbUpdating;

	private TextView updateText;

	private ArrayList<ListItemHolder> serviceUpdateList;

	private ServiceUpdateReceiver serviceUpdateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_update);
		MobiliDatabase.loadLibs(this);
		// Without a connection the views and list are never set up. Android skips onResume after
		// finish() is called in onCreate, so checkForUpdates is not reached in that case.
		if (ServiceUtility.isNetworkAvailable(ServiceUpdater.this)) {
			lvUpdateList = (ListView) findViewById(R.id.lv_service_updater_list);
			btnBack = (Button) findViewById(R.id.btn_service_updater_back);
			pbUpdating = (ProgressBar) findViewById(R.id.pb_updating_bar);
			updateText = (TextView) findViewById(R.id.tv_updating_services);
			btnBack.setOnClickListener(new ClickListener(ServiceUpdater.this));
			serviceUpdateList = new ArrayList<ListItemHolder>();
			// The receiver is created once here and reused for every onResume/onPause pair.
			if (serviceUpdateReceiver == null)
				serviceUpdateReceiver = new ServiceUpdateReceiver();
		} else {
			Toast.makeText(ServiceUpdater.this,
					getResources().getText(R.string.connect_to_internet),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered before the command is sent, so an immediate reply is not
		// missed.
		if (serviceUpdateReceiver != null)
			ServiceUtility.registerAppReceiver(this, serviceUpdateReceiver, "si.torvenia.senseview.ManagerServiceUpdaterAction");
		checkForUpdates();
	}

	/**
	 * Instructs the Manager to Check for updates
	 */
	private void checkForUpdates() {
		// The screen is put in a "checking" state: the list is hidden and the spinner and status
		// text are shown until the first reply reaches updateList.
		lvUpdateList.setVisibility(View.INVISIBLE);
		pbUpdating.setVisibility(View.VISIBLE);
		updateText.setText(R.string.layout_info_checking_for_updates);
		updateText.setVisibility(View.VISIBLE);

		Intent connectServiceCommand = new Intent(
				"si.torvenia.senseview.ConnectServiceCommand");
		connectServiceCommand.putExtra(
				"si.torvenia.senseview.ConnectServiceCommandType",
				"si.torvenia.senseview.CommandUpdateServices");
		// This extra asks the manager to download the update as well as find it. The file path in
		// each reply is what the install button later opens.
		connectServiceCommand.putExtra(
				"si.torvenia.senseview.CommandUpdateAndDownload", true);
		sendBroadcast(connectServiceCommand);
	}

	/**
	 * Tells the ServiceManager to cancel the Update notification
	 */
	private void cancelManagerUpdateNotif() {
		Intent connectServiceCommand = new Intent(
				"si.torvenia.senseview.ConnectServiceCommand");
		connectServiceCommand
				.putExtra("si.torvenia.senseview.ConnectServiceCommandType",
						"si.torvenia.senseview.ManagerCommandCancelUpdateNotification");
		sendBroadcast(connectServiceCommand);
	}

	/**
	 * Adds data to serviceUpdateList and displays them in a ListView
	 * 
	 * @param listItem
	 *            ListItemHolder
	 */
	private void updateList(ListItemHolder listItem) {
		// Rows are keyed by package name. For example, if two replies arrive for the same package,
		// only the first is kept, but the list is still rebuilt.
		if (serviceUpdateList != null) {
			boolean add = true;
			for (ListItemHolder itms : serviceUpdateList) {
				if (itms.packageName.equals(listItem.packageName))
					add = false;
			}
			if (add)
				serviceUpdateList.add(listItem);

			// The first reply ends the "checking" state. The spinner is hidden and the list is
			// shown.
			pbUpdating.setVisibility(View.INVISIBLE);
			lvUpdateList.setVisibility(View.VISIBLE);
			if (serviceUpdateList.size() == 0)
				updateText.setText(R.string.no_update_available);
			else
				updateText.setVisibility(View.GONE);

			// A new adapter is built over an array copy of the whole list each time, so the
			// ListView always shows the full current set.
			UpdaterListAdapter adapter = new UpdaterListAdapter(
					ServiceUpdater.this, R.layout.service_update_list_item,
					serviceUpdateList.toArray(new ListItemHolder[serviceUpdateList
							.size()]));
			
			lvUpdateList.setAdapter(adapter);
		}
	}

	@Override
	protected void onPause() {
		// This unregisters the receiver registered in onResume. The two calls must stay paired, or
		// the receiver is registered twice or unregistered when it is not registered.
		if (serviceUpdateReceiver != null)
			unregisterReceiver(serviceUpdateReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		serviceUpdateReceiver = null;
		super.onDestroy();
	}

	/**
	 * Listens for Broadcast regarding available updates
	 * 
	 */
	private class ServiceUpdateReceiver extends BroadcastReceiver {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// All four extras are required. A broadcast that lacks any of them is ignored and
			// leaves the screen unchanged.
			if (intent
					.hasExtra("si.torvenia.senseview.ManagerServiceUpdaterTitle")
					&& intent
							.hasExtra("si.torvenia.senseview.ManagerServiceUpdaterVersion")
					&& intent
							.hasExtra("si.torvenia.senseview.ManagerServiceUpdaterPackageName")
					&& intent
							.hasExtra("si.torvenia.senseview.ManagerServiceUpdaterFilePath")) {

				String title = intent
						.getStringExtra("si.torvenia.senseview.ManagerServiceUpdaterTitle");
				String version = intent
						.getStringExtra("si.torvenia.senseview.ManagerServiceUpdaterVersion");
				String filepath = intent
						.getStringExtra("si.torvenia.senseview.ManagerServiceUpdaterFilePath");
				String packagename = intent
						.getStringExtra("si.torvenia.senseview.ManagerServiceUpdaterPackageName");
				// The version is shown only as the row's summary text. The arguments follow the
				// constructor's order: title, package name, summary, file path.
				ListItemHolder itemHolder = new ListItemHolder(title,
						packagename, "Your version: " + version, filepath);
				// The notification is cancelled for every valid reply, before the row is added.
				cancelManagerUpdateNotif();
				updateList(itemHolder);
			}
		}

	}

	/**
	 * Holds Data for the ListView adapter
	 * 
	 */
	private static class ListItemHolder {
		public String title;
		public String packageName;
		public String filePath;
		public String summary;

		public ListItemHolder(String title, String packageName, String summary,
				String filePath) {
			this.title = title;
			this.packageName = packageName;
			this.filePath = filePath;
			this.summary = summary;
		}
	}

	/**
	 * ListView adapter
	 * 
	 */
	private static class UpdaterListAdapter extends ArrayAdapter<ListItemHolder> {
		private int layoutResourceId;
		private ListItemHolder data[] = null;
		/**
		 * The adapter holds the activity only weakly, so it does not keep a finished activity in
		 * memory.
		 */
		private WeakReference<ServiceUpdater> activityRef;

		public UpdaterListAdapter(ServiceUpdater activity, int layoutResourceId,
				ListItemHolder[] data) {
			super(activity, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.data = data;
			activityRef = new WeakReference<ServiceUpdater>(activity);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is. A new row is inflated only when none is passed in
			// and the activity still exists.
			RelativeLayout rl = (RelativeLayout) convertView;
			ServiceUpdater activity = activityRef.get();
			if (rl == null && activity != null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rl = (RelativeLayout) inflater.inflate(layoutResourceId,
						parent, false);
			}
			if (rl != null && activity != null) {
				TextView packageName = (TextView) rl
						.findViewById(R.id.item_lv_updater_title);
				TextView summary = (TextView) rl
						.findViewById(R.id.item_lv_updater_current_version);
				Button updateBtn = (Button) rl
						.findViewById(R.id.item_btn_update_service);
				packageName.setText(data[position].title);
				summary.setText(data[position].summary);
				// A new listener is attached on each bind, so a recycled row's button always opens
				// the file of the row now at that position.
				updateBtn
						.setOnClickListener(new OnListItemButtonClickListener(
								activity, data[position].filePath));
			}
			return rl;
		}
	}

	/**
	 * Takes care of ListView onClick events
	 * 
	 */
	private static class OnListItemButtonClickListener implements
			View.OnClickListener {

		/**
		 * This listener holds the activity weakly. A click after the activity has been collected
		 * does nothing.
		 */
		private WeakReference<ServiceUpdater> activityRef;
		private String filePath = null;

		public OnListItemButtonClickListener(ServiceUpdater activity,
				String filePath) {
			this.filePath = filePath;
			activityRef = new WeakReference<ServiceUpdater>(activity);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			ServiceUpdater activity = activityRef.get();
			if (activity != null) {
				// ACTION_VIEW with the package-archive MIME type hands the file to the installer.
				// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(new File(filePath)),
						"application/vnd.android.package-archive");
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(install);
			}
		}
	}

	/**
	 * This listener is used for the back button and finishes the activity if it is still
	 * reachable.
	 */
	private static class ClickListener implements View.OnClickListener {
		private WeakReference<ServiceUpdater> activityRef;

		public ClickListener(ServiceUpdater activity) {
			activityRef = new WeakReference<ServiceUpdater>(activity);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			ServiceUpdater activity = activityRef.get();
			if (activity != null)
				activity.finish();
		}
	}
}
