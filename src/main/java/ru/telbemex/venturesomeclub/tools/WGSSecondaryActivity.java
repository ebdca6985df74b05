/*
 * Base activity that stays open only while the shared WGSClient is connected. onCreate registers
 * the activity for client state callbacks, or finishes it at once when the client is not
 * connected. onStart checks again each time the screen becomes visible. Server unreachable,
 * connect error, a required update and a disconnect each close the screen, while connecting,
 * connected and a Google sign-in request are ignored.
 */
package ru.telbemex.venturesomeclub.tools;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.client.WGSClient;
import ru.telbemex.venturesomeclub.client.WGSClientStateCallback;

public class WGSSecondaryActivity extends WGSActivity implements WGSClientStateCallback {

	public WGSClient client;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("app", getClass().getSimpleName() + ".onCreate(...)");
		// The client is kept in a public field so subclasses can use it directly.
		client = App.inst().client();
		Log.d("app", "client.isConnected() = " + client.isConnected());
		if (client.isConnected()) {
			client.addClientStateCallback(this);
		} else {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!client.isConnected()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the client from calling back into a destroyed activity.
		client.removeClientStateCallback(this);
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onConnected(JSONObject resp) {
	}

	@Override
	public void onServerUnreachable() {
		finish();
	}

	@Override
	public void onConnectError(JSONObject resp) {
		finish();
	}

	@Override
	public void onNeedUpdate(String updateState) {
		finish();
	}

	@Override
	public void onDisconnected(boolean inBackground) {
		Log.d("app", "WGSSecondaryActivity.onDisconnected(" + inBackground + ") in " + getClass().getSimpleName());
		finish();
	}

	@Override
	public void onNeedGoogleSignIn() { 	}
}
