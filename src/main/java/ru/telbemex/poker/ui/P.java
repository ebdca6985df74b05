/*
 * Static helpers and constants for a poker game's Android screens, grouped into nested classes.
 * TOOLS loads scaled bitmaps from assets or a zip and caches them as PNG files in the external
 * cache directory. It also copies zip entries to that directory to hand out file descriptors,
 * shows dialogs on the UI thread, fills spinners, reads nine-patch padding and detaches view
 * drawables. CONFIG keeps user settings in mutable static fields and saves them to a private file
 * through SmartXML attributes. CLUB reads provider details from a bundled JSON asset and launches
 * the companion club package, while GFX, ANIMS and the top-level fields fix indices, names,
 * durations and reference sizes.
 */
package ru.telbemex.poker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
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
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import ru.telbemex.poker.R;

public class P {

	public static final class TOOLS {

		/**
		 * A listener that does nothing, for dialog buttons whose only job is to close the dialog.
		 */
		public static final DialogInterface.OnClickListener dioclEmpty = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		/**
		 * Returns null if both the cache and the asset decode fail, and every error is only
		 * logged.
		 */
		public static final Bitmap assetsLoadScaledBitmapCache(final Activity activity, final String bitmapFn,
				final float bitmapScale, final boolean isVertical) {

			Bitmap ret = null;

			// The cache key joins orientation, the MD5 of the asset name and the scale in hex. For
			// example, a scale of 0.5f adds "0x1.0p-1", so each name, scale and orientation gets
			// its own file.
			String cacheFn = (isVertical ? "v_" : "h_") + md5(bitmapFn) + Float.toHexString(bitmapScale);
			File fCache = new File(activity.getExternalCacheDir(), cacheFn);

			if (fCache.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fCache);
					ret = BitmapFactory.decodeStream(fis);
				} catch (Exception ex) {
					ret = null;
					Log.d("app", Log.getStackTraceString(ex));
				}
				try {
					fis.close();
				} catch (Exception ex) {
					Log.d("app", Log.getStackTraceString(ex));
				}
			}

			if (ret == null) {
				try {
					AssetManager am = activity.getAssets();

					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the image size, so no pixels are allocated before
					// the sample size is known.
					options.inJustDecodeBounds = true;

					BufferedInputStream is = new BufferedInputStream(am.open(bitmapFn));
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();

					int destWidth = Math.round(options.outWidth * bitmapScale);
					int destHeight = Math.round(options.outHeight * bitmapScale);

					int wr = Math.round(((float) options.outWidth) / destWidth);
					int hr = Math.round(((float) options.outHeight) / destHeight);
					// inSampleSize is the rounded shrink ratio. At 1920 wide and scale 0.5 the
					// target is 960, so wr is 2 and the decode is at half size. At scale 0.4 the
					// target is 768 and wr is round(2.5), which is 3. Any scale above about 0.67
					// gives 1, a full-size decode.
					options.inSampleSize = Math.min(wr, hr);
					options.inJustDecodeBounds = false;

					BufferedInputStream is1 = new BufferedInputStream(am.open(bitmapFn));
					bitmap = BitmapFactory.decodeStream(is1, null, options);

					// The subsampled bitmap is only near the target, so it is resized to exactly
					// destWidth by destHeight before being cached.
					ret = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
					is1.close();
					FileOutputStream fos = new FileOutputStream(fCache);
					// PNG is lossless, so the quality value of 100 does not change the output, and
					// the cached copy matches what was returned.
					ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (Exception ex) {
					Log.d("app", "bitmapFn = " + bitmapFn);
					Log.d("app", Log.getStackTraceString(ex));
				}
			}

			return ret;
		}

