/*
 * Blocking HTTP helpers built on HttpURLConnection. They return the status code, status message
 * and body text in an HttpResponse and keep most failures from being thrown. httpRequest handles
 * GET, and a thread-based wrapper reports its result to a Callback. For POST, the body is either a
 * raw string, which gets default form headers, or a string built from name/value pairs; both paths
 * end in the three-argument httpPostRequest. loadBitmap fetches an image and decodes it.
 */
package ru.telbemex.venturesomeclub.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ru.telbemex.venturesomeclub.tools.NVPair;

public class HttpResponse {
	public int responseCode;
	public String responseMessage;
	/**
	 * Stays null when the body could not be read; otherwise all lines are joined without line
	 * breaks, so "a\nb" becomes "ab".
	 */
	public String text;
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName()+" { responseCode: "+responseCode+", responseMessage: "+responseMessage+", text: "+text+" }";
	}
	
	public static HttpResponse httpRequest(String sUrl) throws Exception {
		return httpRequest(sUrl, READ_TIMEOUT, CONNECT_TIMEOUT);
	}

	/**
	 * Both timeouts are in milliseconds, as HttpURLConnection expects.
	 */
	public static HttpResponse httpRequest(String sUrl, int readTimeout, int connectTimeout) throws Exception {

		HttpResponse ret = new HttpResponse();
		URL url = new URL(sUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setReadTimeout(readTimeout);
		conn.setConnectTimeout(connectTimeout);

		conn.setUseCaches(false);
		conn.setDoInput(true);

		try {
			conn.connect();
			ret.responseCode = conn.getResponseCode();
			ret.responseMessage  = conn.getResponseMessage();
			// If getInputStream throws, for example on an error status, text stays null while the
			// code and message are kept.
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				ret.text = "";
				String s;
				do {
					s = br.readLine();
					if (s != null) {
						ret.text += s;
					}
				} while (s != null);
				br.close();
			} catch (Exception ex) {
			}
		} catch (IOException e) {
			// The status is requested again after a connect failure; if that also throws, the
			// exception leaves the method.
			if (conn != null) {
				ret.responseCode = conn.getResponseCode();
				ret.responseMessage  = conn.getResponseMessage();
				Log.d("app", "ret = " + ret);
				Log.d("app", "url = " + sUrl);
			}
		}

		return ret;
	}

	public void httpRequestAsync(final String sUrl, final int readTimeout, final int connectTimeout, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse hr = HttpResponse.httpRequest(sUrl, readTimeout, connectTimeout);
					// instanceof is false for null, so a null callback turns the request into
					// fire-and-forget; the callback runs on the background thread.
					if (callback instanceof Callback) {
						callback.onRequestCompleted(hr.responseCode, hr.responseMessage, hr.text);
					}
				} catch (Exception ex) {
					if (callback instanceof Callback) {
						// -1000 marks a thrown exception, with its message passed as the response
						// message and no text.
						callback.onRequestCompleted(-1000, ex.getMessage(), null);
					}
				}
			}
		}).start();
	}

	private static final String CHARSET = "UTF-8";
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECT_TIMEOUT = 10000;	

	public interface Callback {
		public void onRequestCompleted(int responseCode, String responseMessage, String text);
	}

	public static HttpResponse httpPostRequest(String sUrl, String sBody) throws Exception {

		NVPair[] formHeaders = {
			new NVPair("Content-Type", "application/x-www-form-urlencoded"),
			new NVPair("Content-Length", Integer.toString(sBody.getBytes(CHARSET).length)),
			new NVPair("Content-Language", "ru-RU")
		};

		return httpPostRequest(sUrl, sBody, formHeaders);
	}

	public static HttpResponse httpPostRequest(String sUrl, NVPair[] requestProperties, NVPair[] params) throws Exception {
		StringBuilder sbp = new StringBuilder();
		if (params != null && params.length > 0) {
			for (NVPair vp : params) {
				String pname = vp.getName();
				String pvalue = vp.getValue();

				// Pairs with a blank name or value are dropped, and names are not encoded; e.g.
				// (a, "x y") and (b, "") give "a=x+y".
				if (
						pname != null && pname.trim().length() > 0 &&
						pvalue != null && pvalue.trim().length() > 0
						) {
					if (sbp.length() > 0) {
						sbp.append("&");
					}
					sbp.append(pname + "=" + URLEncoder.encode(pvalue, CHARSET));
				}
			}
		}

		return httpPostRequest(sUrl, sbp.toString(), requestProperties);
	}

	public static HttpResponse httpPostRequest(String sUrl, String sBody, NVPair[] requestProperties) throws Exception {
		URL url = new URL(sUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");

		if (requestProperties != null && requestProperties.length > 0) {
			for (NVPair vp : requestProperties) {
				conn.setRequestProperty(vp.getName(), vp.getValue());
			}
		}

		conn.setReadTimeout(READ_TIMEOUT);
		conn.setConnectTimeout(CONNECT_TIMEOUT);

		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setDoInput(true);

		HttpResponse ret = new HttpResponse();

		DataOutputStream wr = null;

		try {
			wr = new DataOutputStream(conn.getOutputStream());
			wr.write(sBody.getBytes(CHARSET));
			wr.flush();
		} catch (Exception ex) { 
		}

		// wr is still null if getOutputStream failed; the catch absorbs closing it.
		try {wr.close();} catch (Exception ex) {};

		try {
			ret.responseCode = conn.getResponseCode();
			ret.responseMessage  = conn.getResponseMessage();
		} catch (Exception ex) {
			if (conn != null) {
				ret.responseCode = conn.getResponseCode();
				ret.responseMessage  = conn.getResponseMessage();
			}

			// A 401 is returned as a normal response so callers can check it; any other failure to
			// read the status is rethrown.
			if (ret.responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw ex;
			} 
			else {
				return ret;
			}
		}

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			ret.text = "";
			String s;
			do {
				s = br.readLine();
				if (s != null) {
					ret.text += s;
				}
			} while (s != null);
			br.close();
		} catch (Exception e) {
		}

		return ret;
	}
	
	/**
	 * Returns null on any failure and prints the stack trace; both streams are closed in finally.
	 */
	public static Bitmap loadBitmap(String url) {
		Bitmap bm = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			
			conn.setUseCaches(false);
			conn.setDoInput(true);
			
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is, 8192);
			bm = BitmapFactory.decodeStream(bis);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}
}
