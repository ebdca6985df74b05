/*
 * The main screen binds to the shared WGSClient and turns its connection-state callbacks into a
 * LoginFragment showing the current state or, once connected, a GameRoomFragment in content_frame.
 * setLoginFragment stores the requested type and status in static fields, so a recreated activity
 * can restore the login screen, and also in pending fields. checkPendingLoginFragment then applies
 * those pending values on the UI thread. Google sign-in runs through a GoogleApiClient built on
 * the first start; result code 10 saves the ID token in the app config and calls client.login().
 * After connecting, the activity offers to upload a crash report file left by an earlier run.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nigrqvng.jasvvxfu233391.Main;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.HttpResponse;
import ru.telbemex.venturesomeclub.client.WGSClient;
import ru.telbemex.venturesomeclub.client.WGSClientStateCallback;
import ru.telbemex.venturesomeclub.tools.AirPushHolder;
import ru.telbemex.venturesomeclub.tools.TimerDialog;
import ru.telbemex.venturesomeclub.tools.WGSActivity;

@SuppressWarnings("WeakerAccess")
public class MainActivity extends WGSActivity implements AirPushHolder, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static, so the last login state outlives this instance; -1 in either field means there is no
     * login screen to restore, and onConnected sets both back to -1.
     */
    static int slfLastType = -1;
    static int slfLastStatus = -1;
    @Override
    public Main getAirPush() {
        return airpush;
    }
    /**
     * Built in onCreate with this activity and handed out through getAirPush for AirPushHolder.
     */
    public Main airpush;
    /**
     * Filled from the crash_report file in onConnected and read later by the upload thread.
     */
    String crashReportData;
    /**
     * Null until the first onStart builds it; later starts reconnect the same instance.
     */
    GoogleApiClient mGoogleApiClient = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("app",  "MainActivity.onCreate");
        setContentView(R.layout.activity_main);
        App.currentActivity = this;
        airpush = new Main(this);
        client = App.inst().client();
        // Registered before connect() so the onConnecting event already reaches this activity;
        // onDestroy unregisters it.
        client.addClientStateCallback(wcsc);
        // A previous instance left a login state behind, so the same login screen is shown again
        // at once.
        if(slfLastType != -1 && slfLastStatus != -1)
            setLoginFragment(slfLastType,slfLastStatus);
        client.connect();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        client.removeClientStateCallback(wcsc);
        // A newer activity may already have replaced the global reference, so it is cleared only
        // when it still points here.
        if(App.currentActivity == this)
            App.currentActivity = null;
    }
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }
    /**
     * Lets the first onStart skip the disconnected screen, because onCreate has only just called
     * connect().
     */
    boolean justCreated = true;
    @Override
    protected void onStart() {
        super.onStart();
        // enableAutoManage ties the connection to the activity lifecycle; onStop removes that
        // auto-management, which is why later starts call connect() directly.
        if(mGoogleApiClient == null)
        {
            Log.d("app",  "P.ONLINE.GOOGLE_AUTH_CLIENT_ID = YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        else
            mGoogleApiClient.connect();

        if(!client.isConnected() && !justCreated)
            setLoginFragment(LoginFragment.S_DISCONNECTED,0);
        justCreated = false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Drops auto-management before disconnecting; the next onStart reconnects by hand.
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        P.INTERSTITIAL_ADS.checkBonusDialog(this);
    }
    WGSClientStateCallback wcsc = new WGSClientStateCallback()
    {
        public void onConnecting() {
            Log.d("app",  "MainActivity wcsc.onConnecting");
            setLoginFragment(LoginFragment.S_CONNECTING,0);
        }
        public void onConnected(JSONObject message) {
            Log.d("app",  "MainActivity wcsc.onConnected message = "+message);
            // After each successful connection, club data is requested again. The challenge list
            // is cleared before challenge.list is sent, so the reply fills an empty list.
            P.USERDATA.requestClubLevelInfo();
            P.CHALLENGES.challenges.clear();
            App.inst().client().sendCommand("challenge.list", P.CHALLENGES.wgscChallengeList,true);
            App.inst().client().sendCommand("club.get_achievements_list", P.USERDATA.wgscClubGetAchievementsListForCup,true);
            // Back to -1 so a recreated activity does not bring back a login screen after a
            // successful connection.
            slfLastStatus = -1;
            slfLastType = -1;
            if("poker".equals("root"))
                setFragment(new GamesFragment());
            else {
                setFragment(new GameRoomFragment());
                client.sendCommand("auth.location", null, true, "loc", "poker");
            }
            P.PUSH.obtainGcmId();
            try
            {
                // readUTF reads one length-prefixed UTF string. The file is deleted only after a
                // successful read, so the prompt appears once per report. A missing file throws,
                // which leads to the bonus-dialog check instead.
                FileInputStream fis = openFileInput("crash_report");
                DataInputStream dis = new DataInputStream(fis);
                crashReportData = dis.readUTF();
                fis.close();
                deleteFile("crash_report");
                // Every listener except the positive button's is tdoclDontSendCrashReport, so
                // those paths end in the bonus-dialog check.
                if(crashReportData != null && crashReportData.length() > 0)
                    new TimerDialog(MainActivity.this,getString(R.string.appcrashdlg_cap),getString(R.string.appcrashdlg_text), null,getString(R.string.appcrashdlg_btn_positive), tdoclSendCrashReport, getString(R.string.appcrashdlg_btn_negative), tdoclDontSendCrashReport, tdoclDontSendCrashReport, tdoclDontSendCrashReport,true,TimerDialog.DEFAULT_DURATION);
            }
            catch (Exception e) {
                Log.d("app",  "No crash report");
                P.INTERSTITIAL_ADS.checkBonusDialog(MainActivity.this);
            }
        }
        private TimerDialog.OnClickListener tdoclDontSendCrashReport = new TimerDialog.OnClickListener() {
            @Override
            public void OnClick(TimerDialog sender) {
                P.INTERSTITIAL_ADS.checkBonusDialog(MainActivity.this);
            }
        };
        private TimerDialog.OnClickListener tdoclSendCrashReport = new TimerDialog.OnClickListener() {
            @Override
            public void OnClick(TimerDialog sender) {
                // The post runs off the UI thread with a form-encoded "data=" body. Only a 200
                // response shows the confirmation dialog; other codes and exceptions end silently.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String sdata = "data="+ URLEncoder.encode(crashReportData, "UTF-8");
                            HttpResponse hr = HttpResponse.httpPostRequest("http://crash.example:19210/crash_report/1", sdata);
                            if (hr.responseCode == 200)
                                new TimerDialog(MainActivity.this, getString(R.string.appcrashdlg_cap), getString(R.string.appcrashdlg_text2_ok), null, getString(R.string.ok_time_btn),tdoclDontSendCrashReport,TimerDialog.DEFAULT_DURATION);
                        } catch (Exception e) { }
                    }
                }).start();
            }
        };
        public void onServerUnreachable() {
            Log.d("app",  "MainActivity wcsc.onServerUnreachable ");
            setLoginFragment(LoginFragment.S_SERVER_UNREACHABLE,0);
        }
        public void onConnectError(JSONObject message) {
            Log.d("app",  "MainActivity wcsc.onConnectError message = "+message);
            // Defaults to -1 when the message has no status field.
            int status = message.optInt("status",-1);
            setLoginFragment(LoginFragment.S_CONNECT_ERROR,status);
        }
        public void onNeedUpdate(String updateState) {
            Log.d("app",  "MainActivity wcsc.onNeedUpdate updateState = "+updateState);
            // Only "critical" replaces the screen with the update notice; any other value, null
            // included, just shows a toast.
            if("critical".equals(updateState))
                setLoginFragment(LoginFragment.S_NEED_UPDATE,0);
            else
                Toast.makeText(MainActivity.this, R.string.club_update_available_toast, Toast.LENGTH_LONG).show();
        }
        public void onDisconnected(boolean inBackground) {
            Log.d("app",  "MainActivity wcsc.onDisconnected inBackground = "+inBackground);
            setLoginFragment(LoginFragment.S_DISCONNECTED,0);
        }
        public void onNeedGoogleSignIn() {
            Log.d("app",  "MainActivity wcsc.onNeedGoogleSignIn");
            setLoginFragment(LoginFragment.S_NEED_GOOGLE_SIGN_IN,0);
        }
    };
    /**
     * The App-wide client, assigned in onCreate.
     */
    public WGSClient client;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("app",  getClass().getSimpleName() + ".onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        // A failed apply inside checkPendingLoginFragment leaves havePendingLoginFragment set, so
        // returning from another activity retries it.
        checkPendingLoginFragment();
        App.currentActivity = this;
        // Codes 3 and 1 both resend the "poker" location and run level-up processing.
        if(requestCode == 3 || requestCode == 1)
        {
            client.sendCommand("auth.location", null, true, "loc", "poker");
            P.USERDATA.processLevelup(this);
        }
        if(requestCode == 9 && P.llDialogList.size() > 0)
            P.USERDATA.processCommonDialog(this,null);
        if(requestCode == 8)
            P.INTERSTITIAL_ADS.checkBonusDialog(this);
        if(requestCode == 10)
        {
            // On success the ID token is taken, the Google account is signed out, and the token is
            // stored. commit writes synchronously, so the token is saved before client.login()
            // runs.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess())
            {
                GoogleSignInAccount acct = result.getSignInAccount();
                String token = acct.getIdToken();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                Log.d("app",  "google_auth_token received");
                App.inst().getConfig().edit().putString("google_auth_token",token).commit();
                client.login();
            }
            else {
                Log.d("app", "Sign in error: " + result.getStatus());
                // A failed sign-in returns to the sign-in screen so the user can try again.
                setLoginFragment(LoginFragment.S_NEED_GOOGLE_SIGN_IN, 0);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears lastLoginFragment, so the next setLoginFragment builds a new LoginFragment rather
     * than updating a detached one. It then pops the back stack and replaces content_frame.
     * commitAllowingStateLoss lets this run from client callbacks even after the state has been
     * saved.
     */
    void setFragment(Fragment fragment)
    {
        lastLoginFragment = null;
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
        fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }
    int pendingType;
    int pendingStatus;
    boolean havePendingLoginFragment = false;
    /**
     * Example: onDisconnected calls this with (S_DISCONNECTED, 0). Both static fields take those
     * values, so a new MainActivity shows the same screen in onCreate until onConnected resets
     * them.
     */
    void setLoginFragment(int type,int status)
    {
        slfLastStatus = status;
        slfLastType = type;
        Log.d("app","slfLastStatus = "+slfLastStatus+", slfLastType = "+slfLastType);
        pendingType = type;
        pendingStatus = status;
        havePendingLoginFragment = true;
        checkPendingLoginFragment();
    }
    /**
     * On the UI thread, the first pending state creates a LoginFragment with "type" and "status"
     * arguments and remembers it. Later states call setTypeStatus on that same fragment instead of
     * replacing it. The pending flag is cleared only when this succeeds; exceptions are swallowed
     * and the flag stays set.
     */
    void checkPendingLoginFragment()
    {
        if(havePendingLoginFragment)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        if(lastLoginFragment == null)
                        {
                            Bundle args = new Bundle();
                            args.putInt("type", pendingType);
                            args.putInt("status", pendingStatus);
                            LoginFragment lf = new LoginFragment();
                            lf.setArguments(args);
                            setFragment(lf);
                            lastLoginFragment = lf;
                        }
                        else
                            lastLoginFragment.setTypeStatus(pendingType,pendingStatus);
                        havePendingLoginFragment = false;
                    }
                    catch (Exception ex) {
                    }
                }
            });
    }
    /**
     * The LoginFragment now on screen; setFragment resets it to null whenever any fragment is
     * shown.
     */
    LoginFragment lastLoginFragment = null;
    public void doGoogleSignIn()
    {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // Request code 10 is the one onActivityResult reads as a Google sign-in result.
        startActivityForResult(signInIntent, 10);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("app","onConnectionFailed("+connectionResult+")");
        // A failed Google API connection sends the user back to the sign-in screen.
        setLoginFragment(LoginFragment.S_NEED_GOOGLE_SIGN_IN, 0);
    }
}
