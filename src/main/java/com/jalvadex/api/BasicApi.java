/*
 * Base for HTTP calls whose subclasses receive results through callbacks: each request method
 * opens a connection, hands the response stream to onResponseReceived and then calls onDone, while
 * an exception is logged and passed to onError instead of reaching onDone. The URL-connection
 * methods let onConnection veto a request and skip delivery if interrupt() was called before the
 * response arrived; the form post goes through the Apache client with neither check.
 */
package com.jalvadex.api;

import com.jalvadex.DB.DB;
import com.jalvadex.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class BasicApi {

	/**
	 * In milliseconds and applied only as the connect timeout, so 20000 gives 20 seconds to
	 * connect.
	 */
	protected int timeout = 20000;
	protected DB db;
	protected boolean save = false;
	/**
	 * Volatile so that interrupt() from another thread is seen by the thread running the request.
	 */
	protected volatile boolean interrupted = false;
	
	public BasicApi() {}
	
	public BasicApi(DB db) {
		this.db = db;
	}

	public void toBeSaved() {
		save = true;
	}
	
	public void toBeSaved(boolean save) {
		this.save = save;
	}
	
	public void interrupt() {
		interrupted = true;
	}
	
	public void callUrl(String url_str) {
		try {
			// Reset at the start of each call, so an interrupt() made before the request began has
			// no effect.
			interrupted = false;
			
			URL url = new URL(url_str);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);

			if (onConnection(connection)) {

				// getInputStream blocks until the response starts, and interrupted is checked only
				// after it returns.
				InputStream in = connection.getInputStream();
				if (!interrupted) {
					onResponseReceived(in);
				} else {
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}
			
			// Also reached after a veto or an interrupt, so onDone runs on every path that throws
			// no exception.
			onDone();

		} catch (Exception ex) {
			Log.ex(ex);
			onError(ex);
		}
	}

	public void postData(String url, HashMap<String, String> params) {
		interrupted = false;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Keys are snapshotted, and each entry becomes one form field URL-encoded into the
			// body.
			String[] keys = params.keySet().toArray(new String[] {});
			for (String key : keys) {
				nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
			}

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			onResponseReceived(httpClient.execute(httpPost).getEntity()
					.getContent());

			onDone();
			
		} catch (Exception ex) {
			Log.ex(ex);
			onError(ex);
		}
	}

	public void postData(String url_str, String xml) {
		try {
			interrupted = false;
			
			Log.i("request url is " + url_str);
			Log.i("request xml is " + xml);

			URL url = new URL(url_str);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setRequestProperty("Content-type",
					"text/xml; charset=UTF-8");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			// The connection is already open when onConnection sees it, unlike in callUrl.
			connection.connect();
			
			if (onConnection(connection)) {
				
				OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
				os.write(xml);
				os.close();
				
				InputStream in = connection.getInputStream();
				if (!interrupted) {
					onResponseReceived(in);
				} else {
					connection.disconnect();
				}
				
			} else {
				connection.disconnect();
			}

			onDone();
			
		} catch (Exception ex) {
			Log.ex(ex);
			onError(ex);
		}
	}
	
	protected String getString(InputStream in) throws IOException {
		byte[] buff = new byte[1024];
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		int bytes = 0;

		while ((bytes = in.read(buff)) != -1) {
			value.write(buff, 0, bytes);
		}

		// Reads to end of stream, then closes it; the bytes are decoded once, so a character
		// split between two reads stays whole.
		in.close();

		return value.toString();
	}

	//callbacks for subclasses; onConnection may be overridden, the rest must be implemented
	protected boolean onConnection(HttpURLConnection connection) {
		// By default every connection is accepted; returning false makes the caller disconnect
		// without reading the response.
		return true;
	}

	protected abstract void onResponseReceived(InputStream stream);
	
	protected abstract void onError(Exception ex);

	protected abstract void onDone();
}
