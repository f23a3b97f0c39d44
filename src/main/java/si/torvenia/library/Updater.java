package si.torvenia.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.acra.ErrorReporter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Updater class performs a check against a php script in the cloud that returns
 * if an application version is newer than the installed one. This class can
 * inform the requester if the update is available or can download the
 * application immediately. Both operations are performed in the background.
 * 
 * All results that have been read from the PHP script are read from left to
 * right and top to bottom.
 * 
 */
public class Updater {
	private static final String PHP_SCRIPT_LOCATION = "https://updates.example/downloads/";

	/** Update type used for upgrading an installed application */
	public static final int UPDATE_TYPE_APP_UPGRADE = 0;

	/** Update type used for downloading a new application */
	public static final int UPDATE_TYPE_DOWNLOAD_NEW = 1;
	// Broadcasts events that correspond to every action and update type
	private static final String[][] UPDATE_ACTIONS = {
			{ Const.ACTION_UPDATE_STARTED, Const.ACTION_DOWNLOAD_STARTED },
			{ Const.ACTION_UPDATE_FINISHED, Const.ACTION_DOWNLOAD_FINISHED },
			{ Const.ACTION_UPDATE_FAILED, Const.ACTION_DOWNLOAD_FAILED } };

	private boolean enabled = true;
	private boolean isCheckingForUpdates = false;

	private Context context;

	/**
	 * A constructor for creating an updater. Context is needed to read the
	 * application version, send broadcasts and store downloaded files.
	 * 
	 * @param c
	 *            context used by the updater
	 */
	public Updater(Context c) {
		context = c;
	}

	/**
	 * A function that performs the update in the background. If the
	 * {@link #isEnabled()} is returns true, then this function will perform the
	 * check against cloud.
	 * 
	 * @param withDownload
	 *            if set to true, apk is downloaded if a newer one is found
	 * @param appPackageName
	 *            android unique application package name
	 * @return true if an update check is being run, false otherwise
	 */
	public boolean update(boolean withDownload, String appPackageName) {
		boolean used = false;
		if (enabled && !isCheckingForUpdates) {
			isCheckingForUpdates = true;
			used = true;
			new UpdateTask().execute(new String[] { withDownload + "",
					appPackageName, UPDATE_TYPE_APP_UPGRADE + "" });
		}

		return used;
	}

	/**
	 * Performs a quick check if an update for this application's package is
	 * available for download.
	 * 
	 * @return true if an update check is being run, false otherwise
	 */
	public boolean update() {
		return update(false, context.getPackageName());
	}

	/**
	 * Downloads an application that was newly found on the market. Note this
	 * can be a security concern if some bug or something goes wrong during the
	 * update check.
	 * 
	 * @param appPackageName
	 *            android unique application package name
	 * @return true if the download is being run, false otherwise
	 */
	public boolean downloadApplication(String appPackageName) {
		boolean used = false;

		if (enabled) {
			used = true;
			new UpdateTask().execute(new String[] { "true", appPackageName,
					UPDATE_TYPE_DOWNLOAD_NEW + "" });
		}

		return used;
	}

	private String[] checkForUpdates(boolean withDownload, String appPackageName, String currentVersionName, String email, int updateType) {
		String[] result = null;

		Intent intent = new Intent();
		intent.setAction(UPDATE_ACTIONS[0][updateType]);
		intent.putExtra(Const.EXTRA_PACKAGE_NAME, appPackageName);
		intent.putExtra(Const.EXTRA_CURRENT_VERSION, currentVersionName);
		context.sendBroadcast(intent);

		DefaultHttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost    = new HttpPost(PreferenceManager.getDefaultSharedPreferences(context).getString("updateserver", PHP_SCRIPT_LOCATION) + "updateAmazonVersions.php");
		HttpParams httpParameters = new BasicHttpParams();

		
		try {
			//Set connection and socket timeouts
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			
			int timeoutSocket = 1000000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient.setParams(httpParameters);
			
			if (updateType == Updater.UPDATE_TYPE_DOWNLOAD_NEW) {
				currentVersionName = "-1";
			}
			StringEntity params  = new StringEntity("versionName=" + URLEncoder.encode(String.valueOf(currentVersionName), "UTF-8") +
					"&appName=" + URLEncoder.encode(String.valueOf(appPackageName), "UTF-8") +
					"&mail=" + URLEncoder.encode(String.valueOf(email), "UTF-8"));
			Log.v(Const.TAG, "str ent: versionName=" + currentVersionName +
					"&appName=" + appPackageName +
					"&mail=" + email);
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httppost.setEntity(params);
			HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        result = EntityUtils.toString(entity, "UTF-8").split("\n");
	        
			// check if the server returned a valid update status
			if (updateValid(result[0])) {
				Log.v(Const.TAG, "update is valid! download? " + withDownload);
				boolean haveUpdate = result[0].equals("have update");
				String versionGroup = result[2];
				
				if (withDownload) {
					result = downloadUpdate(appPackageName, currentVersionName, result, httpclient, updateType);
					if (haveUpdate && result == null) {
						// downloadUpdate has already broadcast the failure
						return null;
					}
				} else {
					result = null;
				}
				
				intent.setAction(UPDATE_ACTIONS[1][updateType]);
				intent.putExtra(Const.EXTRA_PACKAGE_NAME, appPackageName);
				intent.putExtra(Const.EXTRA_CURRENT_VERSION, currentVersionName);
				intent.putExtra(Const.EXTRA_HAVE_UPDATE, haveUpdate);
				
				if (result != null) {
					intent.putExtra(Const.EXTRA_FILENAME, result[1]);
				}
				intent.putExtra(Const.EXTRA_VERSION_NAME, versionGroup);
				context.sendBroadcast(intent);
			} else {
				throw new Exception("Server returned invalid update status for " + appPackageName);
			}
		} catch (Exception e) {
			intent.setAction(UPDATE_ACTIONS[2][updateType]);
			intent.putExtra(Const.EXTRA_PACKAGE_NAME, appPackageName);
			intent.putExtra(Const.EXTRA_EXCEPTION, e);
			context.sendBroadcast(intent);
			e.printStackTrace();
		} finally {
			isCheckingForUpdates = false;
		}
		
		return result;
	}

