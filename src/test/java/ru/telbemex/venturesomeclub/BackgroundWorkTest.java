/*
 * Drives the app's work outside its screens under Robolectric: an uncaught exception that leaves a
 * crash_report file to be offered at the next start, GCM pushes handled by GcmIntentService, the
 * alarm armed at boot, and the install referrer's utm values. All tests share the Application from
 * RuntimeEnvironment. Tests that need a server use the GameServer that ClubRun.server() starts
 * once. Broadcasts are followed by idling the main looper so receivers have run before the
 * assertions. A push also runs the started service and waits for its wake lock to be released,
 * which marks the end of its handling.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.telbemex.stub.GameServer;
import ru.telbemex.venturesomeclub.client.HttpResponse;

/** Crash report, GCM pushes, the scheduler and the install referrer: the app's work outside its screens. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
	/**
	 * The Application the app's receivers and services run in; its shadow records started services
	 * and activities, and the tests read them back in order.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Robolectric delivers broadcasts through the main looper, so idling it right after sending
	 * makes every registered receiver run before the caller goes on.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GCM message as the system hands it to GcmBroadcastReceiver; runs the service it starts until its wake lock is let go. */
	private void push(String... extras) {
		// Extras are taken as key, value pairs, so ("c", "pm.message") becomes the extra
		// c=pm.message on the delivered intent.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			message.putExtra(extras[i], extras[i + 1]);
		broadcast(message);
		// The receiver must have started GcmIntentService and taken a wake lock; Robolectric only
		// records the start, so the service is built here from that same recorded intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// startCommand hands the intent to the service; the lock being let go is polled for up to
		// 5 s as the sign that the push was fully handled.
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		assertTrue(ClubRun.waitFor(() -> !lock.isHeld(), 5000));
	}

	/**
	 * Null when no AlertDialog has been shown yet, otherwise the latest one's message as a string
	 * for comparison with resource texts.
	 */
	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void crashReportIsOfferedAtTheNextStartAndSent() throws Exception {
		GameServer server = ClubRun.server();
		// The exception is uncaught on its own thread, so it reaches the app's default handler,
		// which must have written crash_report by the time join returns.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash for the report");
		});
		crashing.start();
		crashing.join();
		assertTrue(new File(app.getFilesDir(), "crash_report").exists());

		// Opening the lobby must find the file, delete it and ask about sending it; counting
		// reports before the tap keeps earlier tests' reports on the shared server out of the
		// check.
		MainActivity main = ClubRun.lobby();
		assertTrue(ClubRun.waitFor(() -> main.getString(R.string.appcrashdlg_text).equals(dialogMessage()), 5000));
		assertFalse(new File(app.getFilesDir(), "crash_report").exists());
		int sent = server.crashReports().size();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The second dialog text confirms the send; the list must grow by exactly one, and the new
		// entry must hold the exception's message.
		assertTrue(ClubRun.waitFor(() -> main.getString(R.string.appcrashdlg_text2_ok).equals(dialogMessage()), 10000));
		assertEquals(sent + 1, server.crashReports().size());
		assertTrue(server.crashReports().get(sent).contains("crash for the report"));
	}

	@Test
	public void postedBodyKeepsCyrillicText() throws Exception {
		GameServer server = ClubRun.server();
		int sent = server.crashReports().size();
		// The body goes straight through HttpResponse.httpPostRequest, and the server keeps the
		// data value; getting the same Cyrillic word back shows that the client's encoding and the
		// server's decoding agree.
		assertEquals(200, HttpResponse.httpPostRequest("http://crash.example:19210/crash_report/1", "data=Сбой").responseCode);
		assertEquals("Сбой", server.crashReports().get(sent));
	}

	@Test
	public void pushesAreNotifiedWhileNoScreenIsInFrontAndOpenTheClub() throws Exception {
		while (App.getActivitiesCount() > 0) // screens left by earlier tests: none of the app's is in front now
			App.activityPause();
		// With no activity counted as open, the app posts a notification for every push below
		// instead of leaving it to a screen.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// An invite push is posted with the game id as its tag and id 1, titled with the game's
		// display name and citing the inviting user's title.
		push("c", "challenge.invite", "game", "poker", "title", "Alice");
		Notification invite = shadowOf(nm).getNotification("poker", 1);
		assertEquals("Poker", shadowOf(invite).getContentTitle());
		assertEquals("Alice invites you to a game: Poker", shadowOf(invite).getContentText());
		// Each kind of push carries its own sound as a resource uri; the literal id must still
		// name a raw resource of this package, as the next line asserts.
		assertEquals("android.resource://" + app.getPackageName() + "/2131099649", invite.sound.toString());
		assertEquals("raw", app.getResources().getResourceTypeName(2131099649));

		// A private-message push is tagged pm.message, and it also stores the sender's id from
		// user_id in PmActivity.pushPmUserId, here 7.
		push("c", "pm.message", "user_id", "7", "user_title", "Bob", "text", "Are you playing?");
		Notification pm = shadowOf(nm).getNotification("pm.message", 1);
		assertEquals("Message from Bob", shadowOf(pm).getContentTitle());
		assertEquals("Are you playing?", shadowOf(pm).getContentText());
		assertEquals("android.resource://" + app.getPackageName() + "/2131099648", pm.sound.toString());
		assertEquals("raw", app.getResources().getResourceTypeName(2131099648));
		assertEquals(7L, PmActivity.pushPmUserId);

		// Firing the notification's PendingIntent and idling the looper must start MainActivity.
		pm.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// with a screen in front nothing is posted
		nm.cancelAll();
		// A new client and a resumed MainActivity make a screen count as in front, so the same
		// kind of push must post nothing.
		ClubRun.server();
		ClubRun.launch();
		push("c", "pm.message", "user_id", "8", "user_title", "Carol", "text", "Hi");
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void gcmIdIsRegisteredAndSentWithTheNextLogin() throws Exception {
		GameServer server = ClubRun.server();
		MainActivity main = ClubRun.lobby();
		assertNull(server.lastLogin().optString("gcm_id", null)); // the first start has none yet
		// Registration finishes in the background after the lobby opens; the id must land both in
		// P.PUSH and in the app's config under gcm_id.
		assertTrue(ClubRun.waitFor(() -> GoogleCloudMessaging.REGISTRATION_ID.equals(P.PUSH.gcm_id), 5000));
		assertEquals(P.PUSH.gcm_id, App.inst().getConfig().getString("gcm_id", null));

		// A disconnect then a connect makes the client log in again, and that second login must
		// carry the id stored above.
		App.inst().client().disconnect();
		App.inst().client().connect(); // what the login screen's Reconnect does
		assertTrue(ClubRun.waitFor(() -> ClubRun.inLobby(main) && App.inst().client().isConnected(), 20000));
		assertEquals(GoogleCloudMessaging.REGISTRATION_ID, server.lastLogin().optString("gcm_id"));
	}

	@Test
	public void bootArmsTheAlarmThatStartsTheNotificationCheck() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Read before the broadcast so that the lower bound on the first trigger holds however
		// long delivery takes.
		long now = System.currentTimeMillis();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// Boot must arm a repeating RTC_WAKEUP alarm with a 10 s interval whose first trigger
		// comes no sooner than 10 s after boot.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(10000L, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() >= now + 10000L);

		// Clearing the recorded starts first means the next started service can only come from
		// firing this alarm.
		shadowOf(app).clearStartedServices();
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CheckNotificationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void installReferrerUtmValuesGoWithTheNextLogin() throws Exception {
		GameServer server = ClubRun.server();
		// The referrer comes before any login, so its utm values must be kept and sent with the
		// first login, together with a device_id equal to the config's auth_installid.
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=newsletter&utm_medium=email&utm_campaign=spring2024"));
		ClubRun.lobby();
		JSONObject login = server.lastLogin();
		assertEquals(App.inst().getConfig().getString("auth_installid", null), login.optString("device_id"));
		assertEquals("newsletter", login.optString("utm_source"));
		assertEquals("email", login.optString("utm_medium"));
		assertEquals("spring2024", login.optString("utm_campaign"));
	}
}
