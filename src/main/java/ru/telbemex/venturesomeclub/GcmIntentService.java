/*
 * Handles incoming cloud messages. It logs every extra, then turns an ordinary message with
 * command challenge.invite or pm.message into a system notification that opens MainActivity.
 * Before notifying, it leaves state for the app to act on once opened: the invite's game id in
 * GamesFragment.doStartLocation, and the sender id in PmActivity.pushPmUserId. Any exception
 * inside the handling is logged rather than thrown.
 */
package ru.telbemex.venturesomeclub;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("app", "GcmIntentService.onHandleIntent(" + intent + ")");
        Bundle extras = intent.getExtras();
        // Logs each extra with its runtime class name, or "null".
        for (String key : extras.keySet()) {
            Log.d("app", key + " = (" + ((extras.get(key) != null) ? extras.get(key).getClass().getSimpleName() : "null") + ")" + extras.get(key));
        }
        Log.d("app", "GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE = " + GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE);
        Log.d("app", "GoogleCloudMessaging.getInstance(this).getMessageType(i) = " + GoogleCloudMessaging.getInstance(this).getMessageType(intent));
        Log.d("app", "App.getActivitiesCount() = " + App.getActivitiesCount());

        // Messages of any other type skip straight to the wake-lock release without a
        // notification.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(
                GoogleCloudMessaging.getInstance(this).getMessageType(intent))) try {
            String command = intent.getStringExtra("c");
            // notifications are shown only while no activity is open
            if (App.getActivitiesCount() < 1) {
                if ("challenge.invite".equals(command)) {
                    String location = intent.getStringExtra("game");
                    if ("poker".equals("root") || "poker".equals(location)) {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // A negative index means the game is unknown, and the launcher icon is
                        // then used as the large icon.
                        int gid = P.GAMES.getNumById(location);
                        Bitmap logo = gid < 0 ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher) :
                                BitmapFactory.decodeResource(getResources(), P.GAMES.LOGO[gid]);
                        // Title and location strings are looked up by names built from the game
                        // id. getIdentifier returns 0 when no such resource exists, which falls
                        // back to a generic title or "?" for the location.
                        int nsl_id = getResources().getIdentifier("notification_small_" + location, "string", getPackageName());
                        if (nsl_id == 0)
                            nsl_id = R.string.notification_small_unknown;
                        String user_title = intent.getStringExtra("title");
                        if (user_title == null)
                            user_title = "";
                        String invn = getString(R.string.gamecall_invite_text);
                        int gcid = getResources().getIdentifier("gamecall_location_" + location, "string", getPackageName());
                        String locationTitle = gcid < 1 ? "?" : getString(gcid);
                        // Fills the ${user_title} and ${location_title} placeholders. A missing
                        // title extra becomes an empty string.
                        invn = invn.replace("${user_title}", user_title)
                                .replace("${location_title}", locationTitle);
                        // Stored before notifying, so that GamesFragment opens this room the next
                        // time its view is created. The choice travels through this static field,
                        // not through the intent.
                        GamesFragment.doStartLocation = location;
                        // Request code 0 and no flags: the notification just opens MainActivity.
                        PendingIntent pintent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
                        Uri nsound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_table_invite);
                        NotificationCompat.Builder ncb = new NotificationCompat.Builder(this).
                                setAutoCancel(true).
                                setSmallIcon(R.drawable.ic_challenge).
                                setLargeIcon(logo).
                                setSound(nsound).
                                setContentTitle(getString(nsl_id)).
                                setContentText(invn).
                                setContentIntent(pintent);
                        // Tagged by game id with a fixed id of 1, so a newer invite for the same
                        // game replaces the older one, while invites for different games stack.
                        nm.notify("" + location, 1, ncb.build());
                    }
                } else if ("pm.message".equals(command)) {
                    // parseLong throws on a missing or non-numeric user_id. The catch then logs
                    // it, and no notification is shown.
                    PmActivity.pushPmUserId = Long.parseLong(intent.getStringExtra("user_id"));
                    NotificationCompat.Builder ncb = new NotificationCompat.Builder(this).
                            setAutoCancel(true).
                            setSmallIcon(R.drawable.icon_chat).
                            setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_pm_message)).
                            setContentTitle(getString(R.string.push_pm_from_user).replace("${user_title}", intent.getStringExtra("user_title"))).
                            setContentText(intent.getStringExtra("text")).
                            setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Fixed tag and id, so each new message replaces the previous message
                    // notification.
                    nm.notify("pm.message", 1, ncb.build());
                }
            }
        } catch (Exception e) {
            Log.d("app", Log.getStackTraceString(e));
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
