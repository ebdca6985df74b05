/*
 * Keeps a Messenger link to an external service. doBindService starts and binds the service, and
 * onServiceConnected then registers this client's reply Messenger under partName. Each later call
 * sends a Message whose what field is one of the CMD_ codes. Outgoing JSON commands are numbered
 * by qcnt, and their replies are matched in IncomingHandler to the callback stored under that
 * number. Commands the service pushes are routed by their "c" name through lhmCommands. Status
 * replies refresh the session fields and are reported to the StateListener, and a RemoteException
 * on any send marks the client unbound and drops all pending reply callbacks.
 */
package ru.telbemex.nine.tools;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Client for the service in ru.telbemex.venturesomeclub, talking to it over Messenger. Replies come
 * back through mMessenger to IncomingHandler, keyed by msg.what.
 */
public class VSClubClient {
	// клиент не привязан к сервису
	public final static int UNBINDED = 0;
	// идёт соединение
	public final static int CONNECTING = 1;
	// ошибка соединения
	public final static int CONNECTING_ERROR = 2;
	// идёт вход
	public final static int LOGGING_IN = 3;
	// ошибка входа, код ошибки сохраняется в lastError
	public final static int LOGGING_IN_ERROR = 4;
	// необходимо обновить приложение
	public final static int NEED_UPDATE = 5;
	// ошибка по сессии
	public final static int SESSION_ERROR = 6;
	// клиент находится в сессии
	public final static int SESSION = 7;
	// клиент отключён, предыдущая сессия окончена
	public final static int DISCONNECTED = 8;
	// переподключение
	public final static int RECONNECTING = 9;
	// пользователь сам себя отключил
	public final static int DISCONNECTED_REQUEST = 10;

	
	// внутренние команды
	final int CMD_REGISTER = 0;
	final int CMD_UNREGISTER = 1;
	final int CMD_GET_STATUS = 2;
	final int CMD_CONNECT = 3;
	final int CMD_GET_USERINFO = 4;

	// пользовательские команды
	final int CMD_COMMAND = 5;
	final int CMD_MESSAGE = 6;
	final int CMD_ORDERED_COMMAND = 7;
	final int CMD_CLEAR_ORDERED = 8;
	final int CMD_DISCONNECT = 9;
	final int CMD_LOG = 10;
	final int CMD_SEND_REPORT = 11;
	final int CMD_CLEAR_LOG = 12;

	
	// внутренняя команда
	final int CMD_GET_USERPIC = 13;

	
	/**
	 * Indexed by the state constants (UNBINDED=0 through DISCONNECTED_REQUEST=10), so
	 * _STATES[state] gives a readable label.
	 */
	public final static String[] _STATES = new String[] { "UNBINDED", "CONNECTING",
			"CONNECTING_ERROR", "LOGGING_IN", "LOGGING_IN_ERROR",
			"NEED_UPDATE", "SESSION_ERROR", "SESSION", "DISCONNECTED",
			"RECONNECTING", "DISCONNECTED_REQUEST" };

	/**
	 * Indexed by command codes 0 to 12 only; CMD_GET_USERPIC (13) has no entry.
	 */
	public final static String[] _CMDS = new String[] { "CMD_REGISTER",
			"CMD_UNREGISTER", "CMD_GET_STATUS", "CMD_CONNECT",
			"CMD_GET_USERINFO", "CMD_COMMAND", "CMD_MESSAGE",
			"CMD_ORDERED_COMMAND", "CMD_CLEAR_ORDERED", "CMD_DISCONNECT",
			"CMD_LOG", "CMD_SEND_REPORT", "CMD_CLEAR_LOG" };

	/**
	 * Static queue shared by all instances: lines build up while unbound and are flushed in order
	 * by the next log call made while bound.
	 */
	static LinkedList<String> llog = new LinkedList<String>();

	Messenger mService = null;
	/**
	 * Passed to the service as replyTo; its handler uses the looper of the thread that constructs
	 * this client, so replies and listener calls run there.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Reply callbacks keyed by the sequence number that send puts in arg1; an entry is removed
	 * when its reply arrives, or cleared when the connection fails.
	 */
	final SparseArray<VSCCallback> messages = new SparseArray<VSCCallback>();
	/**
	 * Handlers for commands pushed by the service, keyed by command name; registering a name again
	 * replaces the earlier handler.
	 */
	final LinkedHashMap<String, VSCCallback> lhmCommands = new LinkedHashMap<String, VSCCallback>();
	final SparseArray<UserpicLoadEvent> userpicLoadCallbacks = new SparseArray<UserpicLoadEvent>();
	/**
	 * send increments this before use, so the first command goes out numbered 2; after 10000000 it
	 * wraps back to 1.
	 */
	private int qcnt = 1;

