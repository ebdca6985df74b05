/*
 * Hands each incoming GCM broadcast to GcmIntentService and holds a wake lock until the service
 * finishes.
 */
package ru.telbemex.venturesomeclub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each, with its extras, to GcmIntentService under a wake lock;
 * the service releases it through completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The received intent is retargeted in place, so the service gets all of its extras.
        startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
    }
}
