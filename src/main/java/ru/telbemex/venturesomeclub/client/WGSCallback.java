/*
 * Single-method callback that receives a server message as JSON.
 */
package ru.telbemex.venturesomeclub.client;

import org.json.JSONObject;

public interface WGSCallback {
	public void onMessage(JSONObject data);
}