	// идентификатор сессии
	public String sid;
	// идентификатор пользователя
	public String pid;
	public String userTitle;
	public String userpicUrl;

	/**
	 * Set from arg2 of a status reply whose state is LOGGING_IN_ERROR; it keeps the most recent
	 * such code.
	 */
	public int lastError = 0;
	public boolean isNewAccount;
	public boolean needDeviceActivation = false;
	public boolean haveAppUpdate = false;

	public String device_id = null;

	Context ctx;
	StateListener stateListener;

	/**
	 * Sent as "partName" with register, unregister and log messages.
	 */
	String partName;

	public VSClubClient(Context context, String partName,
			StateListener stateListener) {
		ctx = context;
		this.stateListener = stateListener;
		this.partName = partName;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Registration must come first: it hands mMessenger to the service, and the
			// CMD_REGISTER reply arrives in IncomingHandler with the current state in arg1.
			Message msg = Message.obtain(null, CMD_REGISTER);
			msg.replyTo = mMessenger;
			msg.getData().putString("partName", partName);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				mIsBound = false;
				messages.clear();
			}
		}

		// Pending reply callbacks are discarded and the listener is told the state is UNBINDED.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			messages.clear();
			mIsBound = false;
			if (stateListener != null)
				stateListener.OnStateChanged(VSClubClient.this, UNBINDED);
		}
	};

	/**
	 * startService comes before bindService so the service runs as a started service; bind flag 0
	 * means binding alone does not create it. Returns this so calls can be chained.
	 */
	public VSClubClient doBindService() {
		Intent isvc = new Intent().setClassName("ru.telbemex.venturesomeclub",
				"ru.telbemex.venturesomeclub.VSClubClientSvc");
		ctx.startService(isvc);
		mIsBound = ctx.bindService(isvc, mConnection, 0);
		return this;
	}

	/**
	 * Unregisters this partName before unbinding; a failed send is ignored so that unbinding still
	 * happens.
	 */
	public void doUnbindService() {
		if (mIsBound) {
			try {
				Message msg = Message.obtain(null, CMD_UNREGISTER);
				msg.replyTo = mMessenger;
				msg.getData().putString("partName", partName);
				mService.send(msg);
			} catch (Exception e) {
			}
			ctx.unbindService(mConnection);
			mIsBound = false;
			messages.clear();
		}
	}

	boolean mIsBound = false;

	/**
	 * mService must already have been set by onServiceConnected.
	 */
	public void connect() {
		try {
			mService.send(Message.obtain(null, CMD_CONNECT));
		} catch (RemoteException e) {
			mIsBound = false;
			messages.clear();
		}
	}

	public void disconnect() {
		try {
			mService.send(Message.obtain(null, CMD_DISCONNECT));
		} catch (RemoteException e) {
			mIsBound = false;
			messages.clear();
		}
	}

	/**
	 * Reads args as name/value pairs: ("sid", "a1", "title", "x") gives {"c":commandTitle,
	 * "sid":"a1", "title":"x"}. A trailing unpaired argument is ignored, pairs with a non-String
	 * name or null value are skipped, and any exception returns null.
	 */
	public final JSONObject command(String commandTitle, Object... args) {
		try {
			JSONObject js = new JSONObject();
			js.put("c", commandTitle);
			if (args != null) {
				if (args.length > 1)
					for (int i = 0; i < args.length / 2; i++) {
						Object pname = args[i * 2];
						Object pvalue = args[i * 2 + 1];
						if (String.class.isAssignableFrom(pname.getClass())
								&& pname != null && pvalue != null) {
							js.put(pname.toString(), pvalue);
						}
					}
			}
			return js;
		} catch (Exception ex) {
			System.err.println("command - " + ex.toString());
		}
		return null;
	}

	/**
	 * Lines logged while unbound are marked "[-] " and queued; the first call made while bound
	 * drains the whole queue, so older offline lines reach the service ahead of the new one.
	 */
	public void log(String text) {
		synchronized (llog) {
			llog.addLast((mIsBound==false?"[-] ":"")+text);
			
			if (mIsBound) {
				String slog = llog.poll();
				while (slog != null) {
					try {
						// arg1 carries the current qcnt without advancing it, and no reply
						// callback is registered.
						Message msg = Message.obtain(null, CMD_LOG, qcnt, 0);
						Bundle data = msg.getData();
						data.putString("data", slog);
						data.putString("partName", partName);
						msg.replyTo = mMessenger;
						mService.send(msg);
					} catch (RemoteException e) {
						mIsBound = false;
						messages.clear();
					} catch (Exception e) {
						Log.d("app", "mService = " + mService + ", mIsBound = "
								+ mIsBound);
					}
					slog = llog.poll();
				}
			}
		}
	}

	public void sendLogReport() {
		try {
			mService.send(Message.obtain(null, CMD_SEND_REPORT));
		} catch (RemoteException e) {
			mIsBound = false;
			messages.clear();
		} catch (Exception e) {
			Log.d("app", "mService = " + mService + ", mIsBound = " + mIsBound);
		}
	}

	public void clearLogFile() {
		try {
			mService.send(Message.obtain(null, CMD_CLEAR_LOG));
		} catch (RemoteException e) {
			mIsBound = false;
			messages.clear();
		} catch (Exception e) {
			Log.d("app", "mService = " + mService + ", mIsBound = " + mIsBound);
		}
	}

	public void send(JSONObject data, VSCCallback callback) {
		try {
			qcnt++;
			if (qcnt > 10000000)
				qcnt = 1;
			Message msg = Message.obtain(null, CMD_COMMAND, qcnt, 0);
			msg.getData().putString("data", data.toString());
			msg.replyTo = mMessenger;
			mService.send(msg);
			// The callback is stored only after a successful send, under the same number the
			// service sees in arg1; with a null callback the reply is dropped.
			if (callback != null)
				messages.put(qcnt, callback);
		} catch (RemoteException rex) {
			mIsBound = false;
			messages.clear();
			Log.d("app", Log.getStackTraceString(rex));
		} catch (Exception e) {
			Log.d("app", "mService = " + mService + ", mIsBound = " + mIsBound);
		}
	}

	public void sendCommand(final String commandTitle,
			VSCCallback callback, final Object... args) {
		// If command returns null, send fails on data.toString() and its generic catch logs the
		// state.
		send(command(commandTitle, args), callback);
	}

	public void requestStatus() {
		try {
			mService.send(Message.obtain(null, CMD_GET_STATUS));
		} catch (RemoteException e) {
			mIsBound = false;
			messages.clear();
		} catch (Exception e) {
			Log.d("app", "mService = " + mService + ", mIsBound = " + mIsBound);
		}
	}

	/**
	 * Sends cmdid as arg1 with no reply callback; ordered commands pushed by the service are
	 * handled in IncomingHandler, which reports their cmd_num to the listener.
	 */
	public void requestOrderedCommand(int cmdid) {
		try {
			mService.send(Message.obtain(null, CMD_ORDERED_COMMAND, cmdid, 0));
		} catch (RemoteException rex) {
			mIsBound = false;
			messages.clear();
			Log.d("app", Log.getStackTraceString(rex));
		} catch (Exception e) {
			Log.d("app", Log.getStackTraceString(e));
		}
	}

	public void clearOrderedCommands(int tillCommand) {
		try {
			mService.send(Message.obtain(null, CMD_CLEAR_ORDERED, tillCommand,
					0));
		} catch (RemoteException e) {
			mIsBound = false;
			messages.clear();
		} catch (Exception ex) {
		}
	}

	public void addRemoteCommand(final String commandTitle,
			VSCCallback callback) {
		// Null arguments and titles that are blank after trimming are ignored; the key is the
		// untrimmed title, so it must match the incoming "c" field exactly.
		if (callback == null || commandTitle == null)
			return;
		if (commandTitle.trim().length() > 0)
			lhmCommands.put(commandTitle, callback);
	}

	public void removeRemoteCommand(String commandTitle) {
		lhmCommands.remove(commandTitle);
	}

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_MESSAGE:
				// ответ на отправленную команду передаётся её обработчику
				VSCCallback c = messages.get(msg.arg1);
				messages.remove(msg.arg1);
				if (c != null) {
					try {
						c.onMessage(new JSONObject(msg.getData().getString(
								"data")));
					} catch (Exception jex) {
					}
				}
				break;
			case CMD_COMMAND:
			case CMD_ORDERED_COMMAND:
				try {
					JSONObject json = new JSONObject(msg.getData().getString(
							"data"));
					// A missing "c" is looked up as "-"; for ordered commands the listener
					// receives cmd_num (or -1 if it is absent) even when no handler matched.
					VSCCallback cmd = lhmCommands.get(json.optString("c", "-"));
					if (cmd != null)
						cmd.onMessage(json);
					if (msg.what == CMD_ORDERED_COMMAND)
						if (stateListener != null) {
							stateListener.OnOrderedCommand(json.optInt(
									"cmd_num", -1));
						}
				} catch (Exception e) {
				}
				break;
			case CMD_REGISTER:
			case CMD_GET_STATUS:
				// arg1 holds the client state, one of the constants above; only for SESSION is the
				// session JSON parsed.
				device_id = msg.getData().getString("device_id");
				// если клиент в сессии, разобрать данные сессии,
				// для отсутствующих полей берутся значения по умолчанию
				if (msg.arg1 == SESSION) {
					try {
						JSONObject ses = new JSONObject(msg.getData()
								.getString("sessionStr"));
						sid = ses.getString("sid");
						pid = ses.getString("pid");
						// Defaults: no "case" counts as a new account, no "device_kind" requires
						// device activation, and no "update" means no update. If sid or pid is
						// missing, getString throws and the fields after it keep their old values.
						isNewAccount = "new"
								.equalsIgnoreCase(ses.optString("case", "new"));
						needDeviceActivation = "unknown"
								.equalsIgnoreCase(ses.optString("device_kind",
										"unknown"));
						haveAppUpdate = "update".equalsIgnoreCase(ses
								.optString("update", "none"));

						// UserInfo
						userTitle = ses.optString("title", "?");
						userpicUrl = ses.optString("userpic", null);
					} catch (Exception e) {
					}
				}
				// On registration the listener gets OnRegister first, then OnStateChanged with the
				// same reply's state.
				if (msg.what == CMD_REGISTER)
					if (stateListener != null) {
						stateListener.OnRegister(VSClubClient.this);
					}
				if (msg.arg1 == LOGGING_IN_ERROR)
					lastError = msg.arg2;
				// пользователь сам себя отключил, сессия больше не действительна
				if (msg.arg1 == DISCONNECTED_REQUEST)
					sid = null;
				if (stateListener != null)
					stateListener.OnStateChanged(VSClubClient.this, msg.arg1);
				break;
			case CMD_GET_USERPIC:
				try {
					// arg1 echoes the key from loadUserpic and arg2 == 0 means a picture file is
					// ready; "userpic_file"+key is read from the service package's files, decoded,
					// then deleted.
					UserpicLoadEvent ule = userpicLoadCallbacks.get(msg.arg1);
					userpicLoadCallbacks.remove(msg.arg1);
					Bitmap bUserpic = null;

					if (msg.arg2 == 0) {
						try {
							Context vsctx = ctx.createPackageContext("ru.telbemex.venturesomeclub",
									Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
							FileInputStream fis = vsctx.openFileInput("userpic_file"
									+ msg.arg1);
							bUserpic = BitmapFactory.decodeStream(fis);
							fis.close();
							vsctx.deleteFile("userpic_file" + msg.arg1);
						} catch (Exception ex2) {
							Log.d("app", "BurkozelEx Handler");
							Log.d("app", Log.getStackTraceString(ex2));
						}
					}
					// The callback runs with a null Bitmap when no picture was read; tag and URL
					// are taken from the reply's data.
					ule.OnUserpicLoaded(msg.getData().getInt("tag"), msg
							.getData().getString("userpic_url"), bUserpic);
				} catch (Exception ex) {
					Log.d("app", "BurkozelEx Handler");
					Log.d("app", Log.getStackTraceString(ex));
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * Static, so keys stay distinct across all clients in the process; each request takes the
	 * current value, then advances it.
	 */
	private static int userpicCallbackTag = 1;

	public interface UserpicLoadEvent {
		void OnUserpicLoaded(int tag, String userpic_url, Bitmap userpic);
	}

	public void loadUserpic(UserpicLoadEvent ule) {
		// Requests the current user's picture with tag 0.
		loadUserpic(0, userpicUrl, ule);
	}

	public void loadUserpic(int tag, String fUserpicUrl, UserpicLoadEvent ule) {
		try {
			// append suits SparseArray here because keys only grow; the key travels to the service
			// in arg1.
			userpicLoadCallbacks.append(userpicCallbackTag, ule);
			Message msg = Message.obtain(null, CMD_GET_USERPIC,
					userpicCallbackTag, 0);
			userpicCallbackTag++;
			msg.getData().putString("userpic_url", fUserpicUrl);
			msg.getData().putInt("tag", tag);
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (Exception e) {
			mIsBound = false;
			messages.clear();
		}
	}

	public void updateUserTitle(final String newTitle) {
		// sid is captured at call time; userTitle changes only when the reply's status is 0, and a
		// missing status leaves it unchanged.
		final String _sid = sid;
		sendCommand("auth.update_profile", new VSCCallback() {
			@Override
			public void onMessage(JSONObject message) {
				try {
					if (message.getLong("status") == 0)
						userTitle = newTitle;
				} catch (Exception ex) {
				}
			}
		}, "sid", _sid, "title", newTitle);
	}

	public interface VSCCallback {
		void onMessage(JSONObject jsonObj);
	}

	/**
	 * Every method is invoked from IncomingHandler, on the looper thread that created the client.
	 */
	public interface StateListener {
		void OnStateChanged(VSClubClient vsc, int state);

		void OnOrderedCommand(int cmdNum);

		void OnRegister(VSClubClient vsc);
	}
}
