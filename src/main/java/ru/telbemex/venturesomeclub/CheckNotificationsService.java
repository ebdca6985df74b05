/*
 * IntentService named "CheckNotificationsService" that takes each intent and does nothing with it.
 */
package ru.telbemex.venturesomeclub;

import android.app.IntentService;
import android.content.Intent;

public class CheckNotificationsService extends IntentService{
	public CheckNotificationsService(){ super("CheckNotificationsService"); }
	
	@Override
	protected void onHandleIntent(Intent intent){}
}
