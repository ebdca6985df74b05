/*
 * Keeps a session with the server over HTTP long polling: a poll thread gets a poll id from
 * /start, sends auth.login, then fetches JSON arrays of packets from /lp and starts a new thread
 * for each following pass. Packets with "c" are server commands. They run on the UI handler,
 * either through the handlers registered for their name or, if they carry cmd_num, held for
 * ordered delivery. Packets with "m" and "mid" answer requests made through send. Those requests
 * wait in a map that a separate thread expires once a second. connect must come first, because
 * every pass and the timeout thread stop as soon as needConnected turns false.
 */
package ru.telbemex.venturesomeclub.client;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.P;

/** Отвечает за соединение с сервером, автосоздание соединения, передачу запросов. */
public class WGSClient {
	/**
	 * Poll id from /start, used in every /lp and /cmd URL; null makes the next pass request a new
	 * one and log in again.
	 */
	private String lpid = null;
	/**
	 * Set by an accepted login; send adds it when asked, and the poll thread only logs in while it
	 * is null.
	 */
	private String sid = null;
	private String pid = null;
	private String installId = null;
	// счётчик запросов
	int cmdid = 1;
	// идентификатор последнего полученного пакета
	// отправляется на сервер при запросе long-polling
	long packet_id = -1;

	/**
	 * True from connect until a disconnect, session end or unreachable server; both background
	 * threads exit once it is false.
	 */
	private boolean needConnected = false;
	/**
	 * True only after an accepted auth.login reply, until disconnect or an unreachable server
	 * clears it.
	 */
	private boolean _isConnected = false;
	/**
	 * Last accepted login reply, handed again to listeners whenever onConnected runs.
	 */
	private JSONObject _lastConnectedMessage = null;
	/** Обработчики ответов на запросы к серверу по mid */
	private final ConcurrentHashMap<String, WGSTimeout> replyCallbacks = new ConcurrentHashMap<String, WGSTimeout>();
	/**
	 * Every walk over this list locks it, and listeners run on whichever thread raised the event:
	 * the poll thread or the UI handler.
	 */
	private ArrayList<WGSClientStateCallback> stateCallbacks = new ArrayList<WGSClientStateCallback>();
	/** Обработчики команд сервера по названию команды */
	private final LinkedHashMap<String, LinkedList<WGSCallback>> lhmCommands = new LinkedHashMap<String, LinkedList<WGSCallback>>();
	/** Команды, которые необходимо выполнять последовательно. Стек необходим для случаев, когда
	 * приходит последовательно 1, 3, 4 и мы просим {@link #requestOrderedCommand(int)} с параметром 4 */
	private final SparseArray<JSONObject> sajOrderedCommands = new SparseArray<JSONObject>();
	/** Как только придёт команда с нужным номером - вызываем это */
	private WGSOrderedCommand orderedCommandListener = null;
	/**
	 * Replaced on every pass by startLongPollingLoop, so silentDisconnect flags only the most
	 * recent pass.
	 */
	LongPollingThread longPollingThread = null;
	/** Номер запрошенной последовательной команды. Если она ещё не пришла, то выполняется
	 * при её получении */
	int requestedOrderedCommandId = -1;

