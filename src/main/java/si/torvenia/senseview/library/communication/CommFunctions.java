/*
 * Sends form fields or a file to a server by HTTP POST, using either plain HTTP or an SSL context
 * built by SslFunctions, depending on a flag. All three postHttpRequest overloads end in the
 * seven-argument one. The shorter overloads derive the certificate and trust-store names from the
 * URL, and one of them also reads the base URL, the SSL flag and the SSL password from default
 * shared preferences. postFile opens a connection and hands it to postFileTo, which writes a
 * multipart body by hand and counts a response of "ok" as success. The request methods throw on
 * failure, while the file path reports failure as false.
 */
package si.torvenia.senseview.library.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import me.fenvoza.library.communication.SslFunctions;
import si.torvenia.senseview.library.R;
import si.torvenia.senseview.library.ServiceUtility;

public class CommFunctions {
	/**
	 * Returns the response body. When useSSL is true, the request goes through SslFunctions with
	 * the given certificate, trust and password names; otherwise the fields are URL-encoded and
	 * posted with a fresh DefaultHttpClient. useSSL is unboxed by the if, so a null value throws
	 * NullPointerException.
	 */
	public static String postHttpRequest(String url, List<NameValuePair> nameValuePairs, Boolean useSSL, String sslCertName, String sslTrustName, String sslPass, Context context)
			throws ClientProtocolException, IOException {
		String answer;

		if (useSSL) {
			SSLContext sslcontext = SslFunctions.initialiseSslContext(context, sslCertName, sslTrustName, sslPass);
			answer = SslFunctions.postData(url, sslcontext, nameValuePairs);
		} else {
			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(url);
			// BasicResponseHandler returns the body only for a success status; a status of 300 or
			// above is thrown as an HttpResponseException instead.
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			answer = httpclient.execute(httppost, responseHandler);
		}
		return answer;
	}

	/**
	 * php is appended to the stored base URL with no separator added, so the base must end where
	 * the path begins. Any setting missing from preferences falls back to the resource default.
	 */
	public static String postHttpRequest(String php, List<NameValuePair> nameValuePairs, Context context) throws ClientProtocolException,
			IOException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String url = ServiceUtility.getPreferenceURL(context.getApplicationContext()) + php;
		boolean useSSL = sp.getBoolean(context.getString(R.string.preference_key_usessl),
				context.getResources().getBoolean(R.bool.preference_default_usessl));
		String sslPass = sp.getString(context.getString(R.string.preference_key_sslpass),
				context.getResources().getString(R.string.preference_default_ssl_pass));