	private void printString(String[] string) {
		if (string != null) {
			Log.d(Const.TAG, "-------------------------");
			for (String str : string) {
				Log.d(Const.TAG, str);				
			}
			Log.d(Const.TAG, "=========================");
		}
	}
	
	private String[] downloadUpdate(String appPackageName, String currentVersionName, String[] readStrings, DefaultHttpClient httpclient, int updateType) {
		String[] ret = null;
		
		Intent intent = new Intent();
		printString(readStrings);
		if (readStrings.length > 1 && readStrings[0].equalsIgnoreCase("have update")) {
			try {
				// An update checked over https is downloaded over https too.
				if (PreferenceManager.getDefaultSharedPreferences(context).getString("updateserver", PHP_SCRIPT_LOCATION).startsWith("https:")
						&& !readStrings[1].trim().startsWith("https:")) {
					throw new Exception("Download is not offered over https for " + appPackageName);
				}
				HttpGet httpget = new HttpGet(readStrings[1].trim());
		        HttpResponse response = httpclient.execute(httpget);
		        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		        	throw new Exception("Download failed with status " + response.getStatusLine().getStatusCode() + " for " + appPackageName);
		        }
		        HttpEntity entity = response.getEntity();
		        Log.v(Const.TAG, "got a package from update server");
		        String fname = readStrings[1].substring(readStrings[1].lastIndexOf('/')+1);
				Log.v(Const.TAG, "File name: " + fname);
		        FileOutputStream fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
		        try {
		        	entity.writeTo(fos);
		        	fos.flush();
		        } finally {
		        	fos.close();
		        }
		        readStrings[1] = fname;
				ret = new String[ readStrings.length + 1 ];
				for (int i = 0; i < readStrings.length; i++) {
					ret[ i ] = readStrings[ i ];
				}
				ret[ ret.length - 1 ] = currentVersionName;
			} catch (Exception e) {
				Log.e(Const.TAG, "error'd");
				intent.setAction(UPDATE_ACTIONS[2][updateType]);
				intent.putExtra(Const.EXTRA_PACKAGE_NAME, appPackageName);
				intent.putExtra(Const.EXTRA_VERSION_NAME, currentVersionName);
				intent.putExtra(Const.EXTRA_EXCEPTION, e);
				context.sendBroadcast(intent);
				ret = null;
				e.printStackTrace();
				ErrorReporter.getInstance().handleException(e);
			}
		} else {
			Log.v(Const.TAG, "no update available");			
		}
		
		isCheckingForUpdates = false;
		return ret;
	}

	/**
	 * Gets the status if update task is enabled
	 * 
	 * @return true if task is enabled, false otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}

	private boolean updateValid(String updateString) {
		boolean valid = updateString.equals("have update")
				|| updateString.equals("no update");
		return valid;
	}

	private class UpdateTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String[] string;
			boolean withDownload = Boolean.parseBoolean(params[0]);
			String appPackageName = params[1];
			int updateType = Updater.UPDATE_TYPE_APP_UPGRADE;
			
			try {
				updateType = Integer.parseInt(params[ 2 ]);
			} catch (NumberFormatException e) {
				//Intentionally empty
			}
			
			try {
				// A new application is not installed yet; checkForUpdates sends "-1" for it.
				String version = updateType == Updater.UPDATE_TYPE_DOWNLOAD_NEW ? "-1" : context.getPackageManager().getPackageInfo(appPackageName, 0).versionName;
				string = checkForUpdates(withDownload, appPackageName, version, Util.getAccountEmail(context), updateType);
				printString(string);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(Const.TAG, "Application not found! Canceling update.");
				isCheckingForUpdates = false;
				e.printStackTrace();
			}
			
			return null;
		}
		
	}

	/**
	 * Set the updated enabled or disabled.
	 * 
	 * @param enabled
	 *            true to enable the updater, false to disable it
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
