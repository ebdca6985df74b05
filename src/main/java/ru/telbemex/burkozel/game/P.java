/*
 * Holds shared constants and static helpers for the card game: sizes, asset names, animation
 * timings, button and annotation ids, and bet amounts. CLUB reads the provider settings from a
 * bundled package.json and talks to the separate club application through intents, both to check
 * that it is present and to launch it with extras. TOOLS loads scaled asset bitmaps through a PNG
 * cache in the external cache directory, and extracts zip entries into that same directory so it
 * can hand out open file descriptors. It also has an MD5 hex helper, window setup, UI-thread
 * dialogs, spinner setup, array printing, nine-patch padding parsing and recursive view cleanup.
 */
package ru.telbemex.burkozel.game;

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
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import ru.telbemex.poker.R;

public class P {
    public static final int CHAT_BUTTON_ORIGINAL_SIDE_DP = 56;
    public static final int SOUNDOFF_ORIGINAL_SIDE_DP = 28;
    public static final int BASE_USERPIC_SIDE_DIP = 100;
    public static final int DIALOG_TIMEOUT_SEC = 15;

    /**
     * A full circle in radians, as a float.
     */
    public static final float PI2 = (float)Math.PI*2.0f;

    /**
     * A single Random instance shared by every caller in the process.
     */
    public static final Random rnd = new Random();

    public static final long DEFAULT_DIALOG_DURATION = 10000;
    public static final int PLAYER_TOUCH_LASTMSG_RADIUS_DP = 50;

    public static final int ORIGINAL_BG_WIDTH = 1920;
    public static final int ORIGINAL_BG_HEIGHT = 1080;

    public static final String TABLE_NAMES[] = new String[]{
            "table1",
            "table4",
            "table7",
            "table11",
    };

    /**
     * Indexes 3 and 4 both map to cover4.png.
     */
    public static final String COVER_NAMES[] = new String[]{
            "cover1.png",
            "cover2.png",
            "cover3.png",
            "cover4.png",
            "cover4.png"
    };

    public static final class ANIMS {
        public static final long TABLE_TO_PLAYER = 100;
        public static final long PACK_TO_PLAYER = 700;
        public static final long PACK_TO_PLAYER_DELAY = 200;
        public static final long PLAYER_TO_TABLE = 500;
    }

    public static final class GFX {
        /**
         * A template with three ${...} placeholders, command, game_id and install_id; nothing in
         * this file fills them in.
         */
        public static final String RESOURCE_GET_URL = "http://cardclub.example/androidres/get.php?c=${command}&game_id=${game_id}&install_id=${install_id}";
        public static final int MIN_VERSION = 1;
        /**
         * The negative ids are special states that lie outside BUTTON_NAMES, while ids 0 to 6
         * index BUTTON_NAMES directly; BUTTON_COUNT matches its length of 7.
         */
        public static final int BUTTON_NOT_NEED = -3;
        public static final int BUTTON_ALL_DISABLED = -2;
        public static final int BUTTON_NONE = -1;
        public static final int BUTTON_FLUSH = 0;
        public static final int BUTTON_MOVE = 1;
        public static final int BUTTON_BURA = 2;
        public static final int BUTTON_MOLODKA = 3;
        public static final int BUTTON_MOSKVA = 4;
        public static final int BUTTON_4KONCA = 5;
        public static final int BUTTON_CANCEL = 6;
        public static final int BUTTON_COUNT = 7;

        public static final String BUTTON_NAMES[] = new String[]{"flush", "move", "bura", "molodka", "moskva", "4konca", "cancel"};
        /**
         * Lists the four combination buttons, ids 2 to 5, with flush, move and cancel left out.
         */
        public static final int BUTTON_COMB_IDS[] = new int [] {BUTTON_BURA, BUTTON_MOLODKA, BUTTON_MOSKVA, BUTTON_4KONCA};

        public static final int ANNOTATION_MOVE = 0;
        public static final int ANNOTATION_YOURTURN = 1;
        public static final int ANNOTATION_ROUNDEND = 2;

        /**
         * Indexed by the ANNOTATION_* ids 0 to 2, so the order here must match those constants.
         */
        public static final String[] ANNOTATION_NAMES = new String[]{"move", "yourturn", "roundend"};
        public static final int ANNOTATION_COUNT = ANNOTATION_NAMES.length;

    }

    public static final class CLUB {
        public static final String ClubPackage = "ru.telbemex.venturesomeclub";
        public static final String GameId = "burkozel";
        public static final int CHECK_RESULT = 1001;

