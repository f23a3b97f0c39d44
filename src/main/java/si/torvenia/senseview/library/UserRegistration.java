/*
 * Lets a user create an account. A click on the register button checks that the two password
 * fields match and that a network is available, then starts a background task. That task posts the
 * form fields and a target database name to "register.php" through CommFunctions and hands the
 * reply to chkRegistration on the UI thread. A reply starting with "success:" closes the activity
 * with RESULT_OK, the username, the password and a session id. Any other outcome shows a failure
 * toast and leaves the form open.
 */
package si.torvenia.senseview.library;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import si.torvenia.senseview.library.communication.CommFunctions;

public class UserRegistration extends SenseViewMainActivity
{
    private TextView username;
    private TextView password;
    private TextView password2;
    private TextView name;
    private TextView surname;
    /**
     * Sent to the server as the "database" parameter; onCreate replaces it when the starting
     * intent carries a "databaseName" extra.
     */
    private String databaseName="sensordata";
    private String TAG="UserRegistration";
    
    /**
     * Keys of the extras in the result intent that chkRegistration returns to the caller after a
     * successful registration.
     */
    public static final String USER_REGISTRATION_USERNAME = "USER_REGISTRATION_USERNAME";
    public static final String USER_REGISTRATION_PASSWORD = "USER_REGISTRATION_PASSWORD";
    public static final String USER_REGISTRATION_SESSIONID = "USER_REGISTRATION_SESSIONID";

    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        MobiliDatabase.loadLibs(this);
        setContentView(R.layout.userregistration);
        // Set before anything else so that leaving the screen any way other than a successful
        // registration reports RESULT_CANCELED; only chkRegistration replaces it.
        setResult(Activity.RESULT_CANCELED); //if user presses back, cancel

        
        username=(TextView)findViewById(R.id.username);
        password=(TextView)findViewById(R.id.password);
        password2=(TextView)findViewById(R.id.password2);
        name=(TextView)findViewById(R.id.name);
        surname=(TextView)findViewById(R.id.surname);
        