		/**
		 * Works like assetsLoadScaledBitmapCache, with the image bytes taken from a zip entry
		 * instead of the asset manager. An absent entry or any decode error ends with only a log
		 * line.
		 */
		public static final Bitmap zipLoadScaledBitmapCache(final Activity activity, final ZipFile zip,
				final String bitmapFn, final float bitmapScale, final boolean isVertical) {

			Bitmap ret = null;

			String cacheFn = (isVertical ? "v_" : "h_") + md5(bitmapFn) + Float.toHexString(bitmapScale);
			File fCache = new File(activity.getExternalCacheDir(), cacheFn);

			if (fCache.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fCache);
					ret = BitmapFactory.decodeStream(fis);
				} catch (Exception ex) {
					ret = null;
					Log.d("app", Log.getStackTraceString(ex));
				}
				try {
					fis.close();
				} catch (Exception ex) {
					Log.d("app", Log.getStackTraceString(ex));
				}
			}

			if (ret == null) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;

					// The entry is opened twice because the bounds-only pass consumes its stream.
					ZipEntry ze = zip.getEntry(bitmapFn);
					BufferedInputStream is = new BufferedInputStream(zip.getInputStream(ze));
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();

					int destWidth = Math.round(options.outWidth * bitmapScale);
					int destHeight = Math.round(options.outHeight * bitmapScale);

					int wr = Math.round(((float) options.outWidth) / destWidth);
					int hr = Math.round(((float) options.outHeight) / destHeight);
					options.inSampleSize = Math.min(wr, hr);
					options.inJustDecodeBounds = false;

					BufferedInputStream is1 = new BufferedInputStream(zip.getInputStream(ze));
					bitmap = BitmapFactory.decodeStream(is1, null, options);

					ret = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
					is1.close();
					FileOutputStream fos = new FileOutputStream(fCache);
					ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (Exception ex) {
					Log.d("app", "bitmapFn = " + bitmapFn);
					Log.d("app", Log.getStackTraceString(ex));
				}
			}

			return ret;
		}

		/** Streams behind the descriptors that zipGetFDCache returns, kept open so no finalizer closes them. */
		private static final Vector<FileInputStream> fdStreams = new Vector<FileInputStream>();

		/**
		 * The cache file is named exactly as the zip entry. An existing copy is opened as is,
		 * without any check against the zip.
		 */
		public static final FileDescriptor zipGetFDCache(final Activity activity, final ZipFile zip, final String fn) {

			File fCache = new File(activity.getExternalCacheDir(), fn);
			// If opening the cached file fails, control falls through and the entry is copied from
			// the zip again.
			if (fCache.exists()) {
				try {
					FileInputStream fis = new FileInputStream(fCache);
					fdStreams.add(fis);
					return fis.getFD();
				} catch (Exception ex) {
				}
			}

			try {
				ZipEntry ze = zip.getEntry(fn);
				if (ze != null) {
					// The copy goes to a side file, which becomes the cache file only once complete.
					// append is false, so a partial earlier copy is replaced. A missing entry or
					// any I/O error returns null.
					File fPart = new File(activity.getExternalCacheDir(), fn + ".part");
					try (BufferedInputStream input = new BufferedInputStream(zip.getInputStream(ze));
							FileOutputStream output = new FileOutputStream(fPart, false)) {

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}
					}
					fPart.renameTo(fCache);
					FileInputStream fis = new FileInputStream(fCache);
					fdStreams.add(fis);
					return fis.getFD();
				}
			} catch (Exception ex) {
			}
			return null;
		}

		/**
		 * Returns the MD5 digest as 32 lowercase hex digits. A null src hashes zero bytes, and any
		 * exception gives back an empty string.
		 */
		public static final String md5(final String src) {
			String s = "";
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				if (src != null)
					md.update(src.getBytes("UTF-8"));

				byte[] res = md.digest();

				StringBuilder sb = new StringBuilder();
				for (byte bd : res) {
					// Masking with 0xFF turns a negative byte such as -1 into 255, which is "ff".
					// The loop then pads single digits, so 0x0A becomes "0a".
					String hex = Integer.toHexString(0xFF & bd);
					while (hex.length() < 2)
						hex = "0" + hex;
					sb.append(hex);
				}
				s = sb.toString();
			} catch (Exception ex) {
			}

			return s;
		}

		public static final void tuneWindow(final Activity activity) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Android requires window features to be requested before the content view is set, so
			// this must run before setContentView.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		}

		public static final void messageBox(final Activity activity, final String title, final String msg,
				final DialogInterface.OnClickListener diocl) {
			// Posting to the UI thread lets worker threads call this. The dialog is not
			// cancelable, so only the OK button closes it.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
					adb.setTitle(title).setMessage(msg).setCancelable(false)
							.setPositiveButton(R.string.ok_btn, diocl).create().show();

				}
			});
		}

		public static final void confirm(final Activity activity, final String title, final String msg,
				final String positiveText, final DialogInterface.OnClickListener dioclPositive,
				final String negativeText, final DialogInterface.OnClickListener dioclNegative) {
			// Like messageBox but with two buttons. Back or outside taps cannot dismiss it, so one
			// of the two listeners decides what happens next.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
					adb.setTitle(title).setMessage(msg).setCancelable(false)
							.setPositiveButton(positiveText, dioclPositive)
							.setNegativeButton(negativeText, dioclNegative).create().show();

				}
			});
		}

		/**
		 * Uses the platform's stock spinner row layouts. The overload below uses the app's own
		 * layouts, and both delegate to the full version.
		 */
		public static final void initSpinnerDefaultStyle(final Activity activity, int spnid, int itemsid,
				AdapterView.OnItemSelectedListener oisl, int selpos) {
			initSpinner(activity, spnid, itemsid, oisl, selpos, android.R.layout.simple_spinner_item,
					android.R.layout.simple_spinner_dropdown_item);
		}

		public static final void initSpinner(final Activity activity, int spnid, int itemsid,
				AdapterView.OnItemSelectedListener oisl, int selpos) {
			initSpinner(activity, spnid, itemsid, oisl, selpos, R.layout.vsc_spinner_item,
					R.layout.vsc_spinner_dropdown_item);
		}

		/**
		 * spnid is the Spinner's view id and itemsid a string-array resource. The listener is
		 * attached before the initial selection selpos is applied.
		 */
		public static final void initSpinner(final Activity activity, int spnid, int itemsid,
				AdapterView.OnItemSelectedListener oisl, int selpos, int spinnerItem, int spinnerDropdownItem) {
			Spinner spinner = (Spinner) activity.findViewById(spnid);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, itemsid, spinnerItem);
			adapter.setDropDownViewResource(spinnerDropdownItem);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(oisl);
			spinner.setSelection(selpos);
		}

		/**
		 * Formats an int array as "[1, 2]". An empty array gives "[]" and a null array gives
		 * "[null]".
		 */
		public static final String sarray(int[] src) {
			String ret = "";

			if (src == null)
				ret = "null";
			else {
				for (int i : src) {
					ret += ((ret == "") ? "" : ", ") + Integer.toString(i);
				}
			}

			return "[" + ret + "]";
		}

		/**
		 * Reads a nine-patch chunk in native byte order. After the 12-byte header come four ints
		 * in the order left, right, top, bottom. A chunk shorter than 28 bytes makes getInt throw.
		 */
		public static final Rect getNinePatchPadding(byte[] chunk) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
			// skip the three leading header ints
			byteBuffer.getInt();
			byteBuffer.getInt();
			byteBuffer.getInt();
			Rect ret = new Rect();
			ret.left = byteBuffer.getInt();
			ret.right = byteBuffer.getInt();
			ret.top = byteBuffer.getInt();
			ret.bottom = byteBuffer.getInt();
			return ret;
		}

		/**
		 * Starts from the activity's content root. A missing or non-ViewGroup root throws inside,
		 * and the exception is only logged.
		 */
		public static final void unbindDrawables(final Activity activity) {
			try {
				ViewGroup ll = (ViewGroup) activity.findViewById(android.R.id.content);
				unbindDrawables(ll);
			} catch (Exception ex) {
				Log.d("app", Log.getStackTraceString(ex));
			}
		}

		/**
		 * Works depth first. Clearing each background's callback stops the drawable from holding
		 * its view. Children are visited before removal, because removal changes the child count.
		 */
		public static final void unbindDrawables(View view) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}

				// AdapterView rejects removeAllViews with an UnsupportedOperationException, so
				// adapter-backed groups keep their children.
				if (!(view instanceof AdapterView)) {
					((ViewGroup) view).removeAllViews();
				}
			}
		}
	}

	/**
	 * Settings live in static fields shared by the whole process. saveConfig writes them and
	 * loadConfig reads them back.
	 */
	public static final class CONFIG {
		public static int COLLATION = 1;
		public static int SORT = 0;
		public static int TABLE_NUM = 0;
		public static int PACK_NUM = 0;
		public static int COVER_NUM = 0;
		public static int LOCALE_NUM = 0;
		public static boolean SOUND = true;

		/**
		 * Set after any load attempt, even a failed one. A missing or corrupt file therefore
		 * leaves the defaults, and loading is not retried unless forceLoad is passed.
		 */
		static boolean configLoaded = false;

		public static final void saveConfig(final Context context) {
			SmartXML xml = new SmartXML("config");

			xml.attributes.put("collation", "" + COLLATION);
			xml.attributes.put("sort", "" + SORT);
			xml.attributes.put("table", "" + TABLE_NUM);
			xml.attributes.put("pack", "" + PACK_NUM);
			xml.attributes.put("cover", "" + COVER_NUM);
			xml.attributes.put("locale", "" + LOCALE_NUM);
			xml.attributes.put("sound", "" + SOUND);

			try {
				String s = SmartXML.saveToString(xml, null, false);
				// writeUTF adds a two-byte length prefix, which limits the text to 65535 encoded
				// bytes. loadConfig must read it with readUTF to match. Any write error is
				// silently ignored.
				DataOutputStream dos = new DataOutputStream(context.openFileOutput("config.xml", Context.MODE_PRIVATE));
				dos.writeUTF(s);
				dos.flush();
				dos.close();
			} catch (Exception ex) {

			}
		}

		public static final void loadConfig(final Context context, boolean forceLoad) {
			if ((!configLoaded || forceLoad)) {
				try {
					DataInputStream dis = new DataInputStream(context.openFileInput("config.xml"));
					SmartXML xml = SmartXML.loadFromString(dis.readUTF());
					dis.close();

					// Each key is optional, and a missing key keeps the current value. A
					// non-numeric value throws into the catch and stops the loading. For example,
					// a bad "sort" leaves table through sound unchanged.
					if (xml.attributes.containsKey("collation"))
						COLLATION = Integer.parseInt(xml.attributes.get("collation"));
					if (xml.attributes.containsKey("sort"))
						SORT = Integer.parseInt(xml.attributes.get("sort"));
					if (xml.attributes.containsKey("table"))
						TABLE_NUM = Integer.parseInt(xml.attributes.get("table"));
					if (xml.attributes.containsKey("pack"))
						PACK_NUM = Integer.parseInt(xml.attributes.get("pack"));
					if (xml.attributes.containsKey("cover"))
						COVER_NUM = Integer.parseInt(xml.attributes.get("cover"));
					if (xml.attributes.containsKey("locale"))
						LOCALE_NUM = Integer.parseInt(xml.attributes.get("locale"));
					// parseBoolean yields true only for "true" in any letter case. Anything else
					// turns sound off.
					if (xml.attributes.containsKey("sound"))
						SOUND = Boolean.parseBoolean(xml.attributes.get("sound"));

				} catch (Exception ex) {

				}

				configLoaded = true;
			}
		}

	}

	public static final class GFX {

		/**
		 * Each annotation id is an index into ANNOTATION_NAMES. For example, ANNOTATION_RAISE,
		 * which is 4, maps to "raise".
		 */
		public static final int ANNOTATION_FOLD = 0;
		public static final int ANNOTATION_CHECK = 1;
		public static final int ANNOTATION_CALL = 2;
		public static final int ANNOTATION_BET = 3;
		public static final int ANNOTATION_RAISE = 4;
		public static final int ANNOTATION_YOURTURN = 5;
		public static final int ANNOTATION_DEALER = 6;
		public static final int ANNOTATION_BIG_BLIND = 7;
		public static final int ANNOTATION_SMALL_BLIND = 8;
		public static final int ANNOTATION_HAND_WINNER = 9;
		public static final int ANNOTATION_START_HAND = 10;
		public static final int ANNOTATION_WINNER = 11;

		/**
		 * The first five annotation names match these button names, so a BUTTON_* index and the
		 * ANNOTATION_* index of the same action are equal.
		 */
		public final static String BUTTON_NAMES[] = new String[] { "fold", "check", "call", "bet", "raise", };

		public static final int BUTTON_COUNT = 5;

		public static final int BUTTON_FOLD = 0;
		public static final int BUTTON_CHECK = 1;
		public static final int BUTTON_CALL = 2;
		public static final int BUTTON_BET = 3;
		public static final int BUTTON_RAISE = 4;

		/**
		 * These negative markers lie outside the button index range 0 to 4, so they cannot be
		 * confused with a real button.
		 */
		public static final int BUTTON_NONE = -1;
		public static final int BUTTON_ALL_DISABLED = -2;
		public static final int BUTTON_NOT_NEED = -3;

		public final static String ANNOTATION_NAMES[] = new String[] { "fold", "check", "call", "bet", "raise",
				"yourturn", "dealer", "bigblind", "smallblind", "handwinner", "starthand", "winner" };

		/**
		 * Derived from the array, so it is 12 and grows automatically if a name is added.
		 */
		public static final int ANNOTATION_COUNT = ANNOTATION_NAMES.length;

		/**
		 * A URL template with three ${...} placeholders for command, game id and install id.
		 */
		public static final String RESOURCE_GET_URL = "http://resources.example/androidres/get.php?c=${command}&game_id=${game_id}&install_id=${install_id}";
		public static final int MIN_VERSION = 1;

	}

	public static final class CLUB {

		/**
		 * These defaults stay in effect until init replaces them from package.json.
		 */
		public static String provider = "market";
		public static String AppPageUrl = "market://details?id=ru.telbemex.venturesomeclub";
		public static final String ClubPackage = "ru.telbemex.venturesomeclub";
		public static final String TableList = "ru.telbemex.venturesomeclub.TableList";
		public static final String GameId = "poker";
		public static final int CHECK_RESULT = 1001;

		/**
		 * Stakes are listed in ascending order, from 10 up to 500000.
		 */
		public static final int[] BETS = {
			10, 25, 100, 250, 400, 500, 1000, 5000, 10000, 25000, 50000, 100000, 200000, 500000
		};

		/**
		 * Reads the package.json asset into one string. Both keys are required, because getString
		 * throws on a missing key. If "AppPageUrl" is missing, provider is already replaced while
		 * AppPageUrl keeps its default.
		 */
		public static final void init(final Context context) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("package.json")));
				StringBuilder sb = new StringBuilder();

				String line = br.readLine();
				while (line != null) {
					sb.append(line).append("\r\n");
					line = br.readLine();
				}
				br.close();
				JSONObject json = new JSONObject(sb.toString());
				provider = json.getString("provider");
				AppPageUrl = json.getString("AppPageUrl");
			} catch (Exception ex) {
			}
		}

		/**
		 * Returns true once the check request is sent. The club's answer arrives later through
		 * onActivityResult with request code CHECK_RESULT, 1001. Any failure, including the
		 * package being absent, gives false.
		 */
		public static final boolean checkClubActivityExists(final Activity activity) {
			boolean ret = true;

			try {
				// throws if the club application is not installed
				activity.getPackageManager().getPackageInfo(ClubPackage, PackageManager.GET_ACTIVITIES);

				Intent i = new Intent("ru.telbemex.venturesomeclub.CHECKCLIENT");

				i.putExtra("provider", provider);
				i.putExtra("GameId", GameId);
				// Sends this app's own versionCode so the club side can compare it.
				i.putExtra("versionCode",
						activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);

				activity.startActivityForResult(i, CHECK_RESULT);
			} catch (Exception ex) {
				Log.d("app", Log.getStackTraceString(ex));
				ret = false;
			}

			return ret;
		}

		/**
		 * params are read as name/value pairs. For example, ("table", 3, "x") adds the extra
		 * table="3" and drops the unpaired "x". Pairs with a non-String or empty name or a null
		 * value are skipped. Any exception gives false.
		 */
		public static final boolean start(final Activity activity, final int requestCode, final Object... params) {
			boolean ret = true;

			try {
				PackageManager manager = activity.getPackageManager();
				Intent i = manager.getLaunchIntentForPackage(ClubPackage);

				if (params != null && params.length > 1) {
					for (int j = 0; j < params.length / 2; j++) {
						if (params[j * 2] != null && params[j * 2] instanceof String && params[j * 2 + 1] != null) {
							String pname = (String) params[j * 2];

							Object pvalue = params[j * 2 + 1];

							String svalue = pvalue.toString();

							if (pname.length() > 0)
								i.putExtra(pname, svalue);
						}
					}
				}
				// A negative requestCode starts the club without expecting a result.
				if (requestCode < 0)
					activity.startActivity(i);
				else
					activity.startActivityForResult(i, requestCode);
			} catch (Exception ex) {
				ret = false;
			}

			return ret;
		}
	}

	public static final class ANIMS {
		public static final long ANNOTATION_DURATION = 500;
		public static final long ANNOTATION_DURATION_LONG = 1500;
		public static final long ANNOTATION_IN = 100;
		public static final long ANNOTATION_OUT = 100;
		/**
		 * Equals PI2 divided by 1000. The scale step below equals π divided by 400.
		 */
		public static final float ANNOTATION_TILT_STEP = 0.0062831854f;
		public static final float ANNOTATION_SCALE_STEP = 0.007853982f;

		public static final long PLAYER_TO_TABLE = 500;

		public static final long PACK_TO_TABLE = 500;
		public static final long PACK_TO_TABLE_DELAY = 200;

		public static final long PACK_TO_PLAYER = 700;
		public static final long PACK_TO_PLAYER_DELAY = 200;
	}

	/**
	 * A full turn in radians as a float, used for angle math without repeated conversion.
	 */
	public static final float PI2 = 2.0f * (float) Math.PI;

	public final static int SOUNDOFF_ORIGINAL_SIDE_DP = 28;

	public final static int CHAT_BUTTON_ORIGINAL_SIDE_DP = 56;

	public static final int PLAYER_TOUCH_LASTMSG_RADIUS_DP = 50;

	public static final Random rnd = new Random();

	public static final String[] TABLE_NAMES = new String[] { "table1", "table4", "table7", "table11", };
	/**
	 * There are five entries, and indices 3 and 4 both name cover4.png.
	 */
	public static final String[] COVER_NAMES = new String[] { "cover1.png", "cover2.png", "cover3.png", "cover4.png",
			"cover4.png", };

	public static final String[] DECK_NAMES = new String[] { "default", "lowres", };

	public static final long AFTER_TURN_PAUSE = 1000L;

	// contains original graphics and original layout sizes
	public static final int ORIGINAL_BG_WIDTH = 1920;
	public static final int ORIGINAL_BG_HEIGHT = 1080;

	/**
	 * The card's size in the same 1920 by 1080 reference layout as the background.
	 */
	public static final int CARD_W = 168;
	public static final int CARD_H = 236;

	public static final int BASE_USERPIC_SIDE_DIP = 100;
	public static final long DEFAULT_DIALOG_DURATION = 10000L;

	/**
	 * These int durations are separate from ANIMS.ANNOTATION_DURATION and
	 * ANNOTATION_DURATION_LONG, which hold different values, so references must name the right
	 * class.
	 */
	public static final int ANNOTATION_DURATION = 750;
	public static final int ANNOTATION_DURATION_LONG = 2000;
	public static final int ANNOTATION_DURATION_HAND_WINNER = 5*1000;
	/**
	 * Because it equals Integer.MAX_VALUE, adding any positive amount to it in int arithmetic
	 * wraps to a negative number.
	 */
	public static final int ANNOTATION_DURATION_INFINITE = Integer.MAX_VALUE;
	public static final int ANNOTATION_DURATION_INSTANT = 100;

}
