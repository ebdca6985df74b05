/*
 * Shows an AlertDialog that can count down and close itself, and runs the given callback when a
 * button is pressed, when the dialog is cancelled or when time runs out. The constructor builds
 * and shows the dialog on the UI thread and creates the Handler there. When the timeout is
 * positive, it posts rDialogTimer every 500 ms, which rewrites the title, message and button
 * labels through timeStr. Each close path removes the pending timer, dismisses the dialog, calls
 * its own listener and clears currentDialog if it still points to this instance. Each shorter
 * constructor delegates to the full one, passing nulls for the buttons it lacks.
 */
package ru.telbemex.venturesomeclub.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import ru.telbemex.venturesomeclub.R;

public class TimerDialog{
	/**
	 * Assigned inside the constructor's UI-thread runnable, so it stays null until that runnable
	 * has run; the timer and the button listeners read it.
	 */
	AlertDialog dialog;
	
	/**
	 * Created on the UI thread inside the constructor's runnable, so the no-argument Handler binds
	 * to that thread's Looper and posted ticks run there.
	 */
	Handler handler;
	/**
	 * Absolute deadline in System.currentTimeMillis() units, or 0 when there is no timeout. For
	 * example, a 20000 ms timeout set at time T gives T + 20000.
	 */
	long dialogTill;
	
	/**
	 * Set only after show() succeeds. It is cleared when that dialog is closed by a button, by cancel
	 * or by timeout, so it tracks only the most recently shown dialog.
	 */
	public static TimerDialog currentDialog = null;
	
	/**
	 * Being not positive, -1 as timeoutMsec sets dialogTill to 0, so no timer is posted and
	 * "${time}" is left unreplaced.
	 */
	public static final long INFINITE = -1;
	public static final long DEFAULT_DURATION = 20000;
	
	/**
	 * Opaque value from the constructor, returned unchanged by getTag so a listener can read it
	 * from its sender argument.
	 */
	Object tag = null;

	public Object getTag(){
		return tag;
	}
	
	/**
	 * Buttons are added only when their listener is non-null, so passing this makes a button
	 * appear that only closes the dialog.
	 */
	public static final OnClickListener NO_ACTION = new OnClickListener(){
		@Override
		public void OnClick(TimerDialog sender){
			//do nothing
		}
	};
	
	// Replaces the "${time}" label with the remaining time in seconds
	String timeStr(String source){
		// A null source throws inside the try, and the null is returned as it is.
		try{
			if(dialogTill > 0){
				long time = dialogTill - System.currentTimeMillis(); 
				// Integer division truncates, so 4999 ms left shows "4"; a negative remainder
				// gives an empty string.
				source = source.replace(
					"${time}",
					time > -1 ? "" + (time / 1000) : ""
					);
			}
		}catch(Exception e){
			//suppress all exceptions
		}
		return source;
	}
	
