/*
 * Holds shared settings and helpers for the card game, grouped into nested static classes. CLUB
 * reads the club app's provider settings from an assets file and then starts or checks that app
 * through intents, TOOLS loads scaled bitmaps through a disk cache in the external cache
 * directory, extracts zip entries, builds dialogs and spinners, and detaches views, and GFX and
 * ANIMS hold the index constants and timings the game screens use. The top-level fields give the
 * 1920x1080 design size that PlayerSite scales seat coordinates from, plus asset name tables and
 * one Random that all callers share.
 */
package ru.telbemex.durak.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import ru.telbemex.poker.R;

public class P {

	public static final class CLUB {
		/**
		 * Request code that checkClubActivityExists starts the club app with, so its answer comes
		 * back to the caller's onActivityResult under this code.
		 */
		public static final int CHECK_RESULT = 1001;

		public static final String ClubPackage = "ru.telbemex.venturesomeclub";

		public static final String GameId = "durak";

		/**
		 * Defaults that init overwrites from the assets file, so init must run before
		 * checkClubActivityExists or start if those values matter.
		 */
		public static String provider = "market";
		public static String AppPageUrl = "market://details?id="+ClubPackage;

		public static final int[] BETS = {10, 25, 100, 250, 400, 500, 1000, 5000, 10000, 25000, 50000, 100000, 200000, 500000};
		
