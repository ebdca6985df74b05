/*
 * Runs one online card-game table screen: server callbacks registered on creation receive numbered
 * game commands, table info, chat and interrupt notices, and route them to handlers that update
 * the painter and table data, while touches send card moves and chat back through the client.
 * Static fields (command counters, pending-ready count, table id, seat titles) outlive a recreated
 * activity and are reset only on a fresh launch. Each server "waitReady" must be answered by one
 * "clientReady", sent only when no card animation is running, so sendClientReady is retried after
 * graphics load, after each handler and at every animation end. The end-of-game dialog leads to a
 * replay request or to closing the screen.
 */
package ru.telbemex.nine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.nine.tools.BaseActivityGame;
import ru.telbemex.nine.tools.Gfx;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSOrderedCommand;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.TimerDialog;

public class VSCPlay extends BaseActivityGame implements WGSOrderedCommand {

	/**
	 * cmd_num is the last ordered command id reported to this screen; last_cmd_num is the highest
	 * game command number already handled; bet comes from the launch intent, default 1.
	 */
	static int cmd_num = 0, last_cmd_num = -1, bet;
	static String tableId = null;
	static String[] placeTitles;
	/**
	 * Lock that keeps game command handlers from interleaving when messages arrive close together.
	 */
	final Object pqueue = new Object();
	/**
	 * Number of server waitReady requests not yet answered with clientReady.
	 */
	static int waitReadyCount = 0;
	/**
	 * False while a played card is animating; readiness answers are held back until it turns true
	 * again.
	 */
	boolean animationEnd = true;
	static boolean gameStarted = false;
	boolean activityIsUp = true;
	/**
	 * Set only on a fresh launch and consumed in onLoadFinish, so table info is requested once and
	 * only after graphics exist.
	 */
	boolean requestTableInfo = false;
	boolean replayAbandoned = false;
	String replayAbandonedPlayerName = null;
	int lo = 0;
	boolean cardsInteractionBlocked = false;
	boolean graphicsLoaded = false;

	/**
	 * Returns the counter before incrementing it, e.g. "0 ", then "1 ", to number log lines.
	 */
	String lo() {
		return lo++ + " ";
	}

