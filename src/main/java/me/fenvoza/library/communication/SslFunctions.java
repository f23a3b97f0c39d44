package me.fenvoza.library.communication;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;

/**
 * Form posts over HTTP or HTTPS, and the SSL context for HTTPS built from a certificate and a
 * trust store kept in the assets.
 */
public class SslFunctions {

	private static final String TAG = "SslFunctions";

	/**
	 * Trusts the certificates of the PKCS12 trust store trustName (opened with pass) and the X.509
	 * certificate certName, both read from the assets. An empty name or a missing asset is left
	 * out; with neither, or when they cannot be read, the default context is returned.
	 */
	public static SSLContext initialiseSslContext(Context context, String certName, String trustName, String pass) {
		try {
			KeyStore trustStore = null;
			InputStream in = openAsset(context, trustName);
			if (in != null) {
				try {
					trustStore = KeyStore.getInstance("PKCS12");
					trustStore.load(in, pass.toCharArray());
				} finally {
					in.close();
				}
			}
			in = openAsset(context, certName);
			if (in != null) {
				Certificate cert;
				try {
					cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
				} finally {
					in.close();
				}
				if (trustStore == null) {
					trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);
				}
				trustStore.setCertificateEntry(certName, cert);
			}
			if (trustStore == null) {
				return defaultContext();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			return sslContext;
		} catch (Exception e) {
			Log.e(TAG, "cannot use " + certName + " / " + trustName + ", using the default SSL context", e);
			return defaultContext();
		}
	}

	/**
	 * Posts the pairs form-urlencoded over a connection made with sslContext (none: the default).
	 * HttpURLConnection rather than Apache HttpClient 4.5, whose SSL socket factory cannot be loaded
	 * beside the framework's own org.apache.http.conn.ssl classes.
	 *
	 * @return the response body, or null when the post fails or the status is 300 or above
	 */
	public static String postData(String url, SSLContext sslContext, List<NameValuePair> nameValuePairs) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : nameValuePairs) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (sslContext != null && connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(form.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (connection.getResponseCode() >= 300) {
				Log.e(TAG, "post to " + url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "post to " + url + " failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Posts the pairs form-urlencoded.
	 *
	 * @return the response body, or null when the post fails or the status is 300 or above
	 */
	public static String postData(String url, List<NameValuePair> nameValuePairs) {
		return postData(url, null, nameValuePairs);
	}

	/**
	 * @return the asset, or null for an empty name or a missing asset
	 */
	private static InputStream openAsset(Context context, String name) {
		if (name == null || name.equals("")) {
			return null;
		}
		try {
			return context.getAssets().open(name);
		} catch (IOException e) {
			Log.i(TAG, "no asset " + name);
			return null;
		}
	}

	private static SSLContext defaultContext() {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
