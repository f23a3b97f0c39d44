package me.fenvoza.library.gui;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class SendScreen extends AsyncTask<String, Void, String[]>{
	
	 protected String[] doInBackground(String... params) {
		 	
		 
		    String unique= params[0];
		    String postURL = "http://uploads.example/downloads/getImage.php?unique="+unique;
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpContext localContext = new BasicHttpContext();
		    HttpPost httppost = new HttpPost(postURL);
		    try {
		    	
		    	MultipartEntity multipartEntity = new MultipartEntity  
		                (HttpMultipartMode.BROWSER_COMPATIBLE);
		    	 FileBody fb = new FileBody(new File("/mnt/sdcard/"+"DebugScreen.jpg"));
		    	  multipartEntity.addPart("image",fb);
		                httppost.setEntity(multipartEntity);
		                HttpResponse response = httpclient.execute(httppost, localContext);
		                String res= EntityUtils.toString(response.getEntity(), "UTF-8");
		                Log.i("Sending Screenshot", res);
		                ErrorReporter.getInstance()
						  .putCustomData("Server response:", res);
		                
		    } catch (IOException e) {
		    	ErrorReporter.getInstance().handleException(e);
		    }
		    return null;
		}

}