	/** Обрабатываем ответ на auth.login. При ошибке сообщаем об ошибке соединения.
	 * При "status" == 0 или 1020 и правильном ответе - считается что соединение произошло. */
	WGSCallback wgscAuthLogin = new WGSCallback() {
		@Override
		public void onMessage(JSONObject message) {
			Log.d("app", "wgscAuthLogin status = "+(message != null ? message.opt("status") : null));
			_isConnected = false;
			// Defaults to 500, so a null message or a missing or non-numeric status falls through
			// to the generic error branch.
			int status = 500;
			try { status = message.getInt("status"); } catch (Exception ee) {}
			if ((status == 0)||(status == 1020)) {
				try {
					// Any mode except "none" is reported to listeners first; "critical" then ends
					// the session without marking it connected.
					String updMode = message.optString("update", "none");
					if (!"none".equals(updMode)) {
						synchronized (stateCallbacks) {
							for (WGSClientStateCallback csc : stateCallbacks)
								csc.onNeedUpdate(updMode);
						}
					}
					if ("critical".equalsIgnoreCase(updMode)) {
						needConnected = false;
						resetSession();
						return;
					}
					_isConnected = true;
					// A missing sid or pid throws into the catch below, which reports a synthetic
					// error with status 2.
					sid = message.getString("sid");
					pid = message.getString("pid");

					String newLsid = message.optString("lsid", null);
					Log.d("app", "auth.login lsid = " +(newLsid != null ? "set" : "null"));
					// The new lsid is stored and the sign-in token removed, so the next login
					// sends lsid instead of the token.
					if (newLsid != null)
						App.inst().getConfig().
							edit().putString("lsid", newLsid).remove("google_auth_token").commit();
					_lastConnectedMessage = message;
					P.USERDATA.authLoginUpdate(message); // пользователь авторизован
					P.ONLINE.authLoginUpdate(message);
					onConnected();
				} catch (Exception ex) {
					try {
						JSONObject fakeMessage = new JSONObject().put("status", 2);
						synchronized (stateCallbacks) {
							for (WGSClientStateCallback csc : stateCallbacks)
								csc.onConnectError(fakeMessage);
						}
					} catch (Exception ee) {}
				}
			} else
				if (status == 1004) { // auth error
					// Status 1004 drops both stored credentials, so the next login sends neither,
					// and listeners are asked for a new sign-in.
					App.inst().getConfig().edit().remove("google_auth_token").remove("lsid").commit();
					synchronized (stateCallbacks) {
						for (WGSClientStateCallback csc : stateCallbacks)
							csc.onNeedGoogleSignIn();
					}
				} else {
					synchronized (stateCallbacks) {
						for (WGSClientStateCallback csc : stateCallbacks)
							csc.onConnectError(message);
					}
				}
		}
	};