        /**
         * These defaults are kept unless init reads replacements from package.json.
         */
        public static String provider = "market";
        public static String AppPageUrl = "market://details?id=ru.telbemex.venturesomeclub";

        /**
         * Fourteen stake amounts in ascending order, from 10 to 500000.
         */
        public static final int BETS[] = new int[] {
                10,
                25,
                100,
                250,
                400,
                500,
                1000,
                5000,
                10000,
                25000,
                50000,
           100000,
           200000,
           500000
        };

        public static final void init(Context ctx) {

            // Each line is rejoined with CRLF before parsing. If the asset is missing or not JSON,
            // both defaults stay. Because the keys are read in order, a file with provider but no
            // AppPageUrl updates only provider.
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(ctx.getAssets().open("package.json")));
                StringBuilder sb = new StringBuilder();

                String buf;
                for (buf = br.readLine(); buf != null; buf = br.readLine()) {
                    sb.append(buf)
                            .append("\r\n");
                }
                br.close();

                JSONObject json = new JSONObject(sb.toString());
                provider = json.getString("provider");
                AppPageUrl = json.getString("AppPageUrl");
            } catch (Exception ex) {}
        }

        public static final boolean checkClubActivityExists(Activity activity) {
            boolean ret = true;
            try {
                // getPackageInfo throws when the club package is not installed, which turns into a
                // false result.
                activity.getPackageManager().getPackageInfo(P.CLUB.ClubPackage, PackageManager.GET_ACTIVITIES);
                Intent ic = new Intent("ru.telbemex.venturesomeclub.CHECKCLIENT");
                ic.putExtra("provider", P.CLUB.provider);
                ic.putExtra("GameId", P.CLUB.GameId);

                ic.putExtra("versionCode", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
                // The answer comes back later to the activity's onActivityResult under request
                // code 1001. A true return only means the request was sent, and a missing handler
                // for the CHECKCLIENT action also shows up as false.
                activity.startActivityForResult(ic, CHECK_RESULT);

            } catch (Exception ex) {
                Log.d("app", Log.getStackTraceString(ex));
                ret = false;
            }
            return ret;
        }

        public static final boolean start(Activity activity, int request_cad, Object... params)
        {
            boolean result;
            try {

                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(ClubPackage);

                // params holds name/value pairs; an odd trailing element is ignored because the
                // loop runs length/2 times. A pair is skipped when its name is not a non-empty
                // String or its value is null, and values are passed through toString. For example
                // ("user", 5, "x") adds the extra user="5" and drops "x".
                if ((params != null)&&(params.length > 1))
                {
                    for (int i=0; i<(params.length/2); i++)
                    {
                        if ((params[i*2] != null)&&(params[i*2] instanceof String)&&(params[i*2+1] != null))
                        {
                            String pname = (String)params[i*2];
                            String pvalue = params[i*2+1].toString();
                            if (pname.length() > 0)
                                launchIntent.putExtra(pname, pvalue);

                        }

                    }
                }
                // A negative request code launches without expecting a result; any other value is
                // handed back in onActivityResult. Any exception on the way is reported as false.
                if (request_cad < 0)
                    activity.startActivity(launchIntent);
                else
                    activity.startActivityForResult(launchIntent, request_cad);
                result = true;

            } catch (Exception ex) {
                result = false;
            }
            return result;
        }
    }

    public static final class TOOLS {
        public static final Bitmap assetsLoadScaledBitmapCache(
                Activity context,
                String bitmapFn,
                float scale,
                boolean vertical)
        {
            return assetsLoadScaledBitmapCache(context, bitmapFn, null, scale, vertical);
        }

        public static final Bitmap assetsLoadScaledBitmapCache(
                Activity context,
                String bitmapFn,
                String alternateBitmapFn,
                float scale,
                boolean vertical) {
            Bitmap ret = null;

            // The cache key combines orientation, the MD5 of the asset name and the hex form of
            // scale. For example, a horizontal load at scale 0.5 gives "h_" + md5 + "0x1.0p-1", so
            // each scale of the same asset gets its own file.
            String cacheFn = ((vertical ? "v_" : "h_") + md5(bitmapFn)+
                    Float.toHexString(scale));
            File fCache = new File(context.getExternalCacheDir(), cacheFn);
            // A cached file that cannot be decoded leaves ret null, and the asset is then decoded
            // again below.
            if (fCache.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fCache);
                    ret = BitmapFactory.decodeStream(fis);
                } catch (Exception ex) {
                    ret = null;
                    Log.d("app", Log.getStackTraceString(ex));
                }
                try {fis.close();} catch (Exception ex) {
                    Log.d("app", Log.getStackTraceString(ex));
                }
            }

            if (ret == null) {
                BufferedInputStream is = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, so the stream is reopened for the
                    // real decode.
                    options.inJustDecodeBounds = true;
                    AssetManager am = context.getAssets();
                    is = new BufferedInputStream(am.open(bitmapFn));
                    BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    int bitmapWidth = options.outWidth;
                    int bitmapHeight = options.outHeight;
                    int destWidth = bitmapWidth;
                    int destHeight = bitmapHeight;

                    destWidth = Math.round(destWidth * scale);
                    destHeight = Math.round(destHeight * scale);
                    // inSampleSize is the smaller of the two rounded shrink ratios. For example,
                    // 1920x1080 at scale 0.5 gives a target of 960x540 and ratios of 2, so the
                    // decoder shrinks by 2 and createScaledBitmap fixes the exact size. For scales
                    // above 1 the ratio rounds to 0, which the decoder treats as 1.
                    int wr = Math.round((float) bitmapWidth / (float) destWidth);
                    int hr = Math.round((float) bitmapHeight / (float) destHeight);
                    hr = hr < wr ? hr : wr;
                    options.inSampleSize = hr;
                    options.inJustDecodeBounds = false;
                    is = new BufferedInputStream(am.open(bitmapFn));
                    ret = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeStream(is, null, options),
                            destWidth, destHeight,
                            true);
                    is.close();

                    // When an alternate name is given, the PNG is written under that name instead
                    // of cacheFn, so later lookups by cacheFn do not find it.
                    if (alternateBitmapFn instanceof String) {
                        fCache = new File(context.getExternalCacheDir(), alternateBitmapFn);
                    }

                    // If writing the cache fails, the error is logged but ret already holds the
                    // scaled bitmap, which is still returned.
                    FileOutputStream fos = new FileOutputStream(fCache);
                    ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    try {is.close();} catch (Exception ex2) {}
                    Log.d("app", "bitmapFn = "+bitmapFn);
                    Log.d("app", Log.getStackTraceString(ex));
                }
            }
            return ret;
        }

        /**
         * A do-nothing listener for dialog buttons that should only dismiss the dialog.
         */
        public static final DialogInterface.OnClickListener dioclEmpty = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {}
        };

        /**
         * Streams behind the descriptors that zipGetFDCache returns, held so that the collector
         * does not close them.
         */
        private static final java.util.Vector<FileInputStream> fdStreams = new java.util.Vector<FileInputStream>();

        /**
         * Copies a zip entry into the cache dir once, then reuses that file without checking it;
         * a copy that fails is deleted. Returns null when the entry is missing or on any error.
         * The FileInputStream is not closed but kept in fdStreams, so the returned descriptor
         * stays open.
         */
        public static final FileDescriptor zipGetFDCache(Activity context, ZipFile zip, String entryName) {
            FileDescriptor ret = null;

            File fCache = new File(context.getExternalCacheDir(), entryName);
            // When the cached file opens, the zip is not read at all.
            if (fCache.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(fCache);
                    fdStreams.add(fis);
                    ret = fis.getFD();
                } catch (Exception ex) {
                }
            }
            if (ret == null) {
                try {
                    ZipEntry ze = zip.getEntry(entryName);
                    if (ze != null) {
                        BufferedInputStream input = new BufferedInputStream(zip.getInputStream(ze));
                        // append=false truncates any older file of the same name before copying.
                        // The loop writes only rc bytes per read, because the last chunk is
                        // usually shorter than 4096 and read returns -1 at the end.
                        FileOutputStream output = new FileOutputStream(fCache, false);

                        byte [] buf = new byte[4096];
                        int rc;
                        while ((rc = input.read(buf)) != -1) {
                            output.write(buf, 0, rc);
                        }
                        input.close();
                        output.close();
                        FileInputStream fis = new FileInputStream(fCache);
                        fdStreams.add(fis);
                        ret = fis.getFD();
                    }
                } catch (Exception ex) {
                    fCache.delete();
                    ret = null;
                }
            }
            return ret;
        }

        public static final String md5(String s) {
            String ret = "";
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // A null input hashes an empty byte sequence. Any exception yields "".
                if (s != null) md.update(s.getBytes("UTF-8"));
                byte[] digest = md.digest();
                StringBuilder hexString = new StringBuilder();
                for (byte aMessageDigest : digest) {
                    // Masking with 0xFF stops sign extension, so byte -1 gives "ff" instead of
                    // "ffffffff". Padding turns 0x0a into "0a", so the result is always 32
                    // lowercase hex digits.
                    String h = Integer.toHexString(0xFF & aMessageDigest);
                    while (h.length() < 2)
                        h = "0" + h;
                    hexString.append(h);
                }
                ret = hexString.toString();
            } catch (Exception ex) {}
            return ret;
        }

        public static final void tuneWindow(Activity context) {
            //скрываем системное окно
            context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //скрываем системное меню
            context.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // requestWindowFeature must be called before the activity sets its content view, or
            // the platform throws, so tuneWindow belongs before setContentView.
            context.requestWindowFeature(Window.FEATURE_PROGRESS);

        }

        public static final void messageBox(final Activity activity, final String title, final String msg, final DialogInterface.OnClickListener diocl) {
            // Posted to the UI thread, so it can be called from any thread. The dialog is not
            // cancelable, so only the button closes it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                    adb
                            .setTitle(title)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok_btn, diocl)
                            .create()
                            .show();
                }
            });
        }

        public static final void confirm(final Activity activity, final String title, final String msg, final String positive_text, final DialogInterface.OnClickListener dioclPositive, final String negative_text, final DialogInterface.OnClickListener dioclNegative) {
            // Also posted to the UI thread and not cancelable, so the user must pick one of the
            // two buttons.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                    adb
                            .setTitle(title)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(positive_text, dioclPositive)
                            .setNegativeButton(negative_text, dioclNegative)
                            .create()
                            .show();
                }
            });
        }

        public static final void initSpinnerDefaultStyle(Activity activity, int viewId, int spinnerId, AdapterView.OnItemSelectedListener oisl, int selected) {
            initSpinner(activity, viewId, spinnerId, oisl, selected, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item);
        }

        public static final void initSpinner(Activity activity, int viewId, int spinnerId, AdapterView.OnItemSelectedListener oisl, int selected) {
            initSpinner(activity, viewId, spinnerId, oisl, selected, R.layout.vsc_spinner_item, R.layout.vsc_spinner_dropdown_item);
        }

        /**
         * viewId locates the Spinner, and spinnerId is used as the string-array resource that
         * fills the adapter. The adapter is set before setSelection so the index refers to its
         * items, and the listener is attached first so the initial selection can reach it.
         */
        public static final void initSpinner(Activity activity, int viewId, int spinnerId, AdapterView.OnItemSelectedListener oisl, int selected, int spinnerItemResourceId, int spinnerDropdownItemResourceId) {
            Spinner spinner = (Spinner) activity
                    .findViewById(viewId);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, spinnerId, spinnerItemResourceId);
            adapter.setDropDownViewResource(spinnerDropdownItemResourceId);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(oisl);
            spinner.setSelection(selected);
        }

        public static final String sarray(int[] src) {
            String ret = "";
            if (src == null) {
                ret = "null";
            } else {
                for (int i : src) {
                    // The separator is left out only before the first element. For example, {1, 2}
                    // gives "[1, 2]", an empty array gives "[]" and null gives "[null]".
                    ret = ret + (ret == "" ? "" : ", ") + Integer.toString(i);
                }
            }
            return "[" + ret + "]";
        }

        public static final String barray(boolean[] src) {
            String ret = "";
            if (src == null) {
                ret = "null";
            } else {
                for (boolean i : src) {
                    // Formats the same way as sarray, for example {true, false} becomes "[true,
                    // false]".
                    ret = ret + (ret == "" ? "" : ", ") + Boolean.toString(i);
                }
            }
            return "[" + ret + "]";
        }

        public static final Rect getNinePatchPadding(byte[] chunk) {
            // Reads in native byte order. The first three ints are skipped, and the next four are
            // taken in the order left, right, top, bottom.
            ByteBuffer byteBuffer = java.nio.ByteBuffer.wrap(chunk).order(java.nio.ByteOrder.nativeOrder());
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

        public static final void unbindDrawables(Activity activity) {
            try {
                // A missing or non-ViewGroup content view ends in an exception, which is only
                // logged.
                unbindDrawables((ViewGroup)activity.findViewById(android.R.id.content));
            } catch (Exception ex) {
                Log.d("app", Log.getStackTraceString(ex));
            }
        }

        public static final void unbindDrawables(View view) {
            // Removing the background callback breaks the link from the drawable back to the view.
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                // Children are visited before the group's views are removed, so the whole tree is
                // cleaned.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // AdapterView is skipped because its removeAllViews throws
                // UnsupportedOperationException.
                if (!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        }
    }

    public static final String DECK_NAMES[] = new String[]{"default", "lowres"};
}
