/*
 * Gathers static helpers for the poker client: MD5 hex hashing, window and dialog setup on the UI
 * thread, spinner binding, and loading asset bitmaps with a scaled PNG cache on external storage.
 * It also packs card ints into suit and value bits, converts JSON arrays, reads nine-patch
 * padding, releases bitmaps and switches orientation. The methods keep no mutable state; the
 * shared fields are the constant angles, the SecureRandom instance and a no-op dialog listener.
 */
package ru.telbemex.poker.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.poker.R;

public class Tools {
	// один полный оборот - 2 * pi
	public static final float PI = (float)Math.PI;
	/**
	 * PIPI is one full turn (2π) and PI2 a quarter turn (π/2), in radians.
	 */
	public static final float PIPI = 2.0f * PI;
	public static final float PI2 = 0.5f * PI;

	public static final SecureRandom rnd = new SecureRandom();
	public static final float ANGLE_COVER = PI;
	/**
	 * Listener for dialog buttons that need no action beyond the dialog's own dismissal.
	 */
	public static final DialogInterface.OnClickListener dioclEmpty = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
		}
	};

	public static final String md5(String s) {
	    String ret = "";
	    // Any exception, such as a missing MD5 provider, leaves the empty string as the result.
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        // A null s hashes zero bytes instead of throwing.
	        if (s != null) digest.update(s.getBytes("UTF-8"));
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte bd : messageDigest) {
	            // Masking with 0xFF maps a negative byte into 0..255, and the padding keeps two
	            // digits per byte: byte -1 gives "ff", byte 10 gives "0a".
	            String h = Integer.toHexString(0xFF & bd);
	            while (h.length() < 2) h = "0" + h;
	            hexString.append(h);
	        }
	        ret = hexString.toString();
	    } catch (Exception ex) {}
	    return ret;
	}

	public static final void tuneWindow(Activity a) {
		a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before the activity sets its content view, so tuneWindow
		// belongs early in onCreate.
		a.requestWindowFeature(Window.FEATURE_NO_TITLE);
		a.requestWindowFeature(Window.FEATURE_PROGRESS);
	}

	public static final void unbindDrawables(Activity a) {
		try {
			// Starts from the content root; a missing root or any other failure is only logged.
			unbindDrawables((ViewGroup)a.findViewById(android.R.id.content));
		} catch (Exception ex) {
			Log.d("app", Log.getStackTraceString(ex));
		}
	}

	public static final void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			// Clearing the callback drops the drawable's reference back to the view.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView throws on removeAllViews, so its children are left attached.
			if (!(view instanceof AdapterView)) {
				((ViewGroup) view).removeAllViews();
			}
		}

	}

	public static final void messageBox(final Activity a, final String title, final String message, final DialogInterface.OnClickListener diocl) {
		// The dialog is built on the UI thread, so this helper can be called from background
		// threads.
		a.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(a);
				// Not cancelable, so the back key does not dismiss it; diocl runs when OK is
				// pressed.
				adb.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.ok_btn,
				 	diocl).create().show();
			}
		});
	}

	public static final void confirm(final Activity a, final String title, final String message,
		final String positiveButtonText, final DialogInterface.OnClickListener dioclPositive,
		final String negativeButtonText, final DialogInterface.OnClickListener dioclNegative) {
		// Same UI-thread posting as messageBox, with a second, negative button.
		a.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(a);
				adb.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(positiveButtonText, dioclPositive)
					.setNegativeButton(negativeButtonText, dioclNegative).create().show();
			}
		});
	}

	public static final void initSpinnerDefaultStyle(final Activity a, final int resId, final int arrayId, final AdapterView.OnItemSelectedListener oisl, final int curSelected) {
		initSpinner(a, resId, arrayId, oisl, curSelected, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item);
	}

	public static final void initSpinner(final Activity a, final int resId, final int arrayId, final AdapterView.OnItemSelectedListener oisl, final int curSelected) {
		initSpinner(a, resId, arrayId, oisl, curSelected, R.layout.vsc_spinner_item, R.layout.vsc_spinner_dropdown_item);
	}

	public static final void initSpinner(final Activity a, final int resId, final int arrayId, final AdapterView.OnItemSelectedListener oisl, final int curSelected, final int layoutId, final int dropdownlayoutid) {
			// Finds the spinner by resId and fills it from the string-array resource arrayId.
			Spinner spn = (Spinner)a.findViewById(resId);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(a,
					arrayId, layoutId);
			adapter.setDropDownViewResource(dropdownlayoutid);
			spn.setAdapter(adapter);
			// The listener is attached before setSelection, so it is already in place for the
			// initial selection.
			spn.setOnItemSelectedListener(oisl);
			spn.setSelection(curSelected);
	}

	public static final Bitmap assetsLoadScaledBitmapCache(Context ctx, String bitmapFN, float scale, boolean isVertical) {
		// No final name is given, so the result is cached under the derived key.
		return assetsLoadScaledBitmapCache(ctx, bitmapFN, null, scale, isVertical);
	}
	/** Загружает bitmap из assets, масштабирует его, расчитывает opt_sample, сохраняет
	 * файл в кэш и возвращает bitmap. При повторном вызове метода bitmap возвращается
	 * из кэша. 
	 * 
	 * @param scale - коэффициент масштабирования
	 * @param isVertical - задает префикс имени файла в кэше ("v_" или "h_")
	 */
	public static final Bitmap assetsLoadScaledBitmapCache(Context ctx, String bitmapFN, final String desired_final_name, final float scale, final boolean isVertical) {
		Bitmap ret = null;
		// The key combines the orientation prefix, the MD5 of the asset path and the hex form of
		// scale, so each asset, scale and orientation gets its own file; scale 0.5f contributes
		// "0x1.0p-1".
		String cache_fn = (isVertical ? "v_" : "h_") + md5(bitmapFN) + Float.toHexString(scale);
		File fCache = new File(ctx.getExternalCacheDir(), cache_fn);
		if (fCache.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fCache);
				ret = BitmapFactory.decodeStream(fis);
			} catch (Exception ex) {
				ret = null;
				Log.d("app", Log.getStackTraceString(ex));
			}
			// If the file could not be opened, fis is null and the resulting exception is just
			// logged. If decoding yielded null, the asset path below rebuilds the image.
			try {
				fis.close();
			} catch (Exception ex) {
				Log.d("app", Log.getStackTraceString(ex));
			}
		}
		if (ret == null) try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image bounds and allocates no pixels.
			opts.inJustDecodeBounds = true;
			AssetManager am = ctx.getAssets();
			BufferedInputStream bis = new BufferedInputStream(am.open(bitmapFN));
			BitmapFactory.decodeStream(bis, null, opts);
			bis.close();

			// Example: a 400x600 asset at scale 0.25 targets 100x150, both ratios are 4, and the
			// decode is subsampled by 4. For scale 2 both ratios round to 1, which decodes at full
			// size.
			int dstWidth = Math.round(opts.outWidth * scale);
			int dstHeight = Math.round(opts.outHeight * scale);
			// calculate best sample size based on original size and dst size
			int widthRatio  = Math.round((float) opts.outWidth  / dstWidth);
			int heightRatio = Math.round((float) opts.outHeight / dstHeight);
			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested dimensions.
			int inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;

			opts.inSampleSize = inSampleSize;

			// открываем asset заново для полного декодирования
			opts.inJustDecodeBounds = false;
			// The bounds pass consumed the first stream, so the asset is reopened for the full
			// decode.
			bis = new BufferedInputStream(am.open(bitmapFN));
			Bitmap decodedBitmap;
			decodedBitmap = BitmapFactory.decodeStream(bis, null, opts);
			bis.close();
			// The subsampled decode only approximates the target, so a filtered rescale sets the
			// exact dstWidth by dstHeight.
			ret = Bitmap.createScaledBitmap(decodedBitmap, dstWidth, dstHeight, true);
			// With a final name, the PNG is written under that name, and later calls still look it
			// up under cache_fn.
			if (desired_final_name instanceof String)
				fCache = new File(ctx.getExternalCacheDir(), desired_final_name);
			// try-with-resources closes the stream even if compress fails. Such an error is logged
			// by the outer catch, and the scaled bitmap is still returned.
			try (FileOutputStream fos = new FileOutputStream(fCache)) {
				ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			}
		} catch (Exception ex) {
			Log.d("app", "bitmapFn = " + bitmapFN);
			Log.d("app", Log.getStackTraceString(ex));
		}
		return ret;
	}

	public static final int cardSuit(final int card) {
		// Cards keep the suit in bits 4-5 and the value in bits 0-3, and negative markers such as
		// TableData.EMPTY pass through unchanged. Example: 0x2B gives suit 2 and value 11.
		return card >= 0 ? ((card >> 4) & 0x03) : card;
	}

	public static final int cardValue(final int card) {
		return card >= 0 ? (card & 0x0F) : card;
	}

	public static final int cardCard(final int tipe, final int value) {
		// Inverse of cardSuit and cardValue for non-negative cards, with inputs masked to their
		// low bits: cardCard(2, 11) gives 43 (0x2B).
		return ((tipe & 0x03) << 4) + (value & 0x0F);
	}

	public static final String sarray(final int[] a) {
		String ret = "";
		if (a == null) ret = "null"; else for (int element : a) {
			// The reference comparison with the empty literal is true only before the first
			// append, so commas fall between elements: {1, 2} gives "[1, 2]".
			ret += (ret == "" ? "" : ", ") + Integer.toString(element);
		}
		return "[" + ret + "]";
	}

	public static final int[] jsa2str(final JSONArray js) throws JSONException {
		final int[] res = new int[js.length()];
		for (int i = 0; i < js.length(); i++) {
			// getInt throws JSONException on an entry it cannot read as a number.
			res[i] = js.getInt(i);
		}
		return res;
	}

    public static <T> List<T> jsa2entities(JSONArray jsa, Converter<JSONObject, T> converter) throws JSONException {
        List<T> result = new ArrayList<>(jsa.length());
        for (int i = 0; i < jsa.length(); i++) {
            // Every element must be a JSON object; each converter result, even null, is added in
            // array order.
            T entity = converter.convert(jsa.getJSONObject(i));
            result.add(entity);
        }
        return result;
    }

    public static BigDecimal jso2BigDecimal(JSONObject jso, String fieldName) throws JSONException {
        // An absent field gives null rather than zero. The value passes through double, so valueOf
        // uses its shortest decimal string and 0.1 stays 0.1.
        return !jso.has(fieldName) ? null : BigDecimal.valueOf(jso.getDouble(fieldName));
    }

    public static String[] jsa2StringArray(JSONArray actionNames) throws JSONException {
        String[] result;
        // A null array gives null, while an empty array gives an empty one.
        if (actionNames == null) {
            result = null;
        } else {
            result = new String[actionNames.length()];
            for (int i=0; i<actionNames.length(); i++) {
                result[i] = actionNames.getString(i);
            }
        }
        return result;
    }

	public static final Rect getNinePatchPadding(byte[] chunk) {
	    // Reads the serialized chunk in native byte order, skipping three leading ints, then
	    // taking padding as left, right, top and bottom. A chunk under 28 bytes throws
	    // BufferUnderflowException.
	    ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
	    buffer.getInt(); // skip
	    buffer.getInt(); // skip
	    buffer.getInt(); // skip
	    Rect padding = new Rect();
	    padding.left = buffer.getInt();
	    padding.right = buffer.getInt();
	    padding.top = buffer.getInt();
	    padding.bottom = buffer.getInt();
	    return padding;
	}

    public static void releaseBitmaps(Bitmap... bitmaps) {
        // A null array and null entries are skipped; a recycled bitmap must not be drawn
        // afterwards.
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    public static void changeActivityOrientaion(Activity activity, int toOrientation, Runnable ifUsedCurrentActivity, Runnable ifCreatesNewActivity) {
        // Below Lollipop the orientation is set and the current-activity callback runs at once.
        // From Lollipop on, only a real change of the requested orientation runs
        // ifCreatesNewActivity; otherwise ifUsedCurrentActivity runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.setRequestedOrientation(toOrientation);
            ifUsedCurrentActivity.run();
        } else {
            int currentOrientation = activity.getRequestedOrientation();
            if (currentOrientation != toOrientation) {
                activity.setRequestedOrientation(toOrientation);
                ifCreatesNewActivity.run();
            } else {
                ifUsedCurrentActivity.run();
            }
        }
    }

    /**
     * Converts a value of type T into an instance of type R.
     *
     * @param <T> the type of the input parameter
     * @param <R> the type of the result returned by convert()
     */
    public interface Converter<T, R> {
        R convert(T jsonObject) throws JSONException;
    }

    public static DecimalFormat createDecimalFormatter() {
        // Formats whole numbers with the default locale's grouping, rounding half-even; in an
        // English locale 1234567.8 formats as "1,234,568".
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(0);
        formatter.setGroupingUsed(true);
        return formatter;
    }

}