	public WGSClient(Handler aUIHandler, SharedPreferences config) {
		uiHandler = aUIHandler;
		this.config = config;
		// Without a stored install id the poll thread returns at once, and no connection is ever
		// made.
		installId = config.getString("auth_installid", null);
	}
	SharedPreferences config;
	/**
	 * One poll pass per instance; the next pass is a new thread started at the end of run, so
	 * nothing loops inside it.
	 */
	private class LongPollingThread extends Thread {
		/**
		 * Set by silentDisconnect, so the pass that ends does not report onDisconnected.
		 */
		public boolean silentStop = false;
		@Override
		public void run () {
			if (!needConnected) return;
			if (installId == null) return;
			try {
				// After resetSession, /start yields a new lpid, and login is sent only while there
				// is no sid; its reply arrives through a later poll.
				if (lpid == null) {
					HttpResponse aresp = HttpResponse.httpRequest("http://server.example:19210/start");
					if (aresp.responseCode == 200) {
						lpid = aresp.text;
						// Если пришли в состояние "готов" и необходимо авторизоваться
						if (lpid != null) {
							if (sid == null) {
								login();
							}
						}
					}
				}
				if (lpid != null) {
					boolean continuePolling = true;
					try {
						// packet_id tells the server which packets were already received.
						HttpResponse aresp = HttpResponse.httpRequest(
								"http://server.example:19210/lp/" + lpid + "/" + packet_id,
								60000, 10000);
						// A 401 ends the session only once logged in; before login it simply leads
						// to another pass.
						if (aresp.responseCode == 401) {
							if (sid != null) {
								continuePolling = false;
								needConnected = false;
								resetSession();
							}
						} else if (aresp.responseCode == 200) {
							JSONArray ja = new JSONArray(aresp.text);
							for (int i = 0; i < ja.length(); i++)
								try {
									final JSONObject jo = ja.getJSONObject(i);
									Log.d("http", "Command [" + i + "] = " + jo.optString("c", jo.optString("m")));
									if (jo.has("packet_id")) {
										long new_packet_id = jo.getLong("packet_id");
										// Packets arriving out of order cannot roll it back: ids 7
										// then 5 leave it at 7.
										if (packet_id < new_packet_id)
											packet_id = new_packet_id;
									}
									int stt = jo.optInt("status", 0); // Если "код ошибки" = 1000
									// Status 1000 in any packet ends the session and stops polling
									// after this array is processed.
									if (stt == 1000) {
										continuePolling = false;
										needConnected = false;
										resetSession();
									} else // Прийшла команда
									if (jo.has("c")) {
										// Commands with cmd_num are stored and delivered at once
										// only if that number was already requested; the others go
										// to every handler registered for their name.
										Runnable rUIExecutor = new Runnable() {
											@Override
											public void run() {
												try {
													int cmd_num = jo.optInt("cmd_num", -1);
													if (cmd_num > -1) {
														sajOrderedCommands.append(cmd_num, jo);
														if (requestedOrderedCommandId == cmd_num)
															requestOrderedCommand(requestedOrderedCommandId);
													} else
														broadcastCommand(jo);
												} catch (Exception ex) {}
											}
										};
										uiHandler.post(rUIExecutor);
									} else if (jo.has("m")&&jo.has("mid")) {
										String mid = jo.getString("mid");
										// The callback is removed on arrival, so a repeated reply
										// with the same mid finds nothing.
										final WGSCallback arc = replyCallbacks.remove(mid);
										if (arc != null) {
											Runnable rUIExecutor = new Runnable() {
												@Override
												public void run() {
													try { arc.onMessage(jo); } catch (Exception ex) {}
												}
											};
											uiHandler.post(rUIExecutor);
										}
									}
								} catch (JSONException ex) {
								}
						}
					} catch (JSONException ex) {
					}
					catch (SocketTimeoutException e) { // ошибка при long poll таймаут соединения
					} catch (Exception e) {
						// Any other failure, including an IOException from the poll request, stops
						// polling through disconnect rather than doServerUnreachable.
						continuePolling = false;
					}
					boolean socketTimeoutOccurred = false;
					// по таймауту клиента long-polling завершается
					App app = App.inst();
					// When the app reports a client timeout, polling stops and listeners are told
					// the disconnect came from that timeout.
					if (app.isClientTimeout()) {
						continuePolling = false;
						socketTimeoutOccurred = true;
					}
					if (continuePolling)
						startLongPollingLoop();
					else {
						// disconnect keeps lpid and sid, so only a later connect, which calls
						// resetSession, starts a fresh session.
						disconnect();
						if (!silentStop) {
							synchronized (stateCallbacks) {
								for (WGSClientStateCallback csc : stateCallbacks)
									try { csc.onDisconnected(socketTimeoutOccurred); } catch (Exception ex) {}
							}
						}
					}
				}
			} catch (IOException e) {
				// Reached only from the /start request, since poll errors are caught above; it
				// clears the whole session.
				doServerUnreachable();
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		}
	}

	/** Раз в секунду вызывает обработчики запросов, на которые не пришёл ответ до истечения
	 * срока, с ответом TIMEOUT и удаляет их. */
	final Runnable rRequestTimeout = new Runnable() {
		@Override
		public void run() {
			ArrayList<String> alDel = new ArrayList<String>();
			boolean doDisconnect = false;
			// Exits when needConnected turns false or the thread is interrupted, so after a
			// disconnect it ends within about a second.
			while ((!doDisconnect)&&needConnected)
				try {
					Thread.sleep(1000);
					long currentTime = System.currentTimeMillis();
					for (Map.Entry<String, WGSTimeout> esarc : replyCallbacks.entrySet()) {
						// Example: a send at t=1000 sets expires to 16000, and the first check
						// after 16000 delivers status -100 "TIMEOUT" with that mid.
						if (esarc.getValue().expires < currentTime) {
							try {
								// The callback runs on this background thread, not on the UI
								// handler.
								esarc.getValue().onMessage(
								new JSONObject()
								.put("status", -100)
								.put("message", "TIMEOUT")
								.put("mid", esarc.getKey()));
							} catch (Exception ex) {}
							// Keys are collected and removed only after the loop over the entries.
							alDel.add(esarc.getKey());
						}
					}
					if (alDel.size() > 0) {
						for (String tarc : alDel)
							replyCallbacks.remove(tarc);
						alDel.clear();
					}
				} catch (InterruptedException e) {
					doDisconnect = true;
				} catch (Exception ex) {}
		}
	};

