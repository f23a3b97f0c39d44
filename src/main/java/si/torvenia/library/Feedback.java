package si.torvenia.library;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import org.acra.ErrorReporter;

/**
 * Example feedback implementation
 *
 */
public class Feedback {
	private Activity activity;
	private String feedback;
	private boolean includeScreenshot;
	private boolean includeEmail;
	
	private boolean sendingFeedback = false;
	
	public Feedback(Activity activity, String feedback, boolean includeScreenshot, boolean includeEmail) {
		this.activity          = activity;
		this.feedback          = feedback;
		this.includeScreenshot = includeScreenshot;
		this.includeEmail      = includeEmail;
	}
	
	/**
	 * Create an asynchronous task with a passed feedback data to be sent
	 * 
	 * @return True if feedback is started to be sent, false otherwise
	 */
	public boolean sendFeedback() {
		boolean feedbackSent = false;
		if(!sendingFeedback) {
			sendingFeedback = true;
			feedbackSent = true;
			
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId     = tm.getDeviceId();
			String email        = Util.getAccountEmail(activity);
			
			new FeedbackSendTask().execute(new String[] { feedback, deviceId, email });
		}
		
		return feedbackSent;
	}
	
	private class FeedbackSendTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			ErrorReporter.getInstance().putCustomData("Feedback:", params[0]);
			ErrorReporter.getInstance().putCustomData("Unique:", params[1]);
			//Save a little data and remove the email address if not needed
			if(includeEmail) {
				ErrorReporter.getInstance().putCustomData("Email address:", params[2]);	
			} else {
				ErrorReporter.getInstance().removeCustomData("Email address:");
			}			
			
			if(includeScreenshot) {
				
			}
			
			//Send feedback in the form of error data
			try {
				throw new Exception();
			} catch (Exception e) {
				ErrorReporter.getInstance().handleException(e);
			}
			
			//Signal the end of the sending
			sendingFeedback = false;
			
			return null;
		}		
	}
}
