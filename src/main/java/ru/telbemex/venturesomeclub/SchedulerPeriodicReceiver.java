/*
 * Starts CheckNotificationsService each time this broadcast is received; if the start fails, the
 * stack trace is logged instead of propagating.
 */
package ru.telbemex.venturesomeclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SchedulerPeriodicReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			context.startService(new Intent(context, CheckNotificationsService.class));
		}
		catch (Exception e)
		{
			Log.d("app", Log.getStackTraceString(e));
		}
	}


}