	/**
	 * The first call resets the session, notifies onConnecting, and starts the timeout thread and
	 * the first poll pass. Repeat calls while active only replay onConnected if already logged in.
	 */
	public synchronized void connect() {
		Log.d("app", "WGSClient.connect needConnected = "+needConnected+", " +
				"_isConnected = " +_isConnected+", _lastConnectedMessage = " +(_lastConnectedMessage != null)+""+
				", sid = " +(sid != null)+", pid = " +pid);
		if (!needConnected) {
			resetSession();
			_isConnected = false;
			needConnected = true;
			synchronized (stateCallbacks) {
				for (WGSClientStateCallback csc : stateCallbacks)
					csc.onConnecting();
			}
			new Thread(rRequestTimeout).start();
			startLongPollingLoop();
		} else {
			if (_isConnected && (_lastConnectedMessage != null))
				onConnected();
		}
	}

	public synchronized void silentDisconnect() {
		// The catch covers a null longPollingThread when no pass has started yet.
		try { longPollingThread.silentStop = true; } catch (Exception ee) {}
		disconnect();
	}

	/**
	 * An HTTP request already in progress is not stopped; the pass it starts next sees
	 * needConnected false and returns at once.
	 */
	public synchronized void disconnect() {
		_isConnected = false;
		if (needConnected) {
			replyCallbacks.clear();
			needConnected = false;
		}
	}

	/** Обнуляет параметры сервера */
	public void resetSession() {
		lpid = null;
		sid = null;
		pid = null;
		cmdid = 1;
		packet_id = -1;
		replyCallbacks.clear();
		sajOrderedCommands.clear();
	}

	public void addClientStateCallback(WGSClientStateCallback csc) {
		synchronized (stateCallbacks) {
			if (!stateCallbacks.contains(csc))
				stateCallbacks.add(csc);
		}
	}

	public void removeClientStateCallback(WGSClientStateCallback csc) {
		synchronized (stateCallbacks) {
			stateCallbacks.remove(csc);
		}
	}

	/**
	 * Добавляет метод для обратно вызова, отнасящийся к команде определённого типа.
	 * @param commandTitle - тип команды
	 * @param command - метод для обратного вызова
	 */
	public void addServerCommand(String commandTitle, WGSCallback command) {
		LinkedList<WGSCallback> llc = lhmCommands.get(commandTitle);
		if (llc == null) {
			llc = new LinkedList<WGSCallback>();
			lhmCommands.put(commandTitle, llc);
		}
		if (!llc.contains(command)) {
			llc.add(command);
		}
	}

	public void removeServerCommand(String commandTitle, WGSCallback command) {
		LinkedList<WGSCallback> llc = lhmCommands.get(commandTitle);
		if (llc != null) {
			llc.remove(command);
			// Removing the last handler drops the name, so broadcastCommand skips it.
			if (llc.size() == 0)
				lhmCommands.remove(commandTitle);
		}
	}

	public String getSid() {
		return sid;
	}

	public String getPid() {
		return pid;
	}

	public boolean isConnected() {
		return _isConnected;
	}

	public void setOrderedCommandListener(WGSOrderedCommand orderedCommandListener) {
		this.orderedCommandListener = orderedCommandListener;
	}

	public void removeOrderedCommandListener(WGSOrderedCommand orderedCommandListener) {
		if (this.orderedCommandListener == orderedCommandListener)
			this.orderedCommandListener = null;
	}

	private void startLongPollingLoop() {
		longPollingThread = new LongPollingThread();
		longPollingThread.start();
	}

