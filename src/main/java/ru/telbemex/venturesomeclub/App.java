/*
 * Sets up process-wide services when the application starts. It installs a crash handler that
 * writes a report to private storage and then delegates to the previous default handler. It also
 * builds the WGSClient and ChallengeSettings that other screens reach through inst(), and runs the
 * init calls of the P components. Static counters track foreground activities so isClientTimeout
 * can tell when the app has stayed in the background for 20 seconds. The lifecycle callbacks track
 * only whether a CommonDialogActivity is resumed.
 */
package ru.telbemex.venturesomeclub;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import ru.telbemex.venturesomeclub.client.WGSClient;
import ru.telbemex.venturesomeclub.tools.ChallengeSettings;
import ru.telbemex.venturesomeclub.tools.DebugReport;
import ru.telbemex.venturesomeclub.tools.TableSettings;

public class App extends Application {

    /**
     * Activities between activityResume and activityPause; the guard in activityPause keeps it
     * from going below zero.
     */
    private static int activitiesCount = 0;
    /**
     * -1 while in the foreground or never paused; otherwise a deadline in epoch milliseconds, 20
     * seconds after the count dropped to zero.
     */
    public static long backgroundTimeStart = -1L;
    public static boolean isGameLaunched = false;
    public static Activity currentActivity = null;
    public static boolean isCommonDialogUp = false;
    private static App _inst = null;

    private WGSClient _client;
    private ChallengeSettings challengeSettings;
    private Handler _uiHandler = new Handler();
    private Thread.UncaughtExceptionHandler tuehSystem;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so inst() works for the components initialised below.
        _inst = this;

        registerActivityLifecycleCallbacks(aalc);
        // Saved before being replaced so tuehApplication can chain to it.
        tuehSystem = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(tuehApplication);

        P.initScreenParams();
        new TableSettings().initStorage();
        
        Tools.prepareHttpCache(getApplicationContext());
        Tools.maintainInstallationId(getConfig());

        // The client gets its own Handler, and ChallengeSettings is built from the client, so this
        // order must hold.
        _client = new WGSClient(new Handler(), getConfig());
        challengeSettings = new ChallengeSettings(_client);

        //init some components
        P.initGlobalChatInterception();
        P.initAlarm();
        P.PUSH.init();
        P.CHALLENGES.init();
        P.USERDATA.init();
        P.PAYMENTS.init();
        P.REPLENISHMENTS.init();
        P.INTERSTITIAL_ADS.init();
    }

    public static App inst() {return _inst;}
    public SharedPreferences getConfig() {
        // Every caller gets the same private "vsca_config" preferences file.
        return getSharedPreferences("vsca_config", MODE_PRIVATE);
    }
    public WGSClient client() {return _client;}
    public Handler uiHandler() {return _uiHandler;}
    public ChallengeSettings challengeSettings() {return challengeSettings;}

    //***********************************************************************************************

    Thread.UncaughtExceptionHandler tuehApplication = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            try {
                // Overwrites the single "crash_report" file on every crash; any failure while
                // writing is swallowed so the saved handler below still runs.
                FileOutputStream fos = getApplicationContext().openFileOutput("crash_report", MODE_PRIVATE);
                DataOutputStream dos = new DataOutputStream(fos);
                String crashReport = DebugReport.create(getApplicationContext(), thread, ex);
                // writeUTF prefixes the text with its encoded length, so the report has to be read
                // back with readUTF.
                dos.writeUTF(crashReport);
                dos.close();
            } catch (Exception ioex) {}

            if (tuehSystem != null) {
                // Handing the crash on keeps the platform's normal crash behaviour after the
                // report is saved.
                tuehSystem.uncaughtException(thread, ex);
            }
        }
    };

    private Application.ActivityLifecycleCallbacks aalc = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume and pause bracket the dialog's foreground time, so the flag is true only
            // while one is resumed.
            if (activity instanceof CommonDialogActivity) {
                isCommonDialogUp = true;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof CommonDialogActivity) {
                isCommonDialogUp = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    //***********************************************************************************************

    public static final void activityResume() {
        activitiesCount++;
        // Any resume cancels a pending background deadline.
        backgroundTimeStart = -1L;
        Log.d("app", "resume: foreground activities = " + activitiesCount);
    }

    public static final void activityPause() {
        if (activitiesCount > 0) {
            activitiesCount--;
            if (activitiesCount < 1) {
                // Example: a last pause at 1,000,000 ms sets the deadline to 1,020,000;
                // isClientTimeout turns true after that unless a resume resets it to -1.
                backgroundTimeStart = System.currentTimeMillis() + 20000L;
            }
        }
        Log.d("app", "pause: foreground activities = "+activitiesCount);
    }

    public static final int getActivitiesCount() {return activitiesCount;}
    public static final boolean isClientTimeout() {
        return backgroundTimeStart != -1L && backgroundTimeStart < System.currentTimeMillis();
    }

    public static final String resourceStr(String resId, int defResId) {
        String s = null;
        if (_inst != null) {
            // getIdentifier looks the string up by name at runtime and returns 0 when it is
            // absent.
            int id = _inst.getResources().getIdentifier(resId, "string", _inst.getPackageName());
            // Falls back to defResId; if that is below 1 too, null is returned, as it also is
            // before onCreate has set _inst.
            if (id < 1) {
                id = defResId;
            }
            if (id >= 1) {
                s = _inst.getString(id);
            }
        }
        return s;
    }

}
