package me.fenvoza.library.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;

public class AsyncSslCall<T,U> extends AsyncTask<T,U,String>{

	private String sslPass;
	private String sslCertName;
	private String sslTrustName;
	private String url;
	private List<NameValuePair> nameValuePairs;
	private WeakReference<Context> contRef;
	private static String TAG="AsyncSslCall";
	
	public AsyncSslCall(String sslPass, String sslCertName,
			String sslTrustName, String url, List<NameValuePair> nameValuePairs, Context cont) {
		this.sslPass = sslPass;
		this.sslCertName = sslCertName;
		this.sslTrustName = sslTrustName;
		this.url = url;
		this.nameValuePairs = nameValuePairs;
		contRef = new WeakReference<Context>(cont);
	}
	
	@Override
	protected String doInBackground(T... params) {
		Log.i(TAG, "start doInBack Conn:"+url);
		SSLContext context = SslFunctions.initialiseSslContext(contRef.get(), sslCertName, sslTrustName, sslPass);
		String answer = SslFunctions.postData(url, context, nameValuePairs);
		Log.i(TAG,"answer(SSL) from "+url+" :"+answer);
		return answer;
	}

}