	public void login() {
		// Stays "ru" if the system locale cannot be read; null values such as a missing token,
		// lsid or utm field are left out by command.
		String locale_id = "ru";
		try {
			locale_id = Resources.getSystem().getConfiguration().locale.getLanguage().toLowerCase();
		} catch (Exception e) {}
		SharedPreferences sp = App.inst().getConfig();
		String token = sp.getString("google_auth_token", null);
		String lsid = sp.getString("lsid", null);
		Log.d("app", "sp lsid = "+ (lsid != null ? "set" : "null"));
		// command already set a mid; this pair overwrites it, so each login advances cmdid by two.
		JSONObject authCmd = command("auth.login", "mid", getMid(), "lpid", lpid, "key", token, "lsid", lsid,
				"type", 5,
				"device_id", installId, "gcm_id", P.PUSH.gcm_id, "version", 107,
				"language", locale_id,
				"app_source", "market", "platform", "android",
				"installed_games", new JSONArray(Arrays.asList(P.GAMES.ID)),
				"utm_campaign", config.getString("utm_campaign", null),
				"utm_source", config.getString("utm_source", null),
				"utm_medium", config.getString("utm_medium", null),
				"package", "ru.telbemex.poker");
		// The reply goes to wgscAuthLogin, and no sid is attached.
		send(authCmd, false, wgscAuthLogin);
	}

	/** Асинхронно выполняет последовательную команду с указанным номером, если она уже пришла */
	public void requestOrderedCommand(final int _cmdid) {
		// Negative ids are ignored, so -1 never matches a stored command.
		if (_cmdid < 0) return;
		Runnable rOrdered = new Runnable() {
			@Override
			public void run() {
				// Recorded on the UI thread; if the command is not yet stored, the poll thread's
				// runnable calls this again when that cmd_num arrives. Example: with 1, 3 and 4
				// stored, a request for 2 waits until 2 comes.
				requestedOrderedCommandId = _cmdid;
				JSONObject jc = sajOrderedCommands.get(_cmdid);
				if (jc != null) {
					// Delivered commands stay stored until clearOrderedCommands removes them.
					broadcastCommand(jc);
					if (orderedCommandListener != null)
						orderedCommandListener.OnOrderedCommand(jc.optInt("cmd_num", -1));
				}
			}
		};
		uiHandler.post(rOrdered);
	}

	/** Очищает команды, имеющие порядок меньше чем tillCommand
	 * Если < 0 то очищает все */
	public void clearOrderedCommands(int tillCommand) {
		if (tillCommand < 0) {
			sajOrderedCommands.clear();
			requestedOrderedCommandId = -1;
		} else
			if (sajOrderedCommands.size() > 0) {
				// Keys are collected first because deleting shifts SparseArray indexes; -1 marks a
				// key to keep. Example: keys 1, 3, 4 with tillCommand 4 delete 1 and 3.
				int[] toDel = new int[sajOrderedCommands.size()];
				Arrays.fill(toDel, -1);
				for (int i = 0; i < sajOrderedCommands.size(); i++) {
					int d = sajOrderedCommands.keyAt(i);
					if (d < tillCommand)
						toDel[i] = d;
				}
				for (int i = 0; i < toDel.length; i++)
					if (toDel[i] > -1)
						sajOrderedCommands.delete(toDel[i]);
			}
	}

	private void broadcastCommand(JSONObject jo) {
		try {
			// A packet without "c" throws here and is ignored.
			String c = jo.getString("c");
			if (lhmCommands.containsKey(c)) {
				LinkedList<WGSCallback> llc = lhmCommands.get(c);
				if (llc.size() > 0)
					for (WGSCallback cmd : llc) {
						// One handler throwing does not stop the ones after it.
						try { cmd.onMessage(jo);
						} catch (Exception ex) { }
					}
			}
		} catch (Exception ex) { }
	}

	private void doServerUnreachable() {
		_isConnected = false;
		needConnected = false;
		resetSession();
		synchronized (stateCallbacks) {
			for (WGSClientStateCallback csc : stateCallbacks)
				csc.onServerUnreachable();
		}
	}

