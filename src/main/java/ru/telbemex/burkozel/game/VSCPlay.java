/*
 * Runs one online card-game table on Android: it draws the table on a SurfaceView through a
 * TablePainter3, applies numbered game commands from the server, and sends the player's actions
 * back. On creation it loads graphics. When loading finishes, tp2pe asks for table info, whose
 * callback seats the players and only then requests ordered commands starting at cmd_num. Each
 * game command passes a duplicate check on last_cmd_num, goes to an sc_ method that mostly starts
 * painter animations, and the mPaint loop answers the server's waitReady with clientReady once
 * those animations stop. The static fields keep the command position and table settings across
 * activity recreation.
 */
package ru.telbemex.burkozel.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.cardgames.tools.AnnotationAnim;
import ru.telbemex.cardgames.tools.SCard;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSOrderedCommand;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.ProgressEvent;
import ru.telbemex.venturesomeclub.tools.TimerDialog;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class VSCPlay extends WGSSecondaryActivity implements
		WGSOrderedCommand {
	
	/**
	 * Number of the ordered command last reported through OnOrderedCommand. After graphics load,
	 * table info or a replay, commands are requested from this number.
	 */
	static int cmd_num = 0;
	/**
	 * Highest game-command number already applied. Starting at -1 means a command without
	 * "cmd_num" (read as -1) is never applied.
	 */
	static int last_cmd_num = -1;
	
	static int ourPlace;
	/**
	 * True from gameStartRound until the round ends or the game is interrupted; while true, Back
	 * asks for confirmation instead of leaving.
	 */
	static boolean gameStarted = false;
	static int bet;
	/**
	 * Count of server waitReady requests not yet answered; sendClientReady spends one each time it
	 * sends.
	 */
	static int waitReadyCount = 0;

	TablePainter3 painter = new TablePainter3();
	
	Handler handler = new Handler();
	boolean activityIsUp = true;
	JSONObject joStartupTableInfo = null;
	
	SurfaceView sv;
	SurfaceHolder sh;
	int width, height;

	int till = 0;
	/**
	 * Sent as "tid" with every game command built by gameCommand.
	 */
	static String tableId;

	/**
	 * Set in onCreate so that the first finished graphics load fetches table info; later loads go
	 * straight to the ordered commands.
	 */
	boolean requestTableInfo = false;

	/**
	 * Completion callback for painter.loadGraphics; its work is moved to the UI thread because it
	 * touches the painter and the client.
	 */
	ProgressEvent tp2pe = new ProgressEvent() {

		@Override
		public void onFinish(final boolean alreadyLoaded) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (alreadyLoaded) {
						// Graphics were already in memory, so no load animation is pending; a
						// waitReady that is still open can be answered now.
						animationEnd = true;
						sendClientReady();
					}
					// The table info is fetched first; its callback then requests cmd_num, which
					// after recreation is the stored one.
					if (requestTableInfo) {
						requestTableInfo = false;
						// The table id is taken from the intent here, not from the static tableId.
						client.sendCommand("burkozel.table_info",
								wgscTableInfo, true, "tid", getIntent()
										.getStringExtra("tid"));
					} else {
						client.requestOrderedCommand(cmd_num);
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		P.TOOLS.tuneWindow(this);

		activityIsUp = true;

		sv = new SurfaceView(this);
		sv.getHolder().addCallback(shcb);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(sv);

		// Remove first so that only one paint loop is ever queued on the handler.
		handler.removeCallbacks(mPaint);
		handler.postDelayed(mPaint, 10);

		// Ordered-command notices and the server's push commands for this screen go to this
		// activity's callbacks.
		client.setOrderedCommandListener(this);
		client.addServerCommand("burkozel.game.command", wgscBurkozelGameCommand);
		client.addServerCommand("burkozel.interrupt", wgscBurkozelInterrupt);
		client.addServerCommand("message", wgscMessage);
		// A negative value makes the first mPaint frame compute a zero time step.
		lastCallTime = -1;

		// Static game state is reset only on a fresh start. When the activity is recreated,
		// cmd_num, last_cmd_num and the table settings keep their values.
		Intent intent = getIntent();
		if (savedInstanceState == null) {
			animationEnd = true;
			waitReadyCount = 0;
			tableId = intent.getStringExtra("tid");
			bet = intent.getIntExtra("bet", 1);
			till = intent.getIntExtra("till", till);
			cmd_num = 0;
			last_cmd_num = -1;
		}
		// Each instance has a new painter, so it is set up and seated from the table info every
		// time.
		painter.init(this, intent.getIntExtra("cnt", -1),
				intent.getIntExtra("gt", 0) == GameJudge.GT_BURA ? 3 : 4, intent
						.getIntExtra("place", 0));
		// The flag must be set before loadGraphics, because tp2pe reads it as soon as loading
		// finishes.
		requestTableInfo = true;
		painter.loadGraphics(this, tp2pe);

	}

	@Override
	protected void onDestroy() {
		// activityIsUp false makes every server callback ignore later messages, and a null painter
		// makes late avatar loads return early. Errors while releasing painter resources are
		// ignored so teardown still completes.
		super.onDestroy();
		client.removeOrderedCommandListener(this);
		activityIsUp = false;
		handler.removeCallbacks(mPaint);
		if (painter != null) {
			try {
				painter.releaseResources();
			} catch (Exception e) {
			}
			painter = null;
		}
		P.TOOLS.unbindDrawables(this);
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.removeCallbacks(mPaint);
		handler.postDelayed(mPaint, 10);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(mPaint);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Pulls the ordered commands one after another. It stores the reported number, then asks for
	 * the next one, so after 7 it requests 8.
	 */
	@Override
	public void OnOrderedCommand(int orderedId) {
		if (activityIsUp)
			try {
				cmd_num = orderedId;
				client.requestOrderedCommand(cmd_num + 1);
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
	}

	/**
	 * Copies a JSON array of integers into an int array of the same length. It throws
	 * JSONException if an element is not a number.
	 */
	int[] jsa2str(JSONArray jsa) throws JSONException {
		int[] ret = new int[jsa.length()];
		for (int i = 0; i < jsa.length(); i++)
			ret[i] = jsa.getInt(i);
		return ret;
	}

	/**
	 * Sends at most one clientReady per call, and only while the server is waiting and no
	 * animation is running. A waitReady that arrives mid-animation is answered later from mPaint.
	 */
	void sendClientReady() {
		if (waitReadyCount > 0 && animationEnd) {
			client.send(gameCommand("clientReady"), true, null);
			waitReadyCount--;
		}
	}

	/**
	 * Wraps a subcommand in a "burkozel.game.command" message, with args given as alternating keys
	 * and values. The "sc" and "tid" fields are added afterwards; a failure to add them is
	 * ignored.
	 */
	JSONObject gameCommand(String subcommand, Object... args) {
		JSONObject ret = client.command("burkozel.game.command", args);
		try {
			ret.put("sc", subcommand);
			ret.put("tid", tableId);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Seats every player entry by converting its server place to the painter's client place. The
	 * ordered command stream is started only after the seats are filled.
	 */
	WGSCallback wgscTableInfo = new WGSCallback() {
		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp) {
				try {
					JSONArray jsaPlayers = data.getJSONObject("table")
							.getJSONArray("players");

					for (int i = 0; i < jsaPlayers.length(); i++) {
						JSONObject joPlr = jsaPlayers.getJSONObject(i);
						int place = painter.getPlace_srv2cli(joPlr
								.getInt("place"));

						// A pid of "-" marks an empty seat: identity is cleared and the cup is set
						// to -2, the same default used when a cup is absent.
						if ("-".equals(joPlr.getString("pid"))) {
							painter.setPlayerIdentity(place, null, null, null);
							painter.setPlaceCup(place, -2);
						} else {
							painter.setPlayerIdentity(place,
									joPlr.getString("pid"), null,
									joPlr.getString("title"));
							painter.setPlaceCup(place,
									joPlr.optInt("cup", -2));

							// The avatar loads asynchronously; TaggedImageLoader carries the
							// client place so the bitmap lands on the right seat.
							ImageLoader.getImage("http://avatars.example:19210/"
									+ "upic/d?id="
									+ joPlr.getLong("uid")
									+ "&side="
									+ painter.getAvatarSide()
									+ "&noborder=0", App.inst().uiHandler(),
									new TaggedImageLoader(place),
									"Cache-Control", "max-age=0");
						}
					}

					client.requestOrderedCommand(cmd_num);
				} catch (Exception e) {
					Log.d("app", Log.getStackTraceString(e));
				}
			}
		}
	};

	/**
	 * The server ends the table: the game is marked stopped and a timed dialog is shown whose
	 * button and other actions all close the activity. The timeout falls back to
	 * P.DEFAULT_DIALOG_DURATION.
	 */
	WGSCallback wgscBurkozelInterrupt = new WGSCallback() {
		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp) {
				gameStarted = false;
				new TimerDialog(VSCPlay.this,
						getString(R.string.interrupt_notify),
						getString(R.string.game_player_part_msg), null,
						getString(R.string.ok_time_btn), tdoclBurkozelInterrupt,
						null, null, tdoclBurkozelInterrupt,
						tdoclBurkozelInterrupt, true, data.optLong("timeout",
								P.DEFAULT_DIALOG_DURATION));
			}
		}
	};
	TimerDialog.OnClickListener tdoclBurkozelInterrupt = new TimerDialog.OnClickListener() {
		@Override
		public void OnClick(TimerDialog sender) {
			finish();
		}
	};

	/**
	 * Handles only "location" messages. The sender pid is matched against the seat ids and the
	 * text is shown over that seat. An unknown sender is ignored, and errors are swallowed.
	 */
	WGSCallback wgscMessage = new WGSCallback() {
		@Override
		public void onMessage(JSONObject data) {
			Log.d("app", "vsccMessage.onMessage data = " + data);
			if (activityIsUp) {
				try {
					String mtype = data.optString("type", "?");
					if ("location".equals(mtype)) {
						String from_pid = data.getString("from");
						String text = data.optString("text");
						for (int i = 0; i < painter.playerCount; i++)
							if (from_pid.equals(painter.placeIds[i])) {
								painter.playerMsgs[i].message(text, true);
								return;
							}
					}
				} catch (Exception ex) {}
			}
		}
	};
	
	WGSCallback wgscBurkozelGameCommand = new WGSCallback() {
		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp) {
				int cur_cmd_num = data.optInt("cmd_num", -1);
				// Drops repeats and stale commands: with last_cmd_num 5, a command numbered 5 is
				// skipped and 6 is applied. The number is recorded before parsing, so a command
				// that then fails is not retried.
				if (cur_cmd_num > last_cmd_num) {
					last_cmd_num = cur_cmd_num;
					try {
						// Places in the payload are server numbering and are converted to client
						// numbering before dispatch. An unknown subcommand still uses up its
						// number.
						String subCommand = data.getString("sc");
						if ("judgeOffersTurn".equals(subCommand))
							sc_judgeOffersTurn(data.getInt("turnNum"),
									data.getInt("combinationId"));
						else if ("judgeAnnotation".equals(subCommand))
							sc_judgeAnnotation(painter.getPlace_srv2cli(data
									.getInt("place")), data.getInt("kind"),
									data.optLong("timeout", -1), data
											.optLong("received_at",
													System.currentTimeMillis()));
						else if ("gameStartRound".equals(subCommand))
							sc_gameStartRound(data.getInt("roundNum"));
						else if ("gameEndRound".equals(subCommand))
							sc_gameEndRound(
									jsa2str(data.getJSONArray("playerPoints")),
									jsa2str(data.getJSONArray("playerAward")),
									data.getBoolean("endGame"),
									data.optLong("timeout", -1));
						else if ("gameDeal".equals(subCommand))
							sc_gameDeal(
									painter.getPlace_srv2cli(data
											.getInt("place")),
									data.getInt("card"));
						else if ("gameTrumpReveal".equals(subCommand))
							sc_gameTrumpReveal(data.getInt("trumpCard"));
						else if ("gamePlayerTurns".equals(subCommand))
							sc_gamePlayerTurns(painter.getPlace_srv2cli(data
									.getInt("place")), data.getInt("turnNum"),
									jsa2str(data.getJSONArray("cards")));
						else if ("gamePlayerGets".equals(subCommand))
							sc_gamePlayerGets(painter.getPlace_srv2cli(data
									.getInt("place")));
						else if ("replayAbandoned".equals(subCommand))
							sc_replayAbandoned(painter.getPlace_srv2cli(data
									.getInt("place")));
						else if ("waitReady".equals(subCommand))
							sc_waitReady();
					} catch (Exception ex) {
						Log.d("online", "data = " + data.toString());
						Log.d("online", Log.getStackTraceString(ex));
					}
				}
			}
		}
	};

	/**
	 * Opens the move for the given turn and combination, and selects seat 0 for the painter; the
	 * server then gets its ready reply if it is waiting.
	 */
	void sc_judgeOffersTurn(int turnNum, int combinationId) {
		painter.initPlayerMove(turnNum, combinationId);
		painter.currentPlayerSelected = 0;
		sendClientReady();
	}

	/**
	 * Client place 0 is this device's own seat, so only then are cards made selectable and the
	 * your-turn sound played. A countdown starts only for a positive timeout and a real place;
	 * received_at defaults to the arrival time.
	 */
	void sc_judgeAnnotation(int place, int kind, long timeout, long received_at) {
		if (kind == P.GFX.ANNOTATION_MOVE) {
			painter.currentPlayerSelected = place;
			if (place == 0)
				painter.markAllowed();
			if (painter.playerMsgs[place] != null)
				painter.playerMsgs[place].message(App.resourceStr(
						"burkozel_ann_move", R.string.burkozel_ann_def), false);
			// sound played when it is our move
			if (place == 0)
				painter.sound(painter.SOUND_YOURTURN);
		}
		if (timeout > 0 && place > -1)
			painter.initTimeout(place, timeout, received_at);
		sendClientReady();
	}

	/**
	 * The flag passed to initTable is true for every round after the first.
	 */
	void sc_gameStartRound(int roundNum) {
		gameStarted = true;

		painter.initTable(roundNum > 1);
		painter.clearTimeout();

		sendClientReady();
	}

	/**
	 * playerPoints and playerAward are indexed by server place. Row i of the summary shows client
	 * seat i, so award and points go through getPlace_cli2srv(i). With 3 players, the fourth row
	 * is left blank. An error stops the filling of rows, but the dialog is still shown.
	 */
	void sc_gameEndRound(int[] playerPoints, int[] playerAward, boolean endGame, long timeout) {
		gameStarted = false;
		int[] pln = new int[] { R.id.tvP1name, R.id.tvP2name, R.id.tvP3name,
				R.id.tvP4name };
		int[] pla = new int[] { R.id.tvP1award, R.id.tvP2award, R.id.tvP3award,
				R.id.tvP4award };
		int[] plp = new int[] { R.id.tvP1pts, R.id.tvP2pts, R.id.tvP3pts,
				R.id.tvP4pts };

		painter.clearTimeout();
		View vSum = getLayoutInflater().inflate(
				R.layout.burkozel_game_summary, null);
		try {
			for (int i = 0; i < pln.length; i++) {
				if (i < painter.playerCount)
					painter.setPlaceResult(painter.getPlace_srv2cli(i),
							Integer.toString(playerPoints[i]));
				TextView tv = (TextView) vSum.findViewById(pln[i]);
				tv.setText(i < painter.playerCount ? painter.sPlaceTitles[i]
						: "");
				TextView tv1 = (TextView) vSum.findViewById(pla[i]);
				tv1.setText(i < painter.playerCount ? ""
						+ playerAward[painter.getPlace_cli2srv(i)] : "");
				TextView tv2 = (TextView) vSum.findViewById(plp[i]);
				tv2.setText(i < painter.playerCount ? ""
						+ playerPoints[painter.getPlace_cli2srv(i)] : "");
			}
		} catch (Exception ex) {}
		TextView tvre = (TextView) vSum.findViewById(R.id.tvRoundEndText);
		tvre.setVisibility(endGame ? View.VISIBLE : View.INVISIBLE);

		// Cleared when the game ends, so that only replay refusals arriving after this point
		// affect the Again button.
		if (endGame) {
			replayAbandoned = false;
			new TimerDialog(this, getString(R.string.gameend_caption), null,
					vSum, getString(R.string.gameend_again_btn),
					tdoclAgain, getString(R.string.gameend_exit_btn),
					tdoclExit, tdoclExit, tdoclExit, true, timeout);
		} else
			new TimerDialog(this, getString(R.string.roundend_caption), null,
					vSum, getString(R.string.ok_time_btn), tdoclNextRound,
					null, null, tdoclNextRound, tdoclNextRound, true, timeout);
	}

	/**
	 * Used for the button and both other dialog actions: it resets the table for a continued round
	 * and tells the server this player is ready for the next one.
	 */
	TimerDialog.OnClickListener tdoclNextRound = new TimerDialog.OnClickListener() {
		@Override
		public void OnClick(TimerDialog sender) {
			painter.initTable(true);
			client.send(gameCommand("playerNextRound"), true, null);
		}
	};
	/**
	 * If another player has already refused a replay, the notice is shown and closing it leaves.
	 * Otherwise the replay is accepted and queued ordered commands from cmd_num are cleared.
	 */
	TimerDialog.OnClickListener tdoclAgain = new TimerDialog.OnClickListener() {
		@Override
		public void OnClick(TimerDialog sender) {
			if (replayAbandoned)
				showAbandoned();
			else {
				client.send(gameCommand("doReplay", "option", "accept"), true,
						null);
				client.clearOrderedCommands(cmd_num);
			}
		}
	};
	/**
	 * Reject is sent before finishing so the server learns of the exit.
	 */
	TimerDialog.OnClickListener tdoclExit = new TimerDialog.OnClickListener() {
		@Override
		public void OnClick(TimerDialog sender) {
			client.send(gameCommand("doReplay", "option", "reject"), true, null);
			finish();
		}
	};

	/**
	 * Clearing animationEnd holds back clientReady until the deal animation finishes in mPaint.
	 * The card int is split into suit and value by GameJudge.
	 */
	void sc_gameDeal(int place, int card) {
		animationEnd = false;
		painter.animCardPackPlayer(place, GameJudge.cardSuit(card),
				GameJudge.cardValue(card), painter.packCardsCount);
	}

	/**
	 * Builds the trump card, redraws this player's hand (seat 0), and shows the trump in the
	 * screen centre. If no animation slot is free, the centre display is skipped but the sound
	 * still plays.
	 */
	void sc_gameTrumpReveal(int trumpCard) {
		animationEnd = false;
		painter.trump = new SCard(GameJudge.cardSuit(trumpCard),
				GameJudge.cardValue(trumpCard), painter.pack);
		painter.rebuildPlayerHand(0);
		AnnotationAnim anim = new AnnotationAnim(
				-1,
				painter.pack.getCardBySuitValue(painter.trump.suit,
						painter.trump.value), painter.screenWidth / 2,
				painter.screenHeight / 2, -1, 1);
		int slot = painter.animGetSlot();
		if (slot > -1)
			painter.anim[slot] = anim;
		painter.animSortByOrder();
		painter.sound(painter.SOUND_REVEAL);
	}

	/**
	 * Each played card is animated from the player's seat to the table, with its index in the move
	 * as the last argument.
	 */
	public void sc_gamePlayerTurns(int place, int turnNum, int[] cards) {
		animationEnd = false;
		painter.turnNum = turnNum;
		painter.toggleCombOff();
		painter.clearTimeout();
		painter.resetDelay(0);
		if (cards != null && cards.length > 0)
			for (int i = 0; i < cards.length; i++)
				painter.animCardPlayerTable(place, GameJudge.cardSuit(cards[i]),
						GameJudge.cardValue(cards[i]), turnNum, i);
	}

	/**
	 * Animates the table cards to the winner and recomputes table card positions afterwards.
	 */
	void sc_gamePlayerGets(int place) {
		animationEnd = false;
		painter.animCardTablePlayer(place);
		painter.resetDelay(0);
		painter.buildTableCardPos(false);
		painter.sound(painter.SOUND_GET);
	}

	boolean replayAbandoned = false;
	String replayAbandonedPlayerName = null;
	
	/**
	 * Remembers that a replay was refused and by whom. A place with no title falls back to "?".
	 */
	void sc_replayAbandoned(int place) {
		replayAbandoned = true;
		try {
			replayAbandonedPlayerName = painter.sPlaceTitles[place];
		} catch (Exception ex) {
			replayAbandonedPlayerName = "?";
		}
	}
	
	/**
	 * The refusing player's name replaces the "${player}" token in the text; every action of this
	 * dialog closes the activity.
	 */
	void showAbandoned() {
		new TimerDialog(this, getString(R.string.replayabandoned_caption),
				getString(R.string.replayabandoned_text).replace(
						"${player}", replayAbandonedPlayerName), null,
				getString(R.string.ok_time_btn),
				tdoclReplayAbandonedOk, null, null, tdoclReplayAbandonedOk,
				tdoclReplayAbandonedOk, true, P.DEFAULT_DIALOG_DURATION);
	}

	/**
	 * Adds one pending wait and answers it at once if no animation is running.
	 */
	void sc_waitReady() {
		waitReadyCount++;
		sendClientReady();
	}

	/**
	 * Touches are checked in this order: chat button, an opponent's seat (seats from 1, skipping
	 * this player's seat 0) to show their last message, then move input. Move input is accepted
	 * only when no animation ran in the last frame and a move is open.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchX = event.getX(), touchY = event.getY();
		if (touchX > painter.bChatDefBtnX
				&& touchX < painter.bChatDefBtnX + painter.bChatDefBtnW
				&& touchY > painter.bChatDefBtnY
				&& touchY < painter.bChatDefBtnY + painter.bChatDefBtnH) {
			showChatDialog();
			return true;
		}
		for (int i = 1; i < painter.playerCount; i++) {
			PlayerSite ps = painter.playerSites[i];
			if (touchX > ps.siteX && touchX < ps.siteX + ps.backW
					&& touchY > ps.siteY && touchY < ps.siteY + ps.backH) {
				painter.playerMsgs[i].showLast();
				return true;
			}
		}

		if (processTouch && painter.playerMove) {
			int btn = painter.getButtonTouched(touchX, touchY);
			if (btn == P.GFX.BUTTON_NONE)
				painter.markCard(touchX, touchY);
			else {
				painter.toggleButton(-1, false);
				painter.sound(painter.SOUND_CLICK);
				// Any button but Cancel closes the move locally, so further touches are ignored
				// until the server opens another move.
				if (btn != P.GFX.BUTTON_CANCEL)
					painter.playerMove = false;
				if (btn == P.GFX.BUTTON_BURA)
					client.send(gameCommand("playerCombination", "playerNum",
							painter.getPlace_cli2srv(0), "combinationId", GameJudge.COMB_BURA),
							true, null);
				else if (btn == P.GFX.BUTTON_MOLODKA)
					client.send(gameCommand("playerCombination", "playerNum",
							painter.getPlace_cli2srv(0), "combinationId", GameJudge.COMB_MOLODKA),
							true, null);
				else if (btn == P.GFX.BUTTON_MOSKVA)
					client.send(gameCommand("playerCombination", "playerNum",
							painter.getPlace_cli2srv(0), "combinationId", GameJudge.COMB_MOSKVA),
							true, null);
				else if (btn == P.GFX.BUTTON_4KONCA)
					client.send(gameCommand("playerCombination", "playerNum",
							painter.getPlace_cli2srv(0), "combinationId", GameJudge.COMB_4KONCA),
							true, null);
				else if (btn == P.GFX.BUTTON_CANCEL)
					painter.clearMarks();
				else if (btn == P.GFX.BUTTON_MOVE) {
					// finishPlayerMove may return null, in which case nothing is sent even though
					// the move was already closed above.
					int[] move = painter.finishPlayerMove();
					if (move != null) {
						JSONArray jaMoveCards = new JSONArray();
						for (int i : move)
							jaMoveCards.put(i);
						client.send(
								gameCommand("playerTurn", "playerNum",
										painter.getPlace_cli2srv(0),
										"moveCards", jaMoveCards), true, null);
					}
				}
			}
			return true;
		} else
			return false;
	};

	@Override
	public void onBackPressed() {
		// While a round is running, leaving needs confirmation; Yes reuses the interrupt listener,
		// which finishes the activity.
		if (gameStarted)
			new TimerDialog(this, getString(R.string.roundcancel_confirm_caption),
					getString(R.string.roundcancel_confirm_text), null,
					getString(R.string.roundcancel_confirm_btn_yes),
					tdoclBurkozelInterrupt, getString(R.string.roundcancel_confirm_btn_no),
					TimerDialog.NO_ACTION, null, null, true, P.DEFAULT_DIALOG_DURATION);
		else
			super.onBackPressed();
	}

	/**
	 * Frame loop about every 10 ms. The time step is the milliseconds since the last frame, for
	 * example 1016 - 1000 = 16. While painter.process reports running work, touches and
	 * clientReady are blocked. On the first frame where it reports none, the pending ready reply
	 * is sent.
	 */
	private final Runnable mPaint = new Runnable() {
		public void run() {
			processTouch = true;
			long curCallTime = System.currentTimeMillis();
			if (lastCallTime < 0)
				lastCallTime = curCallTime;
			long delta = (curCallTime - lastCallTime);
			lastCallTime = curCallTime;
			int tpp = painter.process(delta);
			if (tpp > 0) {
				processTouch = false;
				animationEnd = false;
			} else
			if (!animationEnd) {
				animationEnd = true;
				sendClientReady();
			}
			// Drawing is skipped until the surface exists and has a size, but the loop keeps
			// running so game state still advances.
			if (sh != null && width > 0 && height > 0) {
				Canvas c = null;
				try {
					c = sh.lockCanvas();
					if (c != null)
						painter.paint(c);
				} finally {
					if (c != null)
						sh.unlockCanvasAndPost(c);
				}
			}
			handler.removeCallbacks(mPaint);
			handler.postDelayed(mPaint, 10);
		}
	};

	/**
	 * Tracks the drawing surface; destroying it resets the size to zero, which stops drawing in
	 * mPaint.
	 */
	SurfaceHolder.Callback shcb = new SurfaceHolder.Callback() {

		public void surfaceDestroyed(SurfaceHolder holder) {
			sh = null;
			width = height = 0;
		}

		public void surfaceCreated(SurfaceHolder holder) {
			sh = holder;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			sh = holder;
			VSCPlay.this.width = width;
			VSCPlay.this.height = height;
		}
	};

	long lastCallTime = -1;
	boolean animationEnd = true;
	boolean processTouch;

	/**
	 * The dialog is built once and reused; the input is cleared on every show.
	 */
	void showChatDialog() {
		if (chatdialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View vDialogedit = getLayoutInflater().inflate(
					R.layout.dialog_edit, null);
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

	TimerDialog.OnClickListener tdoclReplayAbandonedOk = new TimerDialog.OnClickListener() {
		@Override
		public void OnClick(TimerDialog sender) {
			finish();
		}
	};

	EditText etChat = null;
	AlertDialog chatdialog = null;

	/**
	 * Sends the typed text as a chat message, including an empty text.
	 */
	final DialogInterface.OnClickListener oclChatOk = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			client.send(client.command("chat.message", "text", etChat.getText()
					.toString()), true, null);
		}
	};

	/**
	 * Receives an avatar for the client place stored in tag. A null bitmap is replaced by the
	 * default user picture scaled to the avatar side, and the image is made circular. SAME_ID and
	 * SAME_TITLE leave the seat's id and title unchanged.
	 */
	private class TaggedImageLoader implements
			ImageLoader.OnImageLoadedCallback {
		int tag;

		public TaggedImageLoader(int tag) {
			this.tag = tag;
		}

		@Override
		public void OnImageLoaded(Bitmap bitmap) {
			// The painter is gone once the activity is destroyed.
			if (painter == null)
				return;
			if (bitmap == null) {
				int upicside = painter.getAvatarSide();
				Bitmap bNonScaled = BitmapFactory.decodeResource(
						getResources(), R.drawable.def_userpic);
				Bitmap bScaled = Bitmap.createScaledBitmap(bNonScaled,
						upicside, upicside, true);
				bNonScaled.recycle();
				bitmap = bScaled;
				System.gc();
			}
			painter.setPlayerIdentity(tag,
					TablePainter3.SAME_ID,
					Tools.getCircularBitmap(bitmap),
					TablePainter3.SAME_TITLE);
		}
	}

}
