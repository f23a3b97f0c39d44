package me.fenvoza.library.communication;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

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
	 * Posts the pairs form-urlencoded over a connection made with sslContext.
	 *
	 * @return the response body, or null when the post fails or the status is 300 or above
	 */
	public static String postData(String url, SSLContext sslContext, List<NameValuePair> nameValuePairs) {
		return post(HttpClients.custom().setSSLContext(sslContext).build(), url, nameValuePairs);
	}

	/**
	 * Posts the pairs form-urlencoded.
	 *
	 * @return the response body, or null when the post fails or the status is 300 or above
	 */
	public static String postData(String url, List<NameValuePair> nameValuePairs) {
		return post(HttpClients.createDefault(), url, nameValuePairs);
	}

	private static String post(CloseableHttpClient httpclient, String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			return httpclient.execute(httppost, new BasicResponseHandler());
		} catch (IOException e) {
			Log.e(TAG, "post to " + url + " failed", e);
			return null;
		} finally {
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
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