	/**
	 * Listeners are told first, then every queued runnable runs once and the queue is emptied.
	 */
	private void onConnected() {
		synchronized (stateCallbacks) {
			for (WGSClientStateCallback csc : stateCallbacks)
				csc.onConnected(_lastConnectedMessage);
		}
		synchronized (runOnceOnConnected) {
			for (Runnable runnable : runOnceOnConnected) {
				try {
					runnable.run();
				} catch (Exception ex) {
					Log.d("app", "catched exception in runOnceOnConnected handlers", ex);
				}
			}
			runOnceOnConnected.clear();
		}
	}

	/**
	 * Synchronized so concurrent callers get distinct ids: with cmdid 5 it returns "5" and leaves
	 * 6.
	 */
	public final synchronized String getMid() {
		String scmdid = ""+cmdid;
		cmdid++;
		return scmdid;
	}

	public final JSONObject command(String commandTitle, Object... params) {
		JSONObject d = null;
		try {
			d = new JSONObject();
			d.put("c", commandTitle);
			d.put("mid", getMid());
			// Params are name/value pairs, and a trailing unpaired element is ignored. Example:
			// ("a", 1, "b", null, "x") puts only a=1.
			if ((params != null)&&((params.length) > 1))
				for (int i = 0; i < (params.length / 2); i++) {
					Object pname = params[i*2];
					Object pvalue = params[(i*2)+1];
					if (String.class.isAssignableFrom(pname.getClass()))
						if ((pname != null)&&(pvalue != null))
							d.put(pname.toString(), pvalue);
				}
		} catch (Exception ex) {
			System.err.println("command - "+ex.toString());
			// Returns null on a JSON failure.
			d = null;
		}
		return d;
	}

	/** Асинхронно отправляет команду на сервер; callback ждёт ответа по mid 15 секунд */
	public synchronized void send(final JSONObject data, final boolean doSid,
			final WGSCallback callback) {
		// Each call posts from its own new thread, so the order of posts across calls is not
		// fixed.
		Thread th = new Thread() {
			public void run() {
				try {
					String scmdid = data.optString("mid", null);
					// An existing mid is kept so the reply matches the key stored in
					// replyCallbacks.
					if (scmdid == null) {
						scmdid = getMid();
						data.put("mid", scmdid);
					}
					if (doSid && (sid != null))
						data.put("sid", sid);
					// Registered before the post so a quick reply already finds it; a null
					// callback fails instanceof and is not tracked.
					if (callback instanceof WGSCallback)
						replyCallbacks.put(scmdid, new WGSTimeout(System.currentTimeMillis() + 15000, callback));
					String url = "http://server.example:19210/cmd/"+lpid;
					String urlData = "data=" +
							URLEncoder.encode(String.valueOf(data), "UTF-8");
					// The POST response is not read; replies arrive through the poll thread by
					// mid.
					HttpResponse.httpPostRequest(url, urlData);
					Log.i("http",url+" c="+data.optString("c"));
				} catch (Exception e) {
				}
			}
		};
		th.start();
	}

	/** Формирует команду и отправляет её на сервер.
	 * @param wgscCallback - по ответу запускается этот метод */
	public synchronized void sendCommand(String command,
			WGSCallback wgscCallback, boolean addSid, Object... params) {
		// If command returns null, the send thread throws inside its catch, so nothing is posted
		// and no callback is registered.
		JSONObject joc = command(command, params);
		send(joc, addSid, wgscCallback);
	}

	private final List<Runnable> runOnceOnConnected = new ArrayList<Runnable>();
	private final Handler uiHandler;

	public void runOnceOnConnected(Runnable runnable) {
		synchronized (runOnceOnConnected) {
			// When already connected, the runnable runs at once on the caller's thread; otherwise
			// it waits for the next onConnected.
			if (isConnected())
				runnable.run();
			else
				runOnceOnConnected.add(runnable);
		}
	}
}