	/**
	 * Handles table info, both pushed by the server and as the reply to the request in
	 * onLoadFinish; it does nothing until the painter and table data exist.
	 */
	WGSCallback wgscTableInfo = new WGSCallback() {

		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp && painter != null && tableData != null) {
				try {
					JSONObject jo = data.getJSONObject("table");
					JSONArray jsaPlayers = jo.getJSONArray("players");
					for (int i = 0; i < jsaPlayers.length(); i++) {
						JSONObject joPlr = jsaPlayers.getJSONObject(i);
						// Server seat numbers are converted to client seats before any painter or
						// title array lookup.
						int place = tableData.placeSrv2Cli(joPlr.getInt("place"));
						// A pid of "-" marks an empty seat: id, picture and title are cleared and
						// the cup is set to -2, the same value used when a player has no cup.
						if ("-".equals(joPlr.getString("pid"))) {
							painter.setId(place, null);
							painter.setUserpic(place, null);
							painter.setUserTitle(place, "");
							placeTitles[place] = "";
							painter.setPlaceCup(place, -2);
						} else {
							painter.setId(place, joPlr.getString("pid"));
							painter.setUserTitle(place, joPlr.getString("title"));
							placeTitles[place] = joPlr.getString("title");
							painter.setPlaceCup(place, joPlr.optInt("cup", -2));
							// The picture side is sized for that seat, the result is delivered on
							// the UI handler, and the callback remembers the seat; the header asks
							// the server for a fresh image.
							ImageLoader.getImage("http://upic.example:19210/upic/d?id=" + joPlr.getLong("uid")
									+ "&side=" + painter.getUserpicSide(place) + "&noborder=0", App.inst()
									.uiHandler(), new TaggedImageLoader(place, painter), "Cache-Control",
									"max-age=0");
						}
					}
				} catch (Exception e) {
					Log.d("app", Log.getStackTraceString(e));
				}
			}
		}
	};

	/**
	 * On interrupt the game stops counting as started, so back no longer asks for confirmation,
	 * and a timed dialog is shown whose listeners all close the screen; the timeout falls back to
	 * the default.
	 */
	WGSCallback wgscNineInterrupt = new WGSCallback() {

		@Override
		public void onMessage(final JSONObject data) {
			if (activityIsUp) {
				gameStarted = false;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new TimerDialog(VSCPlay.this, getString(R.string.interrupt_notify),
								getString(R.string.game_player_part_msg), null,
								getString(R.string.ok_time_btn), tdoclNineInterrupt, null, null,
								tdoclNineInterrupt, tdoclNineInterrupt, true, data.optLong("timeout",
										P.DEFAULT_DIALOG_DURATION));
					}
				});
			}

		}
	};

	/**
	 * Also the "yes" action of the back-press confirmation, so confirming leaves the table.
	 */
	TimerDialog.OnClickListener tdoclNineInterrupt = new TimerDialog.OnClickListener() {

		@Override
		public void OnClick(TimerDialog sender) {
			finish();
		}
	};

	/**
	 * Only "location" messages are shown, in the bubble of the seat whose id matches the sender;
	 * an unknown sender gives -1 and is skipped.
	 */
	WGSCallback wgscMessage = new WGSCallback() {

		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp) {
				try {
					String mtype = data.optString("type", "?");
					if ("location".equals(mtype)) {
						int plc = painter.placeById(data.getString("from"));
						if (plc > -1) {
							painter.playerMsgs[plc].message(data.optString("text"), true);
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
	};

	WGSCallback wgscNineGameCommand = new WGSCallback() {

		@Override
		public void onMessage(final JSONObject data) {
			Log.d("app", lo() + "vsccNineGameCommand data = " + data);
			if (activityIsUp) {
				// A missing cmd_num becomes -1, which never exceeds last_cmd_num (at least -1), so
				// such commands are dropped.
				int cur_cmd_num = data.optInt("cmd_num", -1);
				// Stale or repeated numbers are ignored: after 5 is handled, another 5 or a 4 is
				// skipped and 6 is handled. The counter moves before handling, so a command that
				// throws is not retried.
				if (cur_cmd_num > last_cmd_num) {
					last_cmd_num = cur_cmd_num;

					synchronized (pqueue) {
						try {
							String subCommand = data.getString("sc");
							if ("judgeOffersTurn".equals(subCommand)) {
								// received_at defaults to now, so the countdown starts from
								// arrival when the server gives no time.
								sc_judgeOffersTurn(Tools.jsa2str(data.getJSONArray("possible")),
										data.getInt("timeout"),
										data.optLong("received_at", System.currentTimeMillis()));
							} else if ("judgeAnnotation".equals(subCommand)) {
								// A missing timeout is passed as -1.
								sc_judgeAnnotation(tableData.placeSrv2Cli(data.getInt("place")),
										data.getInt("kind"), data.optLong("timeout", -1),
										data.optLong("received_at", System.currentTimeMillis()));
							} else if ("gameStartGame".equals(subCommand)) {
								sc_gameStartGame(Tools.jsa2str(data.getJSONArray("cards")));
							} else if ("gameEndGame".equals(subCommand)) {
								sc_gameEndGame(Tools.jsa2str(data.getJSONArray("playerPoints")),
										tableData.placeSrv2Cli(data.getInt("winnerPlace")), data.optLong("timeout", -1));
							} else if ("gamePlayerTurns".equals(subCommand)) {
								sc_gamePlayerTurns(tableData.placeSrv2Cli(data.getInt("place")),
										data.getInt("card"));
							} else if ("replayAbandoned".equals(subCommand)) {
								sc_replayAbandoned(tableData.placeSrv2Cli(data.getInt("place")));
							} else if ("waitReady".equals(subCommand)) {
								sc_waitReady();
							}
						} catch (Exception ex) {
							Log.d("online", "data = " + data.toString());
							Log.d("online", Log.getStackTraceString(ex));
						}
					}
				}

			}
		}
	};

	/**
	 * If someone already left, "again" only shows that notice; otherwise it accepts the replay and
	 * clears queued ordered commands up to cmd_num.
	 */
	TimerDialog.OnClickListener tdoclAgain = new TimerDialog.OnClickListener() {

		@Override
		public void OnClick(TimerDialog sender) {
			if (replayAbandoned) {
				showAbandoned();
			} else {
				client.send(gameCommand("doReplay", "option", "accept"), true, wgscIllegalStateCheck);
				client.clearOrderedCommands(cmd_num);
			}
		}
	};

	/**
	 * Rejects the replay and closes; it fills the end-of-game dialog's button slot and both of its
	 * other listener slots.
	 */
	TimerDialog.OnClickListener tdoclExit = new TimerDialog.OnClickListener() {

		@Override
		public void OnClick(TimerDialog sender) {
			client.send(gameCommand("doReplay", "option", "reject"), true, wgscIllegalStateCheck);
			finish();
		}
	};

	TimerDialog.OnClickListener tdoclReplayAbandonedOk = new TimerDialog.OnClickListener() {

		@Override
		public void OnClick(TimerDialog sender) {
			finish();
		}
	};

	EditText etChat = null;
	AlertDialog chatdialog = null;

	/**
	 * Sends the typed text as a chat message; etChat is set when the dialog is first built.
	 */
	final DialogInterface.OnClickListener oclChatOk = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			client.send(client.command("chat.message", "text", etChat.getText().toString()), true, wgscIllegalStateCheck);
		}
	};

	/**
	 * Reply callback for every command this screen sends.
	 */
	WGSCallback wgscIllegalStateCheck = new WGSCallback() {

		@Override
		public void onMessage(JSONObject message) {
			try {
				// status 13: the server rejected the command as illegal in the current state
				if (message.optInt("status") == 13) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new TimerDialog(VSCPlay.this, getString(R.string.illegal_state_cap),
									getString(R.string.illegal_state_text), null,
									getString(R.string.ok_time_btn), tdoclItIsTheEnd, null, null,
									tdoclItIsTheEnd, tdoclItIsTheEnd, true, P.DEFAULT_DIALOG_DURATION);
						}
					});
				}
			} catch (Exception e) {
				// ignore
			}
		}
	};

	TimerDialog.OnClickListener tdoclItIsTheEnd = new TimerDialog.OnClickListener() {

		@Override
		public void OnClick(TimerDialog sender) {
			finish();
		}
	};

	/**
	 * Callbacks are registered on every creation, but the intent is read and counters reset only
	 * on a fresh launch: cnt defaults to 2 seats and place to 0.
	 */
	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		activityIsUp = true;
		client.setOrderedCommandListener(this);
		client.addServerCommand("nine.game.command", wgscNineGameCommand);
		client.addServerCommand("table.info", wgscTableInfo);
		client.addServerCommand("nine.interrupt", wgscNineInterrupt);
		client.addServerCommand("message", wgscMessage);
		if (sis == null) {
			Intent intent = getIntent();
			tableId = intent.getStringExtra("tid");
			bet = intent.getIntExtra("bet", 1);
			int playersCount = intent.getIntExtra("cnt", 2);
			int place = intent.getIntExtra("place", 0);
			initTableData(playersCount, place);
			placeTitles = new String[playersCount];
			Arrays.fill(placeTitles, "");

			waitReadyCount = 0;
			cmd_num = 0;
			last_cmd_num = -1;
			requestTableInfo = true;
		}
	}

	@Override
	public void onLoadFinish() {
		super.onLoadFinish();
		painter.showChat = true;
		graphicsLoaded = true;
		if (requestTableInfo) {
			requestTableInfo = false;
			client.sendCommand("nine.table_info", wgscTableInfo, true, "tid", getIntent().getStringExtra("tid"));
		}
		sendClientReady();

		client.requestOrderedCommand(cmd_num);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so callbacks arriving after destruction do nothing.
		activityIsUp = false;
	}

	@Override
	public void onBackPressed() {
		// During a game, back asks for confirmation; "no" closes only the dialog.
		if (gameStarted) {
			new TimerDialog(this, getString(R.string.roundcancel_confirm_caption),
					getString(R.string.roundcancel_confirm_text), null,
					getString(R.string.roundcancel_confirm_btn_yes), tdoclNineInterrupt,
					getString(R.string.roundcancel_confirm_btn_no), TimerDialog.NO_ACTION, null, null, true, P.DEFAULT_DIALOG_DURATION);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are checked in order: chat button, other players' seats, then own cards; the
		// first hit consumes the event.
		final float touchX = event.getX(), touchY = event.getY();

		// подложка чата дефолтного положения
		if (touchX > painter.gfx.bChatDefBtnX && touchX < painter.gfx.bChatDefBtnX + painter.gfx.bChatDefBtnW
				&& touchY > painter.gfx.bChatDefBtnY && touchY < painter.gfx.bChatDefBtnY + painter.gfx.bChatDefBtnH) {
			showChatDialog();
			return true;
		}

		// Starts at 1 because seat 0 is the local player, whose area holds the cards.
		for (int i = 1; i < tableData.playersCount; i++) {
			PlayerSite ps = painter.playerSites[i];
			if (touchX > ps.siteX && touchX < ps.siteX + ps.backW && touchY > ps.siteY && touchY < ps.siteY + ps.backH) {
				painter.playerMsgs[i].showLast();
				return true;
			}
		}

		// Blocked after a card is sent and unblocked by the next turn offer, so only one card goes
		// out per turn; a card is sent only on ACTION_UP.
		if (!cardsInteractionBlocked) {
			int cardNum = painter.calcPlayerCardsTouch(Math.round(touchX), Math.round(touchY));
			if (event.getAction() == MotionEvent.ACTION_UP && cardNum > -1) {
				cardsInteractionBlocked = true;
				client.send(gameCommand("playerTurn", "card", tableData.playerCards[cardNum]), true,
						wgscIllegalStateCheck);
				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Records the reported id and asks for the next one, e.g. id 7 leads to a request for 8.
	 */
	@Override
	public void OnOrderedCommand(int orderedId) {
		if (activityIsUp) {
			try {
				cmd_num = orderedId;
				client.requestOrderedCommand(cmd_num + 1);
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		}
	}

	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();
		animationEnd = true;
		sendClientReady();
	}

	/**
	 * At most one answer per call: two waitReady requests during an animation make the count 2,
	 * onAnimationEnd sends one, and the other waits for the next call.
	 */
	void sendClientReady() {
		if (waitReadyCount > 0 && animationEnd) {
			client.send(gameCommand("clientReady"), true, wgscIllegalStateCheck);
			waitReadyCount--;
		}
	}

	/**
	 * Builds a "nine.game.command" from the key-value args and adds the sub-command and table id;
	 * if adding fails, the command goes without them.
	 */
	JSONObject gameCommand(String subcommand, Object... args) {
		JSONObject ret = client.command("nine.game.command", args);
		try {
			ret.put("sc", subcommand);
			ret.put("tid", tableId);
		} catch (Exception e) {
			;
		}
		return ret;
	}

	/**
	 * Seat 0 is the local player: the turn timer and "your turn" note go there, the playable cards
	 * are marked, and card touches are unblocked.
	 */
	void sc_judgeOffersTurn(int[] possibleCards, long timeout, long received_at) {
		cardsInteractionBlocked = false;
		painter.selectedPlayerNum = 0;
		painter.markPlayerPossibleCards(possibleCards);
		painter.initTimeout(0, timeout, received_at);
		painter.playerMsgs[0].message(App.resourceStr("nine_ann_your_turn", R.string.nine_ann_def), false);
		painter.gfx.sound(Gfx.SOUND_YOURTURN);
		sendClientReady();
	}

	/**
	 * The timer is always cleared; a move sets the active seat and restarts its timer, a pass only
	 * shows a note, and other kinds show nothing but still answer readiness.
	 */
	void sc_judgeAnnotation(int place, int kind, long timeout, long received_at) {
		painter.clearTimeout();
		String msg = null;
		if (kind == GameJudge.ANNOTATION_MOVE) {
			painter.selectedPlayerNum = place;
			painter.initTimeout(place, timeout, received_at);
			msg = App.resourceStr("nine_ann_move", R.string.nine_ann_def);
		}

		if (kind == GameJudge.ANNOTATION_PASS) {
			msg = App.resourceStr("nine_ann_pass", R.string.nine_ann_def);
		}

		if (msg != null) {
			painter.playerMsgs[place].message(msg, false);
		}
		sendClientReady();
	}

	/**
	 * Resets table data before the new hand is stored and marks the game started, so back asks for
	 * confirmation.
	 */
	void sc_gameStartGame(int[] playerCards) {
		tableData.initTableData();
		gameStarted = true;
		painter.clearTimeout();
		tableData.setPlayerCards(playerCards);
		painter.calcPlayerCardsTouch(0, 0);
		sendClientReady();
	}

	void sc_gameEndGame(int[] playerPoints, int winnerPlace, final long timeout) {
		gameStarted = false;
		painter.clearTimeout();
		painter.winnerPlace = winnerPlace;
		int[] pln = { R.id.tvP1name, R.id.tvP2name, R.id.tvP3name, R.id.tvP4name };
		int[] plp = { R.id.tvP1pts, R.id.tvP2pts, R.id.tvP3pts, R.id.tvP4pts, };
		final View vSum = getLayoutInflater().inflate(R.layout.nine_game_summary, null);
		try {
			// Fills up to four rows; rows past playersCount stay blank, e.g. with 3 players row 3
			// is empty. Points are indexed by server seat, hence placeCli2Srv.
			for (int i = 0; i < pln.length; i++) {
				TextView tv = ((TextView) vSum.findViewById(pln[i]));
				tv.setText(i < tableData.playersCount ? placeTitles[i] : "");
				tv = ((TextView) vSum.findViewById(plp[i]));
				tv.setText(i < tableData.playersCount ? (playerPoints[tableData.placeCli2Srv(i)] + "") : "");
			}
		} catch (Exception ex) {
			;
		}
		// Reset here so that only a replayAbandoned arriving after this point changes what "again"
		// does.
		replayAbandoned = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new TimerDialog(VSCPlay.this, getString(R.string.roundend_caption), null, vSum,
						getString(R.string.gameend_again_btn), tdoclAgain, getString(R.string.gameend_exit_btn),
						tdoclExit, tdoclExit, tdoclExit, true, timeout);
			}
		});
	}

	void showAbandoned() {
		// The ${player} placeholder is replaced with the name stored by sc_replayAbandoned.
		new TimerDialog(VSCPlay.this, getString(R.string.replayabandoned_caption),
				getString(R.string.replayabandoned_text).replace("${player}", replayAbandonedPlayerName), null,
				getString(R.string.ok_time_btn), tdoclReplayAbandonedOk, null, null, tdoclReplayAbandonedOk,
				tdoclReplayAbandonedOk, true, P.DEFAULT_DIALOG_DURATION);
	}

	public void sc_gamePlayerTurns(int place, int card) {
		// Holds readiness answers until onAnimationEnd and clears the highlighted playable cards
		// before the card moves.
		animationEnd = false;
		painter.markPlayerPossibleCards(null);
		painter.animCardPlayerToTable(place, card);

	}

	/**
	 * Remembers who left so the notice can name them; a seat outside the titles array gives "?".
	 */
	void sc_replayAbandoned(final int place) {
		replayAbandoned = true;
		painter.clearTimeout();
		try {
			replayAbandonedPlayerName = placeTitles[place];
		} catch (Exception ex) {
			replayAbandonedPlayerName = "?";
		}
	}

	void sc_waitReady() {
		waitReadyCount++;
		sendClientReady();
	}

	/**
	 * The dialog is built once and reused; the text field is cleared before each showing.
	 */
	void showChatDialog() {
		if (chatdialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View vDialogedit = getLayoutInflater().inflate(R.layout.dialog_edit, null);
			builder.setView(vDialogedit);
			builder.setTitle(R.string.chat_message);
			builder.setIcon(R.drawable.chat_dialog_btn);
			etChat = (EditText) vDialogedit.findViewById(R.id.etChatMsg);
			builder.setPositiveButton("OK", oclChatOk);
			builder.setCancelable(true);
			chatdialog = builder.create();
		}
		etChat.setText("");
		chatdialog.show();
	}

	/**
	 * Image callback that carries the seat number so the picture reaches the right place.
	 */
	private class TaggedImageLoader implements ImageLoader.OnImageLoadedCallback {
		int tag;
		TablePainter painter;

		public TaggedImageLoader(int tag, TablePainter painter) {
			this.tag = tag;
			this.painter = painter;
		}

		@Override
		public void OnImageLoaded(Bitmap bitmap) {
			// With no downloaded image, the default picture is scaled to a square of the seat's
			// picture side.
			if (bitmap == null) {
				final int upicside = VSCPlay.this.painter.getUserpicSide(tag);
				// создать дефолтную картинку
				Bitmap bNonScaled = BitmapFactory.decodeResource(getResources(), R.drawable.def_userpic);
				Bitmap bScaled = Bitmap.createScaledBitmap(bNonScaled, upicside, upicside, true);
				bNonScaled.recycle();
				bitmap = bScaled;
				System.gc();
			}
			// фигурная рамка
			painter.setUserpic(tag, Tools.getCircularBitmap(bitmap));
		}
	}

}
