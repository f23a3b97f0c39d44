package me.fenvoza.library.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.NameValuePair;

public class AsyncHttpCall<T,U> extends AsyncTask<T,U,String>{
	private String sslPass;
	private String sslCertName;
	private String sslTrustName;
	private String url;
	private List<NameValuePair> nameValuePairs;
	private WeakReference<Context> contRef;
	private static String TAG="AsyncHttpCall"; 
	
	public AsyncHttpCall(String url,
			List<NameValuePair> nameValuePairs, Context cont) {
		this.url = url;
		this.nameValuePairs = nameValuePairs;
		contRef = new WeakReference<Context>(cont);
	}
	
	@Override
	protected String doInBackground(T... params) {
		Log.i(TAG, "start doInBack Conn:"+url);
		String answer = SslFunctions.postData(url, nameValuePairs);
		Log.i(TAG,"answer(SSL) from "+url+" :"+answer);
		return answer;
	}
}