        //get database name to register this user to
        //default for personal usage:"sensordata"
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null)
        {
            // If extras exist but have no "databaseName" key, the field keeps "sensordata".
            databaseName= extras.getString("databaseName", databaseName);
        }
                
        Button register=(Button)findViewById(R.id.registerbutton);
        
        // The listener holds the activity only weakly, so a pending click cannot keep a destroyed
        // activity alive, and a click after collection does nothing.
        register.setOnClickListener( new ClickListener(this) );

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
     * Sets the action bar icon and title
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A result of 0 means the theme did not resolve the settings attribute, and the action bar
        // then keeps its current icon.
        int attrIcon=SetTheme.getAttributeID(getTheme(), R.attr.settings);
        if(attrIcon!=0)
            getActionBar().setIcon(getResources().getDrawable(attrIcon));
        // TODO change image to correct one
        getActionBar().setTitle(getResources().getString(R.string.layout_ur_title_txt));

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
    
    private static class ClickListener implements View.OnClickListener {
        private WeakReference<UserRegistration> activityRef;
        public ClickListener(UserRegistration activity) {
            activityRef = new WeakReference<UserRegistration>(activity);
        }
     
        public void onClick(View V){
                UserRegistration activity = activityRef.get();
                if(activity != null) {
                    activity.register();
                }
        }
    };

    private void register()
    {
        // compareTo returns 0 only for identical strings, so any difference, including case, shows
        // the mismatch toast and nothing is sent.
        if(password.getText().toString().compareTo(password2.getText().toString())==0)
        {
            // check if network is ok for http connection
            if(ServiceUtility.isNetworkAvailable(this))
            {
                RegisterOperation ro=new RegisterOperation(this);;
                // doInBackground ignores this argument and reads all data from the activity's
                // fields.
                ro.execute("");
            }
            else
                Toast.makeText(this, getString(R.string.pref_str_register_network_disabled),Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.pref_str_register_pass_not_match),Toast.LENGTH_LONG).show();

    }

    /**
     * Runs the HTTP request off the UI thread and delivers the raw reply to chkRegistration. Both
     * steps go through a weak reference and stop quietly if the activity is gone.
     */
    private static class RegisterOperation extends AsyncTask<String, Void, String> {
        private WeakReference<UserRegistration> activityRef;
         
        public RegisterOperation(UserRegistration activity) {
            activityRef = new WeakReference<UserRegistration>(activity);
        }
        @Override
        protected String doInBackground(String... strings) {
             
                String answer;
                List<NameValuePair> nameValuePairs;
                UserRegistration activity = activityRef.get();
                if(activity != null) {
                	Log.i(activity.TAG,"startign registration");
                	
                	// Starts empty, so a request that throws reaches chkRegistration as "" and
                	// ends in a failure toast, because the exception is only printed. null is
                	// returned only when the activity no longer exists.
                	answer="";
                    try 
                    {
                        // prepare the data to be sent to the server
                        nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("username", activity.username.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("password", activity.password.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("name", activity.name.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("surname", activity.surname.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("database", activity.databaseName));
                        
                        answer = CommFunctions.postHttpRequest("register.php", nameValuePairs, activity);
                        
                        Log.i(activity.TAG,"answer(SSL) received");
                    } 
                    catch (Exception e) 
                    { 
                        e.printStackTrace();
                    }
                }
                else
                    answer=null;
                return answer;
        }
         
        @Override
        protected void onPostExecute(String result) {
                UserRegistration activity = activityRef.get();
                if(activity != null) 
                {
                    //parse the registration answer
                    activity.chkRegistration(result);
                }
        }
    }
    
    /**
     * Interprets the server reply by its prefix. A reply needs 9 or more characters: the
     * 8-character "success:" plus at least one character of session id, which also keeps the
     * substring call from throwing. For example, "success:ab12" has 12 characters, so the session
     * id stored is "ab12". A null reply shows the bare failure message. Exactly "success:", any
     * shorter reply, or any other text shows the failure message followed by the reply.
     */
    private void chkRegistration(String registrationAnswer)
    {
        if(registrationAnswer==null)
        {
            Toast.makeText(this, getString(R.string.pref_str_register_failed), Toast.LENGTH_LONG).show();
        }
        else if(registrationAnswer.length()<9)
        {
            Toast.makeText(this, getString(R.string.pref_str_register_failed)+"\n"+registrationAnswer, Toast.LENGTH_LONG).show();
        }
        else if(registrationAnswer.substring(0, 8).compareTo("success:")==0)
        {
            Toast.makeText(this, getString(R.string.pref_str_register_successful), Toast.LENGTH_LONG).show();
            //return values to parent as new account
            Intent returnIntent = new Intent();
            returnIntent.putExtra(USER_REGISTRATION_USERNAME, username.getText().toString() );
            returnIntent.putExtra(USER_REGISTRATION_PASSWORD, password.getText().toString() );                
            returnIntent.putExtra(USER_REGISTRATION_SESSIONID, registrationAnswer.substring(8));
            setResult(Activity.RESULT_OK, returnIntent);                
            finish();
        }
        else 
        {
            Toast.makeText(this,  getString(R.string.pref_str_register_failed)+"\n"+registrationAnswer, Toast.LENGTH_LONG).show();
        }
        
    }
    /**
     * Joins the pairs into a form-urlencoded string, encoding each name and value as UTF-8 and
     * separating pairs with "&". For example, ("user","a b") and ("pw","x&y") give
     * "user=a+b&pw=x%26y", and an empty list gives "".
     */
    public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            // The flag puts "&" before every pair except the first, so no separator leads or
            // trails.
            if (first)
                first = false;
            else
                result.append("&");
            
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

         return result.toString(); 
     }


}
