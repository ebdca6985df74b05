/*
 * Listener for the connection events WGSClient raises: connecting, login result, disconnect,
 * unreachable server, sign-in and update requests.
 */
package ru.telbemex.venturesomeclub.client;

import org.json.JSONObject;

public interface WGSClientStateCallback {
	public void onConnecting();

	public void onConnected(JSONObject auth_message);

	public void onConnectError(JSONObject auth_message);

	/**
	 * True when polling stopped because the app reported a client timeout.
	 */
	public void onDisconnected(boolean bySocketTimeoutOnly);

	public void onServerUnreachable();

	public void onNeedGoogleSignIn();

	public void onNeedUpdate(String updateMode);
}