		/**
		 * Reads package.json from assets line by line into one string and parses it as JSON. Any
		 * failure is silently ignored and the defaults stay; because provider is assigned before
		 * AppPageUrl is read, a file lacking AppPageUrl still changes provider.
		 */
		public static final void init(Context context) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("package.json")));
				StringBuilder sb = new StringBuilder();
		        String line = br.readLine();
				while (line != null) {
			        sb.append(line);
			        sb.append("\r\n");
					line = br.readLine();
				}
				br.close();
				JSONObject json = new JSONObject(sb.toString());
				provider = json.getString("provider");
				AppPageUrl = json.getString("AppPageUrl");
			} catch (Exception e) {}
		}
		
		public static final boolean checkClubActivityExists(Activity activity) {
			try {
				// getPackageInfo throws when the club package is not installed, which lands in the
				// catch and returns false before any intent is sent.
				activity.getPackageManager().getPackageInfo(ClubPackage, PackageManager.GET_ACTIVITIES);
				Intent intent = new Intent(ClubPackage+".CHECKCLIENT");
				intent.putExtra("provider", provider);
				intent.putExtra("GameId", GameId);
				intent.putExtra("versionCode", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
				// True only means the check request was started; the club app's answer arrives
				// later through onActivityResult.
				activity.startActivityForResult(intent, CHECK_RESULT);
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
				return false;
			}
			return true;
		}
		
		/**
		 * params are read as name/value pairs: a pair is added as a string extra only when its
		 * name is a non-empty String and its value is non-null, and an odd trailing element is
		 * dropped. For example start(a, -1, "bet", 100, "x") adds bet="100" and ignores "x". Any
		 * exception, such as the club app being absent, returns false.
		 */
		public static final boolean start(Activity activity, int requestCode, Object... params) {
			try {
	            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(ClubPackage);
	            if (params != null && params.length > 1) {
	            	for (int i = 0; i < params.length/2; i++) {
	                	if (params[i*2] != null && (params[i*2] instanceof String) && params[i*2+1] != null) {
	                		String pname = (String)params[i*2];
	                		String pvalue = params[i*2+1].toString();
	                		if (pname.length() > 0)
	                			intent.putExtra(pname, pvalue);
	                	}
	                }
	            }
                // A negative requestCode starts the app with no result expected; zero or more asks
                // for a result under that code.
                if (requestCode < 0) 
	                activity.startActivity(intent);
                else 
	                activity.startActivityForResult(intent, requestCode);
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}
	
	public static final class TOOLS {
		/**
		 * Listener that does nothing, for a dialog button that only needs to close the dialog.
		 */
		public static final DialogInterface.OnClickListener dioclEmpty = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		/**
		 * Cache key combines orientation prefix, the MD5 of the asset name and the scale in hex,
		 * so each asset, scale and orientation gets its own PNG. A cached file that fails to open
		 * or decode leaves ret null and falls through to rebuilding it from the asset. On any
		 * failure during rebuild, null is returned and the cache file may not be written.
		 */
		public static final Bitmap assetsLoadScaledBitmapCache(final Activity activity, final String bitmapFn, float bitmapScale, boolean isVertical) {
			Bitmap ret = null;
			String cacheFn = (isVertical ? "v_" : "h_")+md5(bitmapFn)+Float.toHexString(bitmapScale);
			File fCache = new File(activity.getExternalCacheDir(), cacheFn);
			if (fCache.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fCache);
					ret = BitmapFactory.decodeStream(fis);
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
					AssetManager am = activity.getAssets();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// First pass decodes only the bounds to learn the full size without allocating
					// pixels.
					options.inJustDecodeBounds = true;
					BufferedInputStream is = new BufferedInputStream(am.open(bitmapFn));
					BitmapFactory.decodeStream(is, null, options);
		            is.close();
		            int destWidth = Math.round((float)options.outWidth*bitmapScale);
		            int destHeight = Math.round((float)options.outHeight*bitmapScale);
		            // inSampleSize takes the smaller of the two rounded ratios so the subsampled
		            // image never drops below the target size on either axis. Example: 1920x1080
		            // at scale 0.5 gives 960x540, both ratios 2, so the image is decoded at half
		            // size and then scaled to exactly 960x540.
		            int wr=Math.round((float)options.outWidth/(float)destWidth), hr=Math.round((float)options.outHeight/(float)destHeight);
		            options.inSampleSize = (hr < wr ? hr : wr);
		            options.inJustDecodeBounds = false;
					is = new BufferedInputStream(am.open(bitmapFn));
					ret = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), destWidth, destHeight, true);
		            is.close();
					FileOutputStream fos = new FileOutputStream(fCache);
		            ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
		            fos.flush();
		            fos.close();
				} catch (Exception ex) {
					Log.d("app", "bitmapFn = "+bitmapFn);
					Log.d("app", Log.getStackTraceString(ex));
				}
			}
			return ret;
		}

		/**
		 * Same cache and two-pass scaling as assetsLoadScaledBitmapCache, but the source is an
		 * entry in the given zip instead of an asset.
		 */
		public static final Bitmap zipLoadScaledBitmapCache(final Activity activity, ZipFile zip, final String bitmapFn, float bitmapScale, boolean isVertical) {
			Bitmap ret = null;
			String cacheFn = (isVertical ? "v_" : "h_")+md5(bitmapFn)+Float.toHexString(bitmapScale);
			File fCache = new File(activity.getExternalCacheDir(), cacheFn);
			if (fCache.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fCache);
					ret = BitmapFactory.decodeStream(fis);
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
					options.inJustDecodeBounds = true;
					ZipEntry ze = zip.getEntry(bitmapFn);
					BufferedInputStream is = new BufferedInputStream(zip.getInputStream(ze));
					BitmapFactory.decodeStream(is, null, options);
		            is.close();
		            int destWidth = Math.round((float)options.outWidth*bitmapScale);
		            int destHeight = Math.round((float)options.outHeight*bitmapScale);
		            int wr=Math.round((float)options.outWidth/(float)destWidth), hr=Math.round((float)options.outHeight/(float)destHeight);
		            options.inSampleSize = (hr < wr ? hr : wr);
		            options.inJustDecodeBounds = false;
					is = new BufferedInputStream(zip.getInputStream(ze));
					ret = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), destWidth, destHeight, true);
		            is.close();
					FileOutputStream fos = new FileOutputStream(fCache);
		            ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
		            fos.flush();
		            fos.close();
				} catch (Exception ex) {
					Log.d("app", "bitmapFn = "+bitmapFn);
					Log.d("app", Log.getStackTraceString(ex));
				}
			}
			return ret;
		}

		private static final Vector<FileInputStream> fdStreams = new Vector<FileInputStream>();

		/**
		 * Extracts a zip entry to the external cache under its own name and returns a descriptor
		 * to it. The stream behind the descriptor is kept open in fdStreams, so no finalizer closes
		 * it and it stays valid for the caller. An existing file is reused as is. Returns null when
		 * the entry is missing or anything fails.
		 */
		public static final FileDescriptor zipGetFDCache(final Activity activity, ZipFile zip, final String fn) {
			File fCache = new File(activity.getExternalCacheDir(), fn);
			// If the cached file exists but cannot be opened, control falls through and the entry
			// is extracted again over it.
			if (fCache.exists()) {
				try {
					FileInputStream fis = new FileInputStream(fCache);
					fdStreams.add(fis);
					return fis.getFD();
				} catch (Exception e1) {}
			}
			try {
				ZipEntry ze = zip.getEntry(fn);
				if (ze != null) {
					BufferedInputStream is = new BufferedInputStream(zip.getInputStream(ze));
					FileOutputStream fos = new FileOutputStream(fCache, false); 
					int count;
					byte data[] = new byte[4096];
					while ((count = is.read(data)) != -1) {
						fos.write(data, 0, count);
					}
					is.close();
					fos.close();
					FileInputStream fis = new FileInputStream(fCache);
					fdStreams.add(fis);
					return fis.getFD();
				}
			} catch (Exception e2) {}
			return null;
		}

		/**
		 * Returns the MD5 of the UTF-8 bytes as lowercase hex, two digits per byte; a null src
		 * hashes no input at all. Example: byte -1 becomes "ff" through the 0xFF mask, byte 5
		 * becomes "5" and is padded to "05". Any exception gives an empty string.
		 */
		public static final String md5(final String src) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				if (src != null)
					md.update(src.getBytes("UTF-8"));
				byte[] raw = md.digest();
				StringBuilder hash = new StringBuilder();
				for (byte hd : raw) {
					String hstr = Integer.toHexString(0x000000FF & hd);
					while (hstr.length() < 2) {
						hstr = "0" + hstr;
					}
					hash.append(hstr);
				}
				return hash.toString();
			} catch (Exception e) {
				return "";
			}
		}

		/**
		 * requestWindowFeature must be called before the activity sets its content view, so this
		 * has to run early in onCreate.
		 */
		public static final void tuneWindow(final Activity activity) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		}

		/**
		 * Posts to the UI thread so it can be called from any thread. The dialog is not
		 * cancelable, so it closes only through its OK button, whose listener may be dioclEmpty.
		 */
		public static final void messageBox(final Activity activity, final String title, final String msg, final DialogInterface.OnClickListener diocl) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
					adb.setTitle(title)
					.setMessage(msg).setCancelable(false)
			         .setPositiveButton(R.string.ok_btn, diocl)
			         .create().show();
				}
			});
		}

		public static final void confirm(final Activity activity, final String title, final String msg,
				final String positiveText, final DialogInterface.OnClickListener dioclPositive,
				final String negativeText, final DialogInterface.OnClickListener dioclNegative) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
					adb.setTitle(title)
					.setMessage(msg).setCancelable(false)
			         .setPositiveButton(positiveText, dioclPositive)
			         .setNegativeButton(negativeText, dioclNegative)
			         .create().show();
				}
			});
		}

		/**
		 * Both short forms delegate to the full initSpinner: this one with the platform's stock
		 * spinner layouts, the next with the app's own layouts.
		 */
		public static final void initSpinnerDefaultStyle(Activity activity, int spnid, int itemsid, AdapterView.OnItemSelectedListener oisl, int selpos) {
			initSpinner(activity, spnid, itemsid, oisl, selpos, android.R.layout.simple_spinner_item,
					android.R.layout.simple_spinner_dropdown_item);
		}

		public static final void initSpinner(Activity activity, int spnid, int itemsid, AdapterView.OnItemSelectedListener oisl, int selpos) {
			initSpinner(activity, spnid, itemsid, oisl, selpos, R.layout.vsc_spinner_item,
					R.layout.vsc_spinner_dropdown_item);
		}

		/**
		 * Fills the spinner from a string-array resource, attaches the listener and then selects
		 * selpos, which must be a valid index into that array.
		 */
		public static final void initSpinner(final Activity activity, final int spnid, final int itemsid, final AdapterView.OnItemSelectedListener oisl,
				final int selpos, final int spinnerItem, final int spinnerDropdownItem) {
			Spinner spinner = (Spinner) activity.findViewById(spnid);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, itemsid, spinnerItem);
	        adapter.setDropDownViewResource(spinnerDropdownItem);
	        spinner.setAdapter(adapter);
	        spinner.setOnItemSelectedListener(oisl);
	        spinner.setSelection(selpos);
		}

		/**
		 * Formats an int array as "[1, 2, 3]"; an empty array gives "[]" and null gives "[null]".
		 */
		public static final String sarray(final int[] src) {
			String ret = "";
			if (src == null) {
				ret = "null";
			} else {
				for (int i : src) {
					ret = ret+(ret == "" ? "" : ", ")+Integer.toString(i);
				}
			}
			return "["+ret+"]";
		}

		/**
		 * Starts the recursive unbind at the activity's content root; a failure there is logged
		 * and does not propagate.
		 */
		public static final void unbindDrawables(Activity a) {
			try {
				unbindDrawables((ViewGroup)a.findViewById(android.R.id.content));
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		}

		/**
		 * Depth first: children are unbound before their parent removes them. AdapterView is
		 * skipped for removeAllViews because that class does not support removing its children
		 * that way.
		 */
		public static final void unbindDrawables(View view) {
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
	}
	
	public static final class GFX {
		/**
		 * The ${command}, ${game_id} and ${install_id} placeholders are meant to be replaced
		 * before the address is requested.
		 */
		public static final String RESOURCE_GET_URL = "http://games.example/androidres/get.php?c=${command}&game_id=${game_id}&install_id=${install_id}";

		public static final int MIN_VERSION = 1;

		/**
		 * Non-negative button values index BUTTON_NAMES, and BUTTON_COUNT matches its length; the
		 * negative values are states, not indices.
		 */
		public static final int BUTTON_NONE     = -1;
		public static final int BUTTON_ALL_DISABLED = -2;
		public static final int BUTTON_DEFEND   = 0;
		public static final int BUTTON_END      = 1;
		public static final int BUTTON_GET      = 2;
		public static final int BUTTON_PASS     = 3;
		public static final int BUTTON_PASSTHEBUCK = 4;
		public static final int BUTTON_COUNT       = 5;
		public static final int BUTTON_NOT_NEED = -3;
		
		public static final String[] BUTTON_NAMES = {"defend", "end", "get", "pass", "passthebuck"};
		
		/**
		 * Each annotation value indexes ANNOTATION_NAMES at the same position.
		 */
		public static final int ANNOTATION_ATTACK   = 0;
		public static final int ANNOTATION_DEFEND   = 1;
		public static final int ANNOTATION_DONE     = 2;
		public static final int ANNOTATION_GOT      = 3;
		public static final int ANNOTATION_THROWIN  = 4;
		public static final int ANNOTATION_YOURTURN = 5;
		public static final int ANNOTATION_PASSTHEBUCK = 6;
		public static final int ANNOTATION_PLUS1 = 7;
		public static final int ANNOTATION_PLUS2 = 8;
		public static final int ANNOTATION_PLUS3 = 9;
		public static final int ANNOTATION_FOOL = 10;
		
		public static final String[] ANNOTATION_NAMES = {"attack", "defend", "done", "got", "throwin", "yourturn", "passthebuck", "plus1", "plus2", "plus3", "fool"};
		
		/**
		 * Derived from the array, so adding a name keeps the count in step.
		 */
		public static final int ANNOTATION_COUNT = ANNOTATION_NAMES.length;
	}
	
	public static final class ANIMS {
		public static final long PACK_TO_PLAYER = 700;
		public static final long PACK_TO_PLAYER_DELAY = 200;
		public static final long PLAYER_TO_TABLE = 500;
	}

	/**
	 * Design resolution that PlayerSite.hpos and vpos scale every seat coordinate from.
	 */
	public static final int ORIGINAL_BG_WIDTH = 1920;
	public static final int ORIGINAL_BG_HEIGHT = 1080;
	public static final long DEFAULT_DIALOG_DURATION = 10000;

	public static final int CHAT_BUTTON_ORIGINAL_SIDE_DP = 56;
	public static final int SOUNDOFF_ORIGINAL_SIDE_DP = 28;

	public static final String[] TABLE_NAMES = {"table1", "table4", "table7", "table11"};

	public static final String[] COVER_NAMES = {"cover1.png", "cover2.png", "cover3.png", "cover4.png", "cover4.png"};

	public static final String[] DECK_NAMES = {"default", "lowres"};
	
	public static final int BASE_USERPIC_SIDE_DIP = 100;
	
	public static final int PLAYER_TOUCH_LASTMSG_RADIUS_DP = 50;
	
	public static final float PI2 = (float)(2.0*Math.PI);

	/**
	 * One Random instance shared by all callers.
	 */
	public static final Random rnd = new Random();
}