		return postHttpRequest(url, nameValuePairs, Boolean.valueOf(useSSL), getCertName(url), getTrustName(url), sslPass, context);
	}

	/**
	 * Identical to the full overload, except that the certificate and trust names come from the
	 * URL through getCertName and getTrustName.
	 */
	public static String postHttpRequest(String url, List<NameValuePair> nameValuePairs, Boolean useSSL, String sslPass, Context context)
			throws ClientProtocolException,
			IOException {
		return postHttpRequest(url, nameValuePairs, useSSL, getCertName(url), getTrustName(url), sslPass, context);
	}

	/**
	 * Returns false on a malformed URL or on any IOException while opening the connection;
	 * otherwise returns whatever postFileTo reports. With useSSL true the connection is cast to
	 * HttpsURLConnection, so the URL must use https, or the uncaught ClassCastException
	 * propagates.
	 */
	public static boolean postFile(String url, String filename, String subdir, String username, String password, String database, Boolean useSSL, String sslPass,
			Context context) {
		URL connectionURL;
		Boolean isTransferOK = false;
		try {
			connectionURL = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		try {

			if (useSSL) {
				SSLContext sslcontext = SslFunctions.initialiseSslContext(context, getCertName(url), getTrustName(url), sslPass);
				HttpsURLConnection connection = (HttpsURLConnection) connectionURL.openConnection();
				connection.setSSLSocketFactory(sslcontext.getSocketFactory());

				isTransferOK = postFileTo(connection, filename, subdir, username, password, database);

			} else {
				HttpURLConnection connection = (HttpURLConnection) connectionURL.openConnection();
				isTransferOK = postFileTo(connection, filename, subdir, username, password, database);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return isTransferOK;
	}

	/**
	 * Posts four text parts (un, up, db, subdir), each with its own Content-Type and
	 * Content-Length headers, then the file as the part uploadedfile. It returns true only if the
	 * trimmed response body equals exactly "ok".
	 */
	private static boolean postFileTo(HttpURLConnection connection, String filename, String subdir, String username, String password, String database) {
		Boolean isTransferOK = false;

		try {
			connection.setRequestProperty("Connection", "Close");

			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";

			/**************************************************/
			/* Sending request headers */
			{
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				// Chunked streaming sends the body in 1024-byte chunks, so its total length need
				// not be known in advance. It must be set before getOutputStream is called.
				connection.setChunkedStreamingMode(1024);
				connection.setRequestMethod("POST");

				/* setRequestProperty */
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			}
			/**************************************************/

			/**************************************************/
			/* Writing request data */
			DataOutputStream outputStream;
			{
				outputStream = new DataOutputStream(connection.getOutputStream());

				// Each part opens with "--" plus the boundary and CRLF, matching the boundary
				// value declared in the Content-Type header.
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"un\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				// The length counts UTF-8 bytes, not characters; "é", for example, gives 2. The
				// CRLF written after the value is not counted.
				outputStream.writeBytes("Content-Length: " + username.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((username + lineEnd).getBytes("UTF-8"));

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"up\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + password.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((password + lineEnd).getBytes("UTF-8"));

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"db\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + database.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((database + lineEnd).getBytes("UTF-8"));

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"subdir\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
				outputStream.writeBytes("Content-Length: " + subdir.getBytes("UTF-8").length + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.write((subdir + lineEnd).getBytes("UTF-8"));

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);

				// The same filename string is both sent as the part's filename and opened locally
				// below, so it must be a readable local path.
				String connstr = "Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filename + "\"" + lineEnd;

				outputStream.writeBytes(connstr);
				outputStream.writeBytes(lineEnd);

				FileInputStream fileInputStream = new FileInputStream(new File(filename));

				// Copies the file in pieces of at most 1024 bytes, sized by available(). For a
				// 2500-byte file, the reads take 1024, 1024 and 452 bytes; then available() is 0,
				// the requested size becomes 0, read returns 0 and the loop stops. An empty file
				// skips the loop and sends an empty file part.
				int maxBufferSize = 1024;
				int bytesAvailable = fileInputStream.available();
				int bufferSize = 0;
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				System.out.println("Image length " + bytesAvailable + "");
				try {
					while (bytesRead > 0) {
						try {
							// OutOfMemoryError is an Error, not an Exception, so it needs its own
							// catch to turn into a false result.
							outputStream.write(buffer, 0, bufferSize);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							return false;
						}
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
				} catch (Exception e) {
					// Any other failure while copying closes the file, drops the connection and
					// reports false.
					e.printStackTrace();
					fileInputStream.close();
					connection.disconnect();
					return false;
				}

				// send multipart form data necessary after file data...
				outputStream.writeBytes(lineEnd);
				// The closing delimiter carries "--" on both sides of the boundary, which ends the
				// multipart body.
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				/**************************************************/

				// close streams
				fileInputStream.close();
				outputStream.flush();
				outputStream.close();
				// getInputStream sends the request and waits for the reply. An error status throws
				// an IOException, which the outer catch turns into false.
				InputStream in = connection.getInputStream();
				if (IOUtils.toString(in, "UTF-8").trim().compareTo("ok") == 0)
					isTransferOK = true;

			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return isTransferOK;
	}

	/**
	 * Only URLs containing ".devicehub.example" get a certificate file name; for any other URL an
	 * empty string is passed on as the certificate name.
	 */
	private static String getCertName(String url) {
		String sslCertName = "";
		if (url.contains(".devicehub.example"))
			sslCertName = "iotool_io.crt";

		return sslCertName;
	}

	/**
	 * Follows the same URL test as getCertName, returning the trust-store name or an empty string.
	 */
	private static String getTrustName(String url) {
		String sslTrustName = "";
		if (url.contains(".devicehub.example"))
			sslTrustName = "iotool_ioTrustStorePKCS12";

		return sslTrustName;
	}

}
