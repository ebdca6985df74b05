/*
 * Static helpers shared across the app for bitmap shaping, scaled asset loading with a file cache,
 * spinner and window setup, view teardown, number and array formatting, and a packed card
 * encoding. Most helpers stand alone. assetsLoadScaledBitmapCache uses md5 to name its cache files
 * and calculateInSampleSize to pick a decode step. The card helpers keep the suit in bits 4–5 and
 * the value in the low four bits of one int. Several helpers swallow exceptions and return null or
 * an empty string instead of throwing.
 */
package ru.telbemex.venturesomeclub;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.integralblue.httpresponsecache.HttpResponseCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class Tools {

	/**
	 * Installs a response cache of one tenth of the free space on the cache volume. For example, 2
	 * GiB free gives about 204 MiB.
	 */
	public static final void prepareHttpCache(Context ctx) {
		File httpCacheDir = new File(ctx.getCacheDir(), "http");
		if (!httpCacheDir.exists())
			httpCacheDir.mkdirs();

		StatFs statFs = new StatFs(httpCacheDir.getAbsolutePath());
		long httpCacheSize = ((long) statFs.getAvailableBlocks())
				* statFs.getBlockSize() / 10;

		Log.d("app", "httpCacheSize = " + httpCacheSize + " ("
				+ (httpCacheSize / (1024 * 1024)) + " MiB)");

		// The platform cache class is looked up by reflection so the code still runs where it is
		// absent. Any failure there falls back to the library backport.
		try {
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.d("app",
					"android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.");
			try {
				HttpResponseCache.install(httpCacheDir, httpCacheSize);
			} catch (Exception e) {
				Log.d("app",
						"Failed to set up com.integralblue.httpresponsecache.HttpResponseCache");
			}
		}
	}

	/**
	 * Creates a random UUID once and keeps it across launches. An existing id is never replaced.
	 */
	public static final void maintainInstallationId(SharedPreferences config) {
		String iid = config.getString("auth_installid", null);
		if (iid == null) {
			config.edit()
					.putString("auth_installid", UUID.randomUUID().toString())
					.commit();
		}
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		return getRoundedCornerBitmap(bitmap, pixels, false);
	}

	/**
	 * When square is set, a non-square source is centered in a square canvas. A 60x100 bitmap
	 * becomes 100x100 with a 20-pixel left offset. The corners are then rounded by pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels,
			boolean square) {
		int outWidth = bitmap.getWidth();
		int outHeight = bitmap.getHeight();
		int innerOffsetX = 0;
		int innerOffsetY = 0;

		if (square && outWidth != outHeight) {
			if (outHeight > outWidth) {
				outWidth = outHeight;
				innerOffsetX = (outWidth - bitmap.getWidth()) / 2;
			} else {
				outHeight = outWidth;
				innerOffsetY = (outHeight - bitmap.getHeight()) / 2;
			}
		}

		Bitmap output = Bitmap.createBitmap(outWidth, outHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff000000;
		final Paint paint = new Paint();
		final Rect outRect = new Rect(0, 0, outWidth, outHeight);
		final Rect innerRect = new Rect(innerOffsetX, innerOffsetY,
				bitmap.getWidth() + innerOffsetX, bitmap.getHeight()
						+ innerOffsetY);
		final RectF rectF = new RectF(outRect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the bitmap only where the black rounded rectangle was drawn, so the area
		// outside the corners stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, innerRect, paint);

		System.gc();

		return output;
	}

	/**
	 * Pads the source to a square whose side is its larger dimension, centers it, and masks it to
	 * the inscribed circle. Returns null if any step throws.
	 */
	public static Bitmap getCircularBitmap(Bitmap bitmap) {
		Bitmap bitmap1 = null;

		try {
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			if (bw > bh)
				bh = bw;
			if (bh > bw)
				bw = bh;
			int xofs = (bw - bitmap.getWidth()) / 2;
			int yofs = (bh - bitmap.getHeight()) / 2;

			bitmap1 = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap1);

			final Paint paint = new Paint();
			// For a 100x60 source the square is 100x100, yofs is 20, and the target rect is
			// (0,20,100,80), which keeps the original size.
			final Rect drect = new Rect(xofs, yofs, bw - xofs, bh - yofs);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff000000);
			paint.setFilterBitmap(true);
			canvas.drawCircle(bw / 2, bh / 2, bw / 2, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, null, drect, paint);

			System.gc();
		} catch (Exception e) {
			bitmap1 = null;
		}

		return bitmap1;
	}

	public static void releaseBitmaps(Bitmap... bitmaps) {
		if (bitmaps != null)
			for (Bitmap bitmap : bitmaps)
				if (bitmap != null)
					bitmap.recycle();
	}

	/**
	 * Each slot of the passed array is set to null after release. Errors on one player do not stop
	 * the rest.
	 */
	public static void releaseSounds(MediaPlayer... mps) {
		if (mps != null) {
			try {
				for (int i = 0; i < mps.length; i++) {
					try {
						if (mps[i] != null)
							mps[i].release();
						mps[i] = null;
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes. A null input hashes zero
	 * bytes, and any failure yields an empty string.
	 */
	public static final String md5(String src) {
		String s = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (src != null)
				md.update(src.getBytes("UTF-8"));
			byte[] digest = md.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte bd : digest) {
				String hex = Integer.toHexString(0xff & bd);
				// Pads each byte to two hex digits, so 0x0a becomes "0a" and not "a".
				while (hex.length() < 2)
					hex = "0" + hex;
				hexString.append(hex);
			}
			s = hexString.toString();
		} catch (Exception e) {

		}
		return s;
	}

	/**
	 * Window features must be requested before the activity sets its content view, so call this
	 * early in onCreate.
	 */
	public static final void tuneWindow(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);
	}

	public final static void unbindDrawables(Activity a) {
		try {
			unbindDrawables(a.findViewById(android.R.id.content));
		} catch (Exception e) {
			Log.d("app", Log.getStackTraceString(e));
		}
	}

	/**
	 * Walks the view tree depth-first, detaching background drawable callbacks and then removing
	 * children. AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	public final static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/*
	 * Spinner initialization
	 */
	public final static void initSpinnerDefaultStyle(Activity activity, int spnid,
			int itemsid, AdapterView.OnItemSelectedListener oisl, int selpos) {
		Tools.initSpinner(activity, spnid, itemsid, oisl, selpos,
				android.R.layout.simple_spinner_item,
				android.R.layout.simple_spinner_dropdown_item);
	}

	public final static void initSpinner(Activity activity, int spnid, int itemsid,
			AdapterView.OnItemSelectedListener oisl, int selpos) {
		Tools.initSpinner(activity, spnid, itemsid, oisl, selpos,
				R.layout.vsc_spinner_item, R.layout.vsc_spinner_dropdown_item);
	}

	/**
	 * The spinner with id spnid gets an adapter built from the string-array resource itemsid. It
	 * then gets the listener and the initial selection selpos.
	 */
	public final static void initSpinner(Activity activity, int spnid, int itemsid,
			AdapterView.OnItemSelectedListener oisl, int selpos,
			int spinnerItem, int spinnerDropdownItem) {
		Spinner spinner = (Spinner) activity.findViewById(spnid);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				activity, itemsid, spinnerItem);
		adapter.setDropDownViewResource(spinnerDropdownItem);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(oisl);
		spinner.setSelection(selpos);
	}

	/*
	 * Prepared bitmap loader
	 */
	public final static Bitmap assetsLoadScaledBitmapCache(Context context,
			String bitmapFn, float bitmapScale, boolean isVertical) {
		return assetsLoadScaledBitmapCache(context, bitmapFn, null,
				bitmapScale, isVertical);
	}

	/**
	 * Looks for a cached PNG named by orientation prefix, the MD5 of the asset name and the hex
	 * form of the scale. On a miss or a failed decode it rebuilds the bitmap from assets and
	 * writes it back. Returns null if the rebuild fails.
	 */
	public final static Bitmap assetsLoadScaledBitmapCache(Context context,
			String bitmapFn, String desiredFn, float bitmapScale,
			boolean isVertical) {
		Bitmap ret = null;

		String cacheFn = (isVertical ? "v_" : "h_") + Tools.md5(bitmapFn)
				+ Float.toHexString(bitmapScale);
		File fCache = new File(context.getExternalCacheDir(), cacheFn);
		if (fCache.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fCache);
				ret = BitmapFactory.decodeStream(fis);
			} catch (OutOfMemoryError e) {
				ret = null;
				Log.d("app", "Out of memory catched");
				Log.d("app", Log.getStackTraceString(e));
			} catch (Exception e) {
				ret = null;
				Log.d("app", Log.getStackTraceString(e));
			}

			try {
				fis.close();
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		}

		if (ret == null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image dimensions so the sample size can be chosen
				// before any pixels are allocated.
				options.inJustDecodeBounds = true;
				AssetManager am = context.getAssets();
				BufferedInputStream input = new BufferedInputStream(
						am.open(bitmapFn));
				BitmapFactory.decodeStream(input, null, options);
				input.close();

				int destWidth = Math.round(options.outWidth * bitmapScale);
				int destHeight = Math.round(options.outHeight * bitmapScale);
				options.inSampleSize = Tools.calculateInSampleSize(options,
						destWidth, destHeight);
				options.inJustDecodeBounds = false;

				BufferedInputStream decodeInput = new BufferedInputStream(
						am.open(bitmapFn));
				Bitmap bdecoded = BitmapFactory.decodeStream(decodeInput, null,
						options);
				decodeInput.close();
				// The subsampled bitmap is then scaled exactly to the target size. The
				// intermediate bitmap is recycled unless createScaledBitmap returned the same
				// object.
				ret = Bitmap.createScaledBitmap(bdecoded, destWidth,
						destHeight, true);
				if (ret != bdecoded)
					bdecoded.recycle();

				System.gc();

				// A non-null desiredFn replaces the computed cache name for the written file only.
				// The lookup above always uses the computed name.
				if (desiredFn instanceof String)
					fCache = new File(context.getExternalCacheDir(), desiredFn);
				FileOutputStream fos = new FileOutputStream(fCache);
				try {
					ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request. For
	 * 2000x1000 requested at 400x200: 500>200 and 1000>400 gives 2, 250>200 and 500>400 gives 4,
	 * then 125 fails, so the result is 4.
	 */
	static public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while (((halfHeight / inSampleSize) > reqHeight)
					&& ((halfWidth / inSampleSize) > reqWidth)) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Negative cards such as placeholders pass through unchanged in cardSuit and cardValue. For
	 * example cardCard(2, 11) is 43, which gives suit 2 and value 11.
	 */
	public static final int cardSuit(int card) {
		if (card < 0)
			return card;
		return (card >> 4) & 3;
	}

	public static final int cardValue(int card) {
		if (card < 0)
			return card;
		return card & 15;
	}

	public static final int cardCard(int suit, int value) {
		return ((suit & 3) << 4) + (value & 15);
	}

	/**
	 * Formats as "[1, 2, 3]". A null array gives "[null]" and an empty one gives "[]".
	 */
	public static final String sarray(int[] src) {
		String ret = "";
		if (src == null)
			ret = "null";
		else {
			for (int i : src) {
				ret += (ret == "" ? "" : ", ") + Integer.toString(i);
			}
		}
		return "[" + ret + "]";
	}

	/**
	 * Throws JSONException if an element cannot be read as an int.
	 */
	public static final int[] jsa2str(JSONArray jsa) throws JSONException {
		int[] ret = new int[jsa.length()];
		for (int i = 0; i < jsa.length(); i++) {
			ret[i] = jsa.getInt(i);
		}
		return ret;
	}

	/** 9 patch padding **/
	public static final Rect getNinePatchPadding(byte[] chunk) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(chunk).order(
				ByteOrder.nativeOrder());
		// skip the three header ints preceding the padding
		byteBuffer.getInt();
		byteBuffer.getInt();
		byteBuffer.getInt();
		Rect ret = new Rect();
		// The padding ints follow in the order left, right, top, bottom, read in native byte
		// order.
		ret.left = byteBuffer.getInt();
		ret.right = byteBuffer.getInt();
		ret.top = byteBuffer.getInt();
		ret.bottom = byteBuffer.getInt();
		return ret;
	}

	public static boolean objEquals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	public static ViewGroup prepareButton(View v, int btn_id,
			View.OnClickListener ocl, boolean isEnabled) {
		ViewGroup vg = (ViewGroup) v.findViewById(btn_id);
		if (vg != null) {
			vg.setOnClickListener(ocl);
			vg.setEnabled(isEnabled);
		}
		return vg;
	}

	/**
	 * Divides by 1000 until three digits remain and appends one decimal digit from the last
	 * remainder when it is at least 100. So 1234567 gives "1.2M", 1500 gives "1.5K", and 1050
	 * gives "1K".
	 */
	public static final String formatPoints(long points) {
		String[] pfx = { "", "K", "M", "G", "T", "P", "E", "Z", "Y" };
		int r = 0;
		long pmod = 0;
		while (points > 999) {
			pmod = points % 1000;
			points /= 1000;
			r++;
			if (r >= pfx.length)
				return "REACH!";
		}
		StringBuilder ret = new StringBuilder();
		ret.append(points);
		if (pmod > 99) {
			ret.append(".").append((pmod / 100));
		}
		ret.append(pfx[r]);
		return ret.toString();
	}

	public static final String formatMaxValue(long value, long max) {
		return (value > max) ? (max + "+") : ("" + value);
	}

	/**
	 * Returns the parent fragment, or the fragment itself when it has none. Returns null if the
	 * lookup throws.
	 */
	public static final Fragment parentFragmentOf(Fragment fragment) {
		Fragment ret = null;
		try {
			ret = fragment.getParentFragment();
			if (ret == null)
				ret = fragment;
		} catch (Exception e) {
		}
		return ret;
	}
}
