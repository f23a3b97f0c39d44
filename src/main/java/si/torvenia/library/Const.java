package si.torvenia.library;

public class Const {
	/**
	 * Tag for identifying the application when sending bug reports or logging
	 */
	public static final String TAG = "MobiliLibrary";
	
	/**
	 * Action generated during update process that indicates that the update has started 
	 */
	public static final String ACTION_UPDATE_STARTED 	 = "si.torvenia.library.action.ACTION_UPDATE_STARTED";
	
	/**
	 * Action generated during update process that indicates the result of the update process. 
	 * Extra {@link #EXTRA_HAVE_UPDATE} describes the result. If it is true, then an update is available, false otherwise
	 */
	public static final String ACTION_UPDATE_FINISHED	 = "si.torvenia.library.action.ACTION_UPDATE_FINISHED";
	
	/**
	 * Action generated during update process that indicates a failure of the update process.
	 */
	public static final String ACTION_UPDATE_FAILED 	 = "si.torvenia.library.action.ACTION_UPDATE_FAILED";
	
	/**
	 * Action generated during apk download process that indicates that the download has started.
	 */
	public static final String ACTION_DOWNLOAD_STARTED   = "si.torvenia.library.action.ACTION_DOWNLOAD_STARTED";
	
	/**
	 * Action generated during apk download process that indicates that the download has finished.
	 * Extra {@link #EXTRA_FILENAME} will contain the filename that was downloaded. 
	 */
	public static final String ACTION_DOWNLOAD_FINISHED  = "si.torvenia.library.action.ACTION_DOWNLOAD_FINISHED";
	
	/**
	 * Action generated during apk download process that indicates a failure during the download process.
	 */
	public static final String ACTION_DOWNLOAD_FAILED 	 = "si.torvenia.library.action.ACTION_DOWNLOAD_FAILED";
	
	/**
	 * Extra field that indicates the name of the package of a received action. Every broadcast that targets a specific
	 * application has this extra included.
	 */
	public static final String EXTRA_PACKAGE_NAME 		 = "si.torvenia.library.extra.EXTRA_PACKAGE_NAME";
	
	/**
	 * Extra filed included in broadcasts that target a specific apk file that has been downloaded or is being downloaded.
	 */
	public static final String EXTRA_FILENAME 		 	 = "si.torvenia.library.extra.EXTRA_FILENAME";
	
	/**
	 * Extra field that tells if an update is available or not 
	 */
	public static final String EXTRA_HAVE_UPDATE 		 = "si.torvenia.library.extra.EXTRA_HAVE_UPDATE";
	
	/**
	 * Extra field included during update process that holds the current version name
	 */
	public static final String EXTRA_CURRENT_VERSION 	 = "si.torvenia.library.extra.EXTRA_CURRENT_VERSION";
	
	/**
	 * Extra field included when update or download has finished or failed. This field
	 * contains the version name of the update.
	 */
	public static final String EXTRA_VERSION_NAME 		 = "si.torvenia.library.extra.EXTRA_VERSION_NAME";
	
	/**
	 * Extra field for the exception of a failed update
	 */
	public static final String EXTRA_EXCEPTION 			 = "si.torvenia.library.extra.EXTRA_EXCEPTION";
}
