/*
 * Schedules a repeating alarm each time this receiver gets a broadcast. The alarm broadcasts to
 * SchedulerPeriodicReceiver about 10 seconds from now and then roughly every 10 seconds after
 * that.
 */
package ru.telbemex.venturesomeclub;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SchedulerSetupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SchedulerPeriodicReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this receiver and request
        // code 0, then creates a fresh one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // The alarm is inexact, so the system may shift or batch its deliveries. RTC_WAKEUP
        // measures the start from wall-clock time and wakes the device when the alarm fires.
        am.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 10000L,
                10000L,
                pi);
    }
}
