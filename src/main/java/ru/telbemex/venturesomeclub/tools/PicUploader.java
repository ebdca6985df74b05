/*
 * Prepares a downscaled JPEG userpic from a picked image, then uploads it on a background thread
 * as a multipart request to a per-session endpoint. prepareTempImage saves the shrunk image as the
 * private file USERPIC_TEMP and returns that name. uploadUserpic then builds an uploader whose
 * constructor starts the thread. run posts the outcome through the given Handler, so the Events
 * callback runs on that handler's thread.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.client.WGSClient;

// сервис приема: <url>/[SID]
public class PicUploader extends Thread {
	/**
	 * Matched against the lowercased, trimmed response, so the body must contain exactly this
	 * spelling, with no spaces around the colon.
	 */
	private final static String STATUS_OK = "\"status\":\"ok\"";

	public final static String USERPIC_TEMP = "userpic_temp";
	private Events events;
	private Handler uiHandler;
	private String url;
	private String uploadFilePath;

	public static interface Events {
		public void onUploadFinished(boolean success, String result);
	}

	/**
	 * The session id becomes the last path segment, and the thread is running before the
	 * constructor returns.
	 */
	private PicUploader(Handler uiHandler, Events events, String url, String uploadFilePath, String sid) {
		this.uiHandler = uiHandler;
		this.events = events;
		this.url = url + "/" + sid;
		this.uploadFilePath = uploadFilePath;

		Log.d("app", "PicUploader(url=" + url + ", uploadFilePath=" + uploadFilePath + ")");
		start();
	}

	@Override
	public void run() {
		boolean success = false;
		String ret = "OK";
		try {
			MultipartUtility mp = new MultipartUtility(url, "Utf-8");
			File file = getFile();
			mp.addFilePart("image", file);
			List<String> response = mp.finish();

			StringBuilder sb = new StringBuilder();
			for (String s : response)
				sb.append(s.trim());
			ret = sb.toString();

			Log.d("app", "ret = " + ret);

			// Lowercasing only the response makes the match case-insensitive, since STATUS_OK is
			// already lowercase; any exception above leaves success false.
			success = ret != null && ret.toLowerCase().contains(STATUS_OK);
		} catch (Exception e) {
			Log.d("app", Log.getStackTraceString(e));
		}
		// An interrupt replaces the result text but keeps the success flag.
		if (isInterrupted()) {
			ret = "INTERRUPTED";
		}
		// Acts as a null check: without a listener, the outcome is only logged.
		if (events instanceof Events) {
			final boolean s = success;
			final String fret = ret;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					events.onUploadFinished(s, fret);
				}
			});
		}
	}

	/**
	 * Accepts an absolute path or a name relative to the app's files directory, which is how the
	 * USERPIC_TEMP name from prepareTempImage resolves.
	 */
	private File getFile() {
		File f = new File(uploadFilePath);
		if (!f.exists()) {
			f = new File(App.inst().getFilesDir() + "/" + uploadFilePath);
		}
		return f;
	}

	/**
	 * Загрузка изображения
	 */
	public static final PicUploader uploadUserpic(Handler uiHandler, Events events, String uploadFilePath,
			WGSClient client) {
		return new PicUploader(uiHandler, events, "http://userpics.example:19210/upic/u", uploadFilePath, client.getSid());
	}

	public static final String prepareTempImage(Context context, Uri source) {
		String filePath = null;
		try {
			filePath = getFilePath(context, source);

			BitmapFactory.Options op = new BitmapFactory.Options();

			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, op);
			// The sample size is the larger ratio to 200, at least 1. For example, 1600×1200 gives
			// 8 and 6, so 8 is used, decoding about 200×150.
			int wRatio = op.outWidth / 200;
			int hRatio = op.outHeight / 200;
			if (wRatio < 1)
				wRatio = 1;
			if (hRatio < 1)
				hRatio = 1;
			op.inJustDecodeBounds = false;
			op.inSampleSize = wRatio > hRatio ? wRatio : hRatio;
			Bitmap upsrc = BitmapFactory.decodeFile(filePath, op);
			int srcw = upsrc.getWidth();
			int srch = upsrc.getHeight();
			// Fits within 200×200 keeping the aspect ratio. 300×150 scales by 200/300 to 200×100.
			// 150×300 first gives 200×400, which is too tall, so it rescales by 200/300 to
			// 100×200.
			if (srcw > 200 || srch > 200) {
				float asp = 200f / srcw;
				int destw = Math.round(srcw * asp);
				int desth = Math.round(srch * asp);
				if (desth > 200){
					asp = 200f / srch;
					destw = Math.round(srcw * asp);
					desth = Math.round(srch * asp);
				}
				
				upsrc = Bitmap.createScaledBitmap(upsrc, destw, desth, true);
			}
			upsrc = Bitmap.createBitmap(upsrc);

			FileOutputStream fos = context.openFileOutput(USERPIC_TEMP, Context.MODE_PRIVATE);
			try {
				upsrc.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}

			// Returns the private file name, not a path; null means any failure, including a null
			// cursor or an undecodable image.
			filePath = USERPIC_TEMP;
		} catch (Exception ex) {
			Log.e("picUploader", "can't save new userpic", ex);
			filePath = null;
		}
		return filePath;
	}

	/**
	 * Reads the MediaStore DATA column of the first row; a null cursor throws, and the caller then
	 * returns null.
	 */
	private static String getFilePath(Context context, Uri source) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(source, filePathColumn, null, null, null);
		String filePath;
		try {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
		return filePath;
	}
}
