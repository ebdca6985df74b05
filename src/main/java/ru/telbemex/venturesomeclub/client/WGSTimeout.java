/*
 * Pairs a reply callback with an expiry time in milliseconds, which WGSClient's timeout thread
 * compares with the current time once a second.
 */
package ru.telbemex.venturesomeclub.client;

import org.json.JSONObject;

/** Обработчик ответа сервера на команду с определённым идентификатором.
 * expires - время (мс), после которого ожидание ответа истекает */
public class WGSTimeout implements WGSCallback {
	public long expires;
	public WGSCallback cb;

	public WGSTimeout(long _expires, WGSCallback _cb) {
		cb = _cb;
		expires = _expires;
	}

	@Override
	public void onMessage(JSONObject message) {
		// A null cb makes this a no-op.
		if (cb instanceof WGSCallback)
			cb.onMessage(message);
	}
}
