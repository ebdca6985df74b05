/*
 * Each getImage call starts a new thread that runs loadBitmap and posts the result back through
 * the handler. Nothing is cached in memory here, and nothing is cancelled. The callback gets
 * either a Bitmap or null. Connecting and reading each time out after ten seconds.
 */
package ru.telbemex.venturesomeclub.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a picture on a thread of its own and hands it to the callback through the given
 * handler, so the callback runs on that handler's thread.
 */
public class ImageLoader {

	/**
	 * Milliseconds, passed to setReadTimeout.
	 */
	private static final int READ_TIMEOUT = 10000;
	/**
	 * Milliseconds, passed to setConnectTimeout.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	public interface OnImageLoadedCallback {
		public void OnImageLoaded(Bitmap bitmap);
	}

	/**
	 * headerNameValuePairs go as request headers, name then value, e.g. "Cache-Control", "max-age=0".
	 * The callback gets null when the download fails or the data is not a picture.
	 */
	public static void getImage(final String url, final Handler handler, final OnImageLoadedCallback cb, final String... headerNameValuePairs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, headerNameValuePairs);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the handler's thread, so the callback may touch views when the
						// handler belongs to the UI thread.
						cb.OnImageLoaded(bitmap);
					}
				});
			}
		}).start();
	}

	private static Bitmap loadBitmap(String url, String[] headerNameValuePairs) {
		Bitmap bm = null;
		InputStream is = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			// The response cache that Tools.prepareHttpCache installs is used; max-age=0 makes it
			// revalidate with the server.
			conn.setUseCaches(true);
			conn.setDoInput(true);
			// Headers are read two at a time. An odd last name with no value is skipped, because i
			// + 1 must be in range.
			for (int i = 0; i + 1 < headerNameValuePairs.length; i += 2) {
				conn.setRequestProperty(headerNameValuePairs[i], headerNameValuePairs[i + 1]);
			}

			conn.connect();
			is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and that null reaches the
			// callback as is.
			bm = BitmapFactory.decodeStream(new BufferedInputStream(is, 8192));
		} catch (Exception ex) {
			Log.d("app", "ImageLoader: " + url + ": " + ex);
		} catch (OutOfMemoryError e) {
			// A picture too big for memory gives null instead of ending the loader thread with an
			// error.
			bm = null;
			Log.d("app", "Out of memory catched");
		} finally {
			// Closes the stream on success and on failure alike, and ignores errors from close.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return bm;
	}
}
