/*
 * Shared helpers: float angle constants, one shared SecureRandom, and modal alert and confirmation
 * dialogs that any thread can request, because building and showing each dialog is posted to the
 * activity's UI thread.
 */
package ru.telbemex.nine.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.security.SecureRandom;

import ru.telbemex.poker.R;

public class Tools {
	/**
	 * Quarter turn, π/2 (about 1.5708), stored as float so callers need no double-to-float casts.
	 */
	public final static float PI2 = (float) (Math.PI / 2f);
	public final static float ANGLE_COVER = (float) Math.PI;
	public final static float PI = (float) Math.PI;
	public final static float PIPI = (float) (Math.PI * 2f);

	/**
	 * Single static generator used by every caller in the process.
	 */
	public static final SecureRandom rnd = new SecureRandom();

	static public final void messageBox(final Activity activity, final String title,
			final String msg, final DialogInterface.OnClickListener diocl) {
		// Posting to the UI thread lets worker threads call this, and setCancelable(false) means
		// the dialog closes only through its button.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				adb.setTitle(title).setMessage(msg).setCancelable(false)
						.setPositiveButton(R.string.ok_btn, diocl).create().show();
			}
		});
	}

	/**
	 * No-op listener to pass to messageBox when pressing OK needs no action.
	 */
	public static final DialogInterface.OnClickListener dioclEmpty = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	static public final void confirm(final Activity activity, final String title,
			final String msg, final String positive_text,
			final DialogInterface.OnClickListener diocl1, final String negative_text,
			final DialogInterface.OnClickListener diocl2) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				// Same pattern as messageBox, but with two labelled buttons, each bound to its own
				// listener.
				adb.setTitle(title).setMessage(msg).setCancelable(false)
						.setPositiveButton(positive_text, diocl1)
						.setNegativeButton(negative_text, diocl2).create().show();
			}
		});
	}
}