	/**
	 * Stops the timer first so a pending tick cannot also fire the timeout, then dismisses, then
	 * calls the listener. Exceptions from dismiss or the listener are swallowed, so currentDialog
	 * is still cleared.
	 */
	DialogInterface.OnClickListener dioclPositive = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which){
			handler.removeCallbacks(rDialogTimer);
			try{dialog.dismiss();}catch(Exception _e){}
			try{
				tdoclPositive.OnClick(TimerDialog.this);
			}catch(Exception _e){}
			// Identity check, so a newer dialog already stored in currentDialog is left in place.
			if(currentDialog == TimerDialog.this) currentDialog = null;
		}
	};
	
	private String caption;
	private String message;
	private String positiveText;
	private String negativeText;
	private String neutralText;
	
	/**
	 * Same sequence as the positive button, calling tdoclNegative.
	 */
	DialogInterface.OnClickListener dioclNegative = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which){
			handler.removeCallbacks(rDialogTimer);
			try{dialog.dismiss();}catch(Exception _e){}
			try{
				tdoclNegative.OnClick(TimerDialog.this);
			}catch(Exception _e){}
			if(currentDialog == TimerDialog.this) currentDialog = null;
		}
	};
	
	/**
	 * Same sequence as the positive button, calling tdoclNeutral.
	 */
	DialogInterface.OnClickListener dioclNeutral = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which){
			handler.removeCallbacks(rDialogTimer);
			try{dialog.dismiss();}catch(Exception _e){}
			try{
				tdoclNeutral.OnClick(TimerDialog.this);
			}catch(Exception _e){}
			if(currentDialog == TimerDialog.this) currentDialog = null;
		}
	};
	
	/**
	 * Registered only for cancelable dialogs; a null tdoclCancel throws inside the try and is
	 * swallowed.
	 */
	DialogInterface.OnCancelListener dioclCancel = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			handler.removeCallbacks(rDialogTimer);
			try{dialog.dismiss();}catch(Exception _e){}
			try{
				tdoclCancel.OnClick(TimerDialog.this);
			}catch(Exception _e){}
			if(currentDialog == TimerDialog.this) currentDialog = null;
		}
	};
	
	/**
	 * Runs on the handler's thread and then uses runOnUiThread to touch the views. While time
	 * remains it refreshes each label that has text and reschedules itself; after the deadline it
	 * dismisses the dialog and calls tdoclTimeout.
	 */
	Runnable rDialogTimer = new Runnable(){
		@Override
		public void run(){
			// Example: with deadline T + 20000, a tick at T + 19800 leaves 200 > 0 and refreshes
			// once more; the next tick, near T + 20300, takes the timeout branch.
			if(dialogTill - System.currentTimeMillis() > 0){
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						try{
							// Uses the same conditions under which the button was added, so only
							// buttons that were set get relabelled.
							if(positiveText != null && tdoclPositive != null){
								dialog.getButton(DialogInterface.BUTTON_POSITIVE)
									.setText(timeStr(positiveText));
							}
						}catch(Exception _e){}
						try{
							if(negativeText != null && tdoclNegative != null){
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
									.setText(timeStr(negativeText));
							}
						}catch(Exception _e){}
						try{
							if(neutralText != null && tdoclNeutral != null){
								dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
									.setText(timeStr(neutralText));
							}
						}catch(Exception _e){}
						try{
							if(message != null){
								dialog.setMessage(timeStr(message));
							}
						}catch(Exception _e){}
						try{
							if(caption != null){
								dialog.setTitle(timeStr(caption));
							}
						}catch(Exception _e){}
						// Removing before posting leaves at most one tick queued.
						handler.removeCallbacks(rDialogTimer);
						handler.postDelayed(rDialogTimer, 500);
					}
				});
			} else{
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						try{
							dialog.dismiss();
						}catch(Exception _e){}
						handler.removeCallbacks(rDialogTimer);
						try{
							tdoclTimeout.OnClick(TimerDialog.this);
						}catch(Exception _e){}
						if(currentDialog == TimerDialog.this) currentDialog = null;
					}
				});
			}
		}
	};
	
	final OnClickListener tdoclTimeout;
	final OnClickListener tdoclPositive;
	final OnClickListener tdoclNegative;
	final OnClickListener tdoclNeutral;
	final OnClickListener tdoclCancel;
	private Activity activity;
	
	/**
	 * The callback receives the TimerDialog itself, so getTag is available inside it.
	 */
	public interface OnClickListener{
		void OnClick(TimerDialog sender);
	}
	
	/**
	 * Returns before the dialog exists, because building happens in runOnUiThread, which runs at
	 * once only when called on the UI thread. A timeoutMsec of 0 or less means no countdown. A
	 * button appears only when both its text and its listener are non-null.
	 */
	public TimerDialog(
		final Activity activity,
		final String caption, final String message, final View customView,
		final String positiveText, final OnClickListener tdoclPositive, // may be null
		final String negativeText, final OnClickListener tdoclNegative, //may be null
		final String neutralText, final OnClickListener tdoclNeutral, // may be null
		final OnClickListener tdoclTimeout,
		final OnClickListener tdoclCancel, // may be null
		final boolean cancelable,
		final long timeoutMsec, final Object tag){
		this.tag = tag;
		this.activity = activity;
		this.caption = caption;
		this.message = message;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		this.neutralText = neutralText;
		this.tdoclTimeout = tdoclTimeout;
		this.tdoclPositive = tdoclPositive;
		this.tdoclNegative = tdoclNegative;
		this.tdoclNeutral = tdoclNeutral;
		this.tdoclCancel = tdoclCancel;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				handler = new Handler();
				// The first tick is posted before the dialog is built, but it runs 500 ms later on
				// this same thread, after show.
				if(timeoutMsec > 0){
					dialogTill = System.currentTimeMillis() + timeoutMsec;
					handler.postDelayed(rDialogTimer, 500);
				} else{
					dialogTill = 0;
				}
				AlertDialog.Builder adb = new AlertDialog.Builder(
					new ContextThemeWrapper(activity, R.style.CreateChallengeDialog));
				adb.setCancelable(cancelable);
				// With a 20000 ms timeout and 3 ms elapsed, 19997 / 1000 shows "19" in the initial
				// title.
				adb.setTitle(timeStr(caption));
				if(message != null){
					adb.setMessage(timeStr(message));
				}
				// Without cancelable, tdoclCancel is never attached or called.
				if(cancelable)
					adb.setOnCancelListener(dioclCancel);
				if(positiveText != null && tdoclPositive != null){
					adb.setPositiveButton(
						timeStr(positiveText),
						dioclPositive);
				}
				if(negativeText != null && tdoclNegative != null){
					adb.setNegativeButton(
						timeStr(negativeText),
						dioclNegative);
				}
				if(neutralText != null && tdoclNeutral != null){
					adb.setNeutralButton(
						timeStr(neutralText),
						dioclNeutral);
				}
				// The custom view is placed inside a new FrameLayout, and that frame is set as the
				// dialog view.
				if(customView != null){
					FrameLayout frameView = new FrameLayout(activity);
					adb.setView(frameView);
					frameView.addView(customView);
				}
				dialog = adb.create();
				// If show throws, the error is only logged and currentDialog becomes null, while
				// any tick already posted keeps running and can still fire the timeout.
				try{
					dialog.show();
					currentDialog = TimerDialog.this;
				}catch(Exception ex){
					currentDialog = null;
					Log.d("app", Log.getStackTraceString(ex));
				}
			}
		});
	}
	/**
	 * Single-button form: the positive listener also acts as timeout and cancel listener, the
	 * dialog is cancelable and the tag is null.
	 */
	public TimerDialog(
		final Activity activity, final String caption,
		final String message, final View customView,
		final String positiveText, final OnClickListener tdoclPositive, // may be null
		final long timeoutMsec){
		this(activity,caption, message, customView,
			positiveText, tdoclPositive,
			null, null,
			null, null,
			tdoclPositive, tdoclPositive, // uses positive action as timeout and cancel
			true, timeoutMsec, null);
	}
	/**
	 * Same as the single-button form, with a tag.
	 */
	public TimerDialog(
		final Activity activity, final String caption,
		final String message, final View customView,
		final String positiveText, final OnClickListener tdoclPositive, // may be null
		final long timeoutMsec, final Object tag){
		this(activity,caption, message, customView,
			positiveText, tdoclPositive,
			null, null,
			null, null,
			tdoclPositive, tdoclPositive, // uses positive action as timeout and cancel
			true, timeoutMsec, tag);
	}
	/**
	 * Positive and negative buttons with no neutral button and no tag.
	 */
	public TimerDialog(
		final Activity activity,
		final String caption, final String message, final View customView,
		final String positiveText, final OnClickListener tdoclPositive, // may be null
		final String negativeText, final OnClickListener tdoclNegative, //may be null
		final OnClickListener tdoclTimeout,
		final OnClickListener tdoclCancel, // may be null
		final boolean cancelable,
		final long timeoutMsec){
		this(activity, caption, message, customView,
			positiveText, tdoclPositive,
			negativeText, tdoclNegative,
			null, null,
			tdoclTimeout, tdoclCancel, cancelable, timeoutMsec, null);
	}
	/**
	 * Positive and negative buttons with a tag.
	 */
	public TimerDialog(
		final Activity activity,
		final String caption, final String message, final View customView,
		final String positiveText, final OnClickListener tdoclPositive, // may be null
		final String negativeText, final OnClickListener tdoclNegative, //may be null
		final OnClickListener tdoclTimeout,
		final OnClickListener tdoclCancel, // may be null
		final boolean cancelable,
		final long timeoutMsec, final Object tag){
		this(activity, caption, message, customView,
			positiveText, tdoclPositive,
			negativeText, tdoclNegative,
			null, null,
			tdoclTimeout, tdoclCancel, cancelable, timeoutMsec, tag);
	}
	/**
	 * All three buttons, with no tag.
	 */
	public TimerDialog(
		final Activity activity,
		final String caption, final String message, final View customView,
		final String positiveText, final OnClickListener tdoclPositive, // may be null
		final String negativeText, final OnClickListener tdoclNegative, //may be null
		final String neutralText, final OnClickListener tdoclNeutral, // may be null
		final OnClickListener tdoclTimeout,
		final OnClickListener tdoclCancel, // may be null
		final boolean cancelable,
		final long timeoutMsec){
		this(activity, caption, message, customView,
			positiveText, tdoclPositive,
			negativeText, tdoclNegative,
			neutralText, tdoclNeutral,
			tdoclTimeout, tdoclCancel, cancelable, timeoutMsec, null);
	}
}
