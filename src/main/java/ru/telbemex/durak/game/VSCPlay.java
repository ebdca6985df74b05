/*
 * Runs one durak card table on a full-screen surface, driven by commands from the game server and
 * by the player's touches. Server game commands arrive in wgscDurakGameCommand, which drops any
 * command not numbered above the last one handled and routes the rest by their "sc" field to the
 * sc_ methods. Those methods update the painter's state and start its animations. The server paces
 * play with waitReady requests, which are counted in waitReadyCount and answered with clientReady
 * only once animations have finished; the mPaint loop and several sc_ methods both trigger that
 * answer. Static fields keep table and command numbering across activity recreation.
 */
package ru.telbemex.durak.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

/**
 * Also receives ordered command ids from the client, recording each one and asking for the next.
 */
public class VSCPlay extends WGSSecondaryActivity implements WGSOrderedCommand {

	/**
	 * Holds all seat, card, button and animation state; onDestroy nulls it only after activityIsUp
	 * is cleared, so callbacks that check that flag never reach a null painter.
	 */
	TablePainter3 painter = new TablePainter3();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		activityIsUp = true;
		P.TOOLS.tuneWindow(this);
		sv = new SurfaceView(this);
		sv.getHolder().addCallback(shcb);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(sv);
		// Removing before posting keeps a single pending mPaint loop even when this runs again.
		handler.removeCallbacks(mPaint);
		handler.postDelayed(mPaint, 10);
		// Server command handlers are registered on every create, so a recreated activity gets the
		// callbacks again.
		client.setOrderedCommandListener(this);
		client.addServerCommand("durak.game.command", wgscDurakGameCommand);
		client.addServerCommand("durak.interrupt", wgscDurakInterrupt);
		client.addServerCommand("message", wgscMessage);
		// A negative value makes the first frame use a delta of zero.
		lastCallTime = -1;
		roundAgainText = getString(R.string.durak_roundend_again_btn);
		// Only a fresh start reads the intent; on recreation the static fields carry over and
		// requestTableInfo stays false, so finished loading resumes ordered commands at cmd_num
		// instead of asking for table info.
		if (savedInstanceState == null) {
			animationEnd = true;
			waitReadyCount = 0;
			Intent intent = getIntent();
			tableId = intent.getStringExtra("tid");
			bet = intent.getIntExtra("bet", 1);
			// The seat count defaults to -1 and the local seat to 0 when the intent lacks them.
			painter.init(this, intent.getIntExtra("cnt", -1), intent.getIntExtra("place", 0));
			cmd_num = 0;
			// Starting at -1 lets a first command numbered 0 pass the duplicate check.
			last_cmd_num = -1;
			requestTableInfo = true;
		}
		// Finished loading is reported to tp2pe, which continues the startup.
		painter.loadGraphics(this, tp2pe);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the listener removed and the flag cleared, late server callbacks and avatar loads
		// are ignored.
		client.removeOrderedCommandListener(this);
		activityIsUp = false;
		handler.removeCallbacks(mPaint);
		if (painter != null) {
			// Release errors are swallowed so the rest of the teardown still runs.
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
		// The paint loop runs only while the activity is in the foreground; onPause stops it.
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
	 * Static so they survive recreation; cmd_num is the last ordered id received and last_cmd_num
	 * the highest game command already dispatched.
	 */
	static int cmd_num = 0;
	static int last_cmd_num = -1;
	static boolean gameStarted = false;
	static String tableId;
	static int bet;
	/**
	 * Number of server waitReady requests not yet answered with clientReady.
	 */
	static int waitReadyCount = 0;
	static int ourPlace;
	
	int height;
	/**
	 * Reset to true at each frame and false while the painter reports work in progress, which
	 * blocks moves during animation.
	 */
	boolean processTouch;
	String roundAgainText;
	Handler handler = new Handler();
	boolean activityIsUp = true;
	int width;
	boolean animationEnd = true;
	SurfaceHolder sh;
	SurfaceView sv;
	
	boolean requestTableInfo = false;
	
	/**
	 * Runs on the UI thread; when graphics were already loaded it marks animations done and
	 * answers any pending wait, then either requests table info once or resumes ordered commands
	 * from cmd_num.
	 */
	ProgressEvent tp2pe = new ProgressEvent() {
		
		public void onFinish(boolean alreadyLoaded) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					if (alreadyLoaded) {
						animationEnd = true;
						sendClientReady();
					}
					if (requestTableInfo) {
						requestTableInfo = false;
						client.sendCommand("durak.table_info", wgscTableInfo, true, "tid", getIntent().getStringExtra("tid"));
					} else {
						client.requestOrderedCommand(cmd_num);
					}
				}
			});
			
		}
	};
	
	
	/**
	 * Clearing the holder and size on destroy makes mPaint skip drawing until a new surface is
	 * sized.
	 */
	final SurfaceHolder.Callback shcb = new SurfaceHolder.Callback() {
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			sh = null;
			width = 0;
			height = 0;
		}
		
		public void surfaceCreated(SurfaceHolder holder) {
			sh = holder;
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			sh = holder;
			VSCPlay.this.width = width;
			VSCPlay.this.height = height;
		}
	};		

	/**
	 * Fills each seat from the table info, mapping server places to client places, then asks for
	 * ordered commands from cmd_num; a JSON error logs the data and skips that request.
	 */
	WGSCallback wgscTableInfo = new WGSCallback() {
		
		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp) {
				try {
					JSONArray jsaPlayers = data.getJSONObject("table").getJSONArray("players");
					for (int i = 0; i < jsaPlayers.length(); i++) {
						JSONObject joPlr = jsaPlayers.getJSONObject(i);
						int place = painter.getPlace_srv2cli(joPlr.getInt("place"));
						
						// A pid of "-" marks an empty seat, which is cleared and given cup -2.
						if ("-".equals(joPlr.getString("pid"))) {
							painter.setPlayerIdentity(place, null, null, null);
							painter.setPlaceCup(place, -2);
						} else {
							painter.setPlayerIdentity(place, joPlr.getString("pid"), null, joPlr.getString("title"));
							painter.setPlaceCup(place, joPlr.optInt("cup", -2));
							// The avatar loads asynchronously, tagged with the client place so the
							// result lands on the right seat.
							ImageLoader.getImage(
									"http://avatars.example:19210/upic/d?id=" + joPlr.getLong("uid") + "&side="
											+ painter.getAvatarSide() + "&noborder=0", App.inst().uiHandler(),
									new TaggedImageLoader(place),
									"Cache-Control", "max-age=0");
						}
						
					}
					client.requestOrderedCommand(cmd_num);
				} catch (Exception e) {
					Log.d("app", Log.getStackTraceString(e));
					Log.d("app", "data = " + data);
				}
			}
		}
		
	};
	
	/**
	 * Ends the game state so Back no longer asks for confirmation, then shows a timed notice;
	 * every listener slot given finishes the activity.
	 */
	WGSCallback wgscDurakInterrupt = new WGSCallback() {
		
		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp) {
				gameStarted = false;
				new TimerDialog(VSCPlay.this, getString(R.string.interrupt_notify), getString(R.string.game_player_part_msg), null,
				getString(R.string.ok_time_btn), tdoclDurakInterrupt, null, null, tdoclDurakInterrupt, tdoclDurakInterrupt, true, data.optLong("timeout", P.DEFAULT_DIALOG_DURATION));
			}
		}
	};

	
	/**
	 * Handles only "location" messages, showing the text over the seat whose id equals the sender;
	 * unknown senders and malformed data are ignored.
	 */
	WGSCallback wgscMessage = new WGSCallback() {
		
		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp) {
			try {
				
				String mtype = data.optString("type", "?");
				if ("location".equals(mtype)) {
					String from_pid = data.getString("from");
					String text = data.optString("text");
					for (int i = 0; i < painter.playerCount; i++) {
						if (from_pid.equals(painter.placeIds[i])) {
							painter.playerMsgs[i].message(text, true);
							break;
						}
					}
				}
			} catch (Exception e) { }
			}
		}
	};

	
	
	WGSCallback wgscDurakGameCommand = new WGSCallback() {
		
		@Override
		public void onMessage(JSONObject data) {
			if (activityIsUp) {
				// A command without cmd_num gets -1, which can never exceed last_cmd_num, so it is
				// dropped.
				int cur_cmd_num = data.optInt("cmd_num", -1);
				// ignore commands that were already handled
				if (cur_cmd_num > last_cmd_num) {
					// The number is recorded before parsing, so a command that fails to parse is
					// not dispatched again when resent.
					last_cmd_num = cur_cmd_num;
					try {
						String subCommand = data.getString("sc");
						if ("judgeOffersTurn".equals(subCommand)) {
							sc_judgeOffersTurn(data.getInt("turnKind"), jsa2str(
									data.getJSONArray("possibleCards")), data.getBoolean("canGet"), data.getBoolean("canPass"), data.getBoolean("canEnd"));
						} else if ("judgeOffersDecide".equals(subCommand)) {
							sc_judgeOffersDecide();
						} else if ("judgeAnnotation".equals(subCommand)) {
							// Every server place is converted to a client place before reaching
							// the sc_ methods.
							sc_judgeAnnotation(painter.getPlace_srv2cli(data.getInt("place")), data.getInt("kind"), data.optLong("timeout", -1), data
									.optLong("received_at", System.currentTimeMillis()));
						} else if ("gameStartGame".equals(subCommand)) {
							sc_gameStartGame();
						} else if ("gameEndGame".equals(subCommand)) {
							sc_gameEndGame(jsa2str(data.getJSONArray("playerPoints")), data.optLong("timeout", -1));
						} else if ("gameDeal".equals(subCommand)) {
							sc_gameDeal(painter.getPlace_srv2cli(data.getInt("place")), data.getInt("card"));
						} else if ("gameTrumpReveal".equals(subCommand)) {
							sc_gameTrumpReveal(data.getInt("trumpCard"));
						} else if ("gamePlayerTurns".equals(subCommand)) {
							sc_gamePlayerTurns(painter.getPlace_srv2cli(data.getInt("place")), data.getInt("turnKind"), data.getInt("card"));
						} else if ("gamePlayerGets".equals(subCommand)) {
							sc_gamePlayerGets(painter.getPlace_srv2cli(data.getInt("place")));
						} else if ("gamePlayerPasses".equals(subCommand)) {
							sc_gamePlayerPasses(painter.getPlace_srv2cli(data.getInt("place")));
						} else if ("gameTableCardsOut".equals(subCommand)) {
							sc_gameTableCardsOut();
						} else if ("replayAbandoned".equals(subCommand)) {
							sc_replayAbandoned(painter.getPlace_srv2cli(data.getInt("place")));
						} else if ("waitReady".equals(subCommand)) {
							sc_waitReady();
						}
					} catch (Exception ex) {
						Log.d("app", "data = " + data.toString());
						Log.d("app", Log.getStackTraceString(ex));
					}
				}
			}
		}
	};

	@Override
	public void OnOrderedCommand(int orderedId) {
		if (activityIsUp) {
		try {
			cmd_num = orderedId;
			client.requestOrderedCommand(cmd_num+1);
		} catch (Exception e) {
			Log.d("app", Log.getStackTraceString(e));
		}
		}
	}
	
	/**
	 * Throws JSONException if any element is not an int.
	 */
	int[] jsa2str(JSONArray jsa) throws JSONException {
		int[] ret = new int[jsa.length()];
		for (int i = 0; i < jsa.length(); i++) {
			ret[i] = jsa.getInt(i);
		}
		return ret;
	}
	
	/**
	 * Sends at most one clientReady per call; e.g. with one pending wait during an animation
	 * nothing is sent until mPaint sees the painter idle, then one is sent and the count drops to
	 * 0.
	 */
	void sendClientReady() {
		if ((waitReadyCount > 0) && animationEnd) {
			client.send(gameCommand("clientReady"), true, null);
			waitReadyCount--;
		}
	}
	
	/**
	 * Wraps the arguments as a durak game command and adds the subcommand and table id; failures
	 * adding them are ignored.
	 */
	JSONObject gameCommand(String subcommand, Object... args) {
		JSONObject ret = client.command("durak.game.command", args);
		try {
			ret.put("sc", subcommand);
			ret.put("tid", tableId);
		} catch (Exception e) {
		}
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// While a game runs, Back asks for confirmation; the yes button finishes the activity.
		if (gameStarted)
		new TimerDialog(VSCPlay.this, getString(R.string.roundcancel_confirm_caption), getString(R.string.roundcancel_confirm_text), null,
				getString(R.string.roundcancel_confirm_btn_yes), tdoclDurakInterrupt, getString(R.string.roundcancel_confirm_btn_no),
				TimerDialog.NO_ACTION, null, null, true, P.DEFAULT_DIALOG_DURATION  );
		else super.onBackPressed();
	}
	
	void sc_judgeOffersTurn(int turnKind, int[] possibleCards, boolean canGet, boolean canPass, boolean canEnd) {
		// Enables the move, shows only the permitted action buttons and marks only the allowed
		// cards before answering the wait.
		painter.playerMove = true;
		painter.toggleButton(P.GFX.BUTTON_GET, canGet);
		painter.toggleButton(P.GFX.BUTTON_PASS, canPass);
		painter.toggleButton(P.GFX.BUTTON_END, canEnd);
		painter.currentPlayerSelected = 0;
		painter.markAllowedPlayerCards(possibleCards);
		sendClientReady();
	}
	
	void sc_judgeOffersDecide() {
		// Unmarks every card and offers only defend and pass-the-buck.
		painter.markAllPlayerCards(false, "sc_judgeOffersDecide");
		painter.playerMove = true;
		painter.toggleButton(P.GFX.BUTTON_DEFEND, true);
		painter.toggleButton(P.GFX.BUTTON_PASSTHEBUCK, true);
		sendClientReady();
	}
	
	void sc_judgeAnnotation(int place, int kind, long timeout, long received_at) {
		String msg=null;
		// A negative place skips all display work but still answers the wait.
		if(place > -1) {
			// Each known kind maps to its own resource string with a shared default; unknown kinds
			// leave msg null and show nothing.
			if( kind == GameJudge.ANNOTATION_ATTACK ) msg = App.resourceStr("durak_ann_attack", R.string.durak_ann_def);
				else
			if( kind == GameJudge.ANNOTATION_DEFEND ) msg = App.resourceStr("durak_ann_defend", R.string.durak_ann_def);
				else
			if( kind == GameJudge.ANNOTATION_DONE ) msg = App.resourceStr("durak_ann_done", R.string.durak_ann_def);
				else
			if( kind == GameJudge.ANNOTATION_GOT ) msg = App.resourceStr("durak_ann_got", R.string.durak_ann_def);
				else
			if( kind == GameJudge.ANNOTATION_THROWIN ) msg = App.resourceStr("durak_ann_throwin", R.string.durak_ann_def);
				else
			if( kind == GameJudge.ANNOTATION_YOURTURN ) msg = App.resourceStr("durak_ann_yourturn", R.string.durak_ann_def);
		
			// Checked apart from the chain above, so pass-the-buck still gets its message.
			if( kind == GameJudge.ANNOTATION_PASSTHEBUCK ) msg = App.resourceStr("durak_ann_passthebuck", R.string.durak_ann_def);
	
			if(msg != null && painter.playerMsgs[place] != null)
				painter.playerMsgs[place].message(msg, false);
			
			Log.d("app", "judgeAnnotation(" + place + ", " + kind + ") " + msg);
			
			if (kind == GameJudge.ANNOTATION_FOOL) {
				painter.foolPlace = place;
			}
			
			// When another seat acts, the local hand is unmarked.
			if( ((kind==GameJudge.ANNOTATION_ATTACK)||(kind==GameJudge.ANNOTATION_DEFEND)||(kind==GameJudge.ANNOTATION_DONE)||(kind==GameJudge.ANNOTATION_GOT)||(kind==GameJudge.ANNOTATION_THROWIN))&&(place > 0)) {
				painter.markAllPlayerCards(false, "kind = " + GameJudge._JS_DBG[kind]);
			}
			// The default timeout of -1 means no countdown is shown.
			if (timeout > 0) {
				painter.initTimeout(place, timeout, received_at);
			}
			// Attack, defend and throw-in also highlight the acting seat.
			if( ( kind==GameJudge.ANNOTATION_ATTACK )||( kind==GameJudge.ANNOTATION_DEFEND )||( kind==GameJudge.ANNOTATION_THROWIN ))
				painter.currentPlayerSelected=place;
		}
		sendClientReady();
		// The sound plays only when the local seat gets its turn.
		if (place == 0)
		if (kind == GameJudge.ANNOTATION_YOURTURN) {
			painter.sound(8);
		}
	}
	
	/**
	 * Marks the game running so Back asks for confirmation.
	 */
	void sc_gameStartGame() {
		gameStarted = true;
		painter.initTable();
		painter.clearTimeout();
		sendClientReady();
	}
	
	void sc_gameEndGame(int[] playerPoints, long timeout) {
		// The summary has four rows; seats beyond playerCount are left blank.
		int[] pln = new int[] { R.id.tvP1name, R.id.tvP2name, R.id.tvP3name, R.id.tvP4name };
		int[] pla = new int[] { R.id.tvP1award, R.id.tvP2award, R.id.tvP3award, R.id.tvP4award };
		View vSum = getLayoutInflater().inflate(R.layout.durak_game_summary, null);
		gameStarted = false;
		try {
			for (int i = 0; i < pln.length; i++) {
				TextView tv = (TextView) vSum.findViewById(pln[i]);
				tv.setText( i < painter.playerCount ? painter.sPlaceTitles[i] : "");
				tv = (TextView) vSum.findViewById(pla[i]);
				// Points are indexed by server place, e.g. client seat 1 mapped to server place 3
				// shows playerPoints[3].
				tv.setText( i < painter.playerCount ? "" +  playerPoints[painter.getPlace_cli2srv(i)] : "");
			}
		} catch (Exception e) {
		}
		painter.clearTimeout();
		// Pending ordered commands up to cmd_num are cleared.
		client.clearOrderedCommands(cmd_num);
		// Reset so a replayAbandoned arriving while the dialog is open turns Again into the
		// abandonment notice.
		replayAbandoned = false;
		new TimerDialog(VSCPlay.this, getString(R.string.durak_roundend_caption), null, vSum, getString(R.string.durak_roundend_again_btn),
				tdoclAgain, getString(R.string.durak_roundend_exit_btn), tdoclExit, tdoclExit, tdoclExit, true, timeout);
	}

	void sc_gameDeal(int place, int card) {
		// Clearing the flag holds back clientReady until mPaint sees the deal animation finish.
		animationEnd = false;
		painter.animCardPackPlayer(place, GameJudge.cardSuit(card), GameJudge.cardValue(card), painter.packCardsCount);
		// Only the local player's own deals remark the hand.
		if (place == 0)
		painter.markAllPlayerCards(true, "sc_gameDeal(" + place + ")");
	}
	
	void sc_gameTrumpReveal(int trumpCard) {
		animationEnd = false;
		
		// The trump is set before the local hand is rebuilt.
		painter.trump = new SCard(GameJudge.cardSuit(trumpCard), GameJudge.cardValue(trumpCard), painter.pack);
		painter.rebuildPlayerHand(0);
		AnnotationAnim anim = new AnnotationAnim(
				-1, painter.pack.getCardBySuitValue(
							painter.trump.suit, painter.trump.value), 
						painter.screenWidth / 2, painter.screenHeight / 2, -1, AnnotationAnim.EXPOSE_LONG);
		int slot = painter.animGetSlot();
		// The trump animation is dropped when no slot is free.
		if( slot > -1 ) painter.anim[slot]=anim;
		painter.animSortByOrder();
		painter.sound(5);
		painter.markAllPlayerCards(true, "sc_gameTrumpReveal");
	}
	
	void sc_gamePlayerTurns(int place, int turnKind, int card) {
		animationEnd = false;
		painter.clearTimeout();
		
		// The card goes to the first free table spot for this turn kind; the final argument is
		// true for every turn except a defence.
		painter.animCardPlayerTable(place,
				GameJudge.cardSuit(card),
				GameJudge.cardValue(card),
				painter.getFirstFreePlaceOnTable(turnKind),
				turnKind != GameJudge.TK_DEFEND);
		
		painter.sound(1);
		
	}
	
	/**
	 * Table cards animate to the receiving seat; the table layout is then rebuilt.
	 */
	void sc_gamePlayerGets(int place) {
		animationEnd = false;
		painter.clearTimeout();
		painter.animCardTablePlayer(place);
		painter.markAllPlayerCards(true, "sc_gamePlayerGets(" + place + ")");
		painter.resetDelay(0);
		painter.buildTableCardPos(false);
		painter.sound(2);
	}
	
	void sc_gamePlayerPasses(int place) {
		// Passing starts no animation, so the wait is answered at once.
		painter.clearTimeout();
		painter.markAllPlayerCards(true, "sc_gamePlayerPasses(" + place + ")");
		sendClientReady();
	}
	
	void sc_gameTableCardsOut() {
		animationEnd = false;
		painter.clearTimeout();
		// A target of -1 sends the table cards away from every seat.
		painter.animCardTablePlayer(-1);
		painter.markAllPlayerCards(true, "sc_gameTableCardsOut");
		painter.resetDelay(0);
		painter.buildTableCardPos(false);
		painter.sound(6);
	}
	
	/**
	 * Set when the server reports a player refusing the replay; read when Again is pressed.
	 */
	boolean replayAbandoned = false;
	String replayAbandonedPlayerName = null;
	
	void sc_replayAbandoned(int place) {
		replayAbandoned = true;
		try {
			// A bad place or missing titles gives "?".
			replayAbandonedPlayerName = painter.sPlaceTitles[place];
		} catch (Exception e) {
			replayAbandonedPlayerName = "?";
		}
	}
	
	void showAbandoned() {
		new TimerDialog(VSCPlay.this, getString(R.string.durak_replayabandoned_caption),
				getString(R.string.durak_replayabandoned_text).replace("${player}", replayAbandonedPlayerName), null,
				getString(R.string.ok_time_btn), tdoclReplayAbandonedOk, null, null, tdoclReplayAbandonedOk, tdoclReplayAbandonedOk, true, P.DEFAULT_DIALOG_DURATION  );
	}
	
	void sc_waitReady() {
		// Counts the request, then answers at once if no animation is running.
		waitReadyCount++;
		sendClientReady();
	}
	
	/**
	 * After an abandonment Again only shows the notice, whose OK finishes; otherwise the replay is
	 * accepted and ordered commands are cleared.
	 */
	TimerDialog.OnClickListener tdoclAgain = new TimerDialog.OnClickListener() {
		
		@Override
		public void OnClick(TimerDialog sender) {
			if (replayAbandoned) showAbandoned();
				else {
					client.send(gameCommand("doReplay", "option", "accept"), true, null);
					client.clearOrderedCommands(cmd_num);
				}
		}
	};

	/**
	 * Rejects the replay before leaving the table.
	 */
	TimerDialog.OnClickListener tdoclExit = new TimerDialog.OnClickListener() {
		
		@Override
		public void OnClick(TimerDialog sender) {
			client.send(gameCommand("doReplay", "option", "reject"), true, null);
			finish();
		}
	};

	TimerDialog.OnClickListener tdoclReplayAbandonedOk = new TimerDialog.OnClickListener() {
		
		@Override
		public void OnClick(TimerDialog sender) {
			finish();
		}
	};

	
	TimerDialog.OnClickListener tdoclDurakInterrupt = new TimerDialog.OnClickListener() {

		@Override
		public void OnClick(TimerDialog sender) {
			finish();
		}
	};
	
	
	/**
	 * The tag is the client place given when the load was requested.
	 */
	private class TaggedImageLoader implements ImageLoader.OnImageLoadedCallback {

		int tag;
		public TaggedImageLoader(int tag) {
			this.tag = tag;
		}

		@Override
		public void OnImageLoaded(Bitmap bitmap) {
			if (!activityIsUp)
				return;
			// fall back to the default userpic when no avatar was loaded
			if (bitmap == null) {
				int upicside = painter.getAvatarSide();
				Bitmap bNonScaled = BitmapFactory.decodeResource(getResources(), R.drawable.def_userpic);
				// The default picture is scaled to the painter's avatar side as a square, and the
				// unscaled copy is recycled right away, unless scaling handed back the same bitmap.
				Bitmap bScaled = Bitmap.createScaledBitmap(bNonScaled, upicside, upicside, true);
				if (bScaled != bNonScaled)
					bNonScaled.recycle();
				bitmap = bScaled;
				System.gc();
			}
			// SAME_ID and SAME_TITLE update only the picture, made circular.
			painter.setPlayerIdentity(tag, TablePainter3.SAME_ID, Tools.getCircularBitmap(bitmap), TablePainter3.SAME_TITLE);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Chat and opponent-site taps work at any time; moves need processTouch and playerMove.
		float touchX = event.getX(), touchY = event.getY();
		
		// Bounds use strict comparisons, so a touch exactly on an edge misses.
		if (touchX > painter.bChatDefBtnX && painter.bChatDefBtnX + painter.bChatDefBtnW > touchX
				&& touchY > painter.bChatDefBtnY && painter.bChatDefBtnY + painter.bChatDefBtnH > touchY)
		{
			showChatDialog();
			return true;
		} 
		
		// Starting at 1 leaves the local seat out; tapping an opponent shows their last message
		// again.
		for (int i = 1; i < painter.playerCount; i++) {
			PlayerSite ps = painter.playerSites[i];
			if (touchX > ps.siteX && ps.siteX + ps.backW > touchX
					&& touchY > ps.siteY && ps.siteY + ps.backH > touchY) {
				painter.playerMsgs[i].showLast();
				return true;
			}
		}
		
		if (!processTouch || !painter.playerMove) return false;
		
		int btn = painter.getButtonTouched(touchX, touchY);
		
		// With no action button in play the touch picks a card; the event is consumed even when no
		// card is hit.
		if (btn == P.GFX.BUTTON_ALL_DISABLED || btn == P.GFX.BUTTON_NOT_NEED)
		{
			SCard card = painter.getPlayerCardTouched(touchX, touchY, true);
			if( card != null ) {
				painter.playerMove = false;
				painter.toggleButton(-1, false);
				painter.sound(0);
				client.send(gameCommand("playerTurn",
						"place", painter.getPlace_cli2srv(0),
						"card", GameJudge.cardCard(card.suit, card.value)),
						true, null);
				painter.resetCurrentPlayer();
			}
			return true;
		}
		
		// Any button press ends the move and disables all buttons before sending.
		if (btn != P.GFX.BUTTON_NONE)
		{
			painter.playerMove = false;
			painter.toggleButton(-1, false);
		
			painter.resetCurrentPlayer();
			painter.sound(0);
		}
		
		JSONObject command = null;
		
		// Buttons without a mapping send nothing.
		if (btn == P.GFX.BUTTON_DEFEND) {
			command = gameCommand("playerDecide", "turnKind", GameJudge.TK_DEFEND);
		} else if (btn == P.GFX.BUTTON_PASSTHEBUCK) {
			command = gameCommand("playerDecide", "turnKind", GameJudge.TK_PASSTHEBUCK);
		} else if (btn == P.GFX.BUTTON_GET) {
			command = gameCommand("playerGet", "place", painter.getPlace_cli2srv(0));
		} else if (btn == P.GFX.BUTTON_PASS) {
			command = gameCommand("playerPass", "place", painter.getPlace_cli2srv(0));
		} else if (btn == P.GFX.BUTTON_END) {
			command = gameCommand("playerEnds", "place", painter.getPlace_cli2srv(0));
		}
		
		if (command != null) client.send(command, true, null);
		
		return true;
	}

	EditText etChat = null;
	
	AlertDialog chatdialog = null;
	/**
	 * Reads etChat, which showChatDialog sets before the dialog first appears.
	 */
	final DialogInterface.OnClickListener oclChatOk =  new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	dialog.dismiss();
        	client.send(client.command("chat.message", "text", etChat.getText().toString()), true, null);
        }
	};
	
	void showChatDialog() {
		// Built once and reused; the text field is cleared before each show.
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


	long lastCallTime = -1;
	/**
	 * Frames run about every 10 ms; e.g. calls at 1000 and 1016 ms give a delta of 16.
	 */
	private final Runnable mPaint = new Runnable() {
		public void run() {
			processTouch = true;
			long curCallTime =  System.currentTimeMillis();
			if (lastCallTime < 0) lastCallTime = curCallTime;
			long delta = curCallTime - lastCallTime;
			lastCallTime = curCallTime;
			int tpp = painter.process(delta);
			// A positive result means animations are still running, so touches are blocked and the
			// ready answer waits.
			if (tpp > 0) {
				processTouch = false;
				animationEnd = false;
			} else if (!animationEnd) {
				animationEnd = true;
				sendClientReady();
			}
			// Drawing needs a live surface with a nonzero size; the canvas is always unlocked in
			// finally.
			if (sh != null && width > 0 && height > 0) {
				Canvas c = null;
				try {
					c = sh.lockCanvas();
		            if( c != null ) painter.paint(c);
		        } finally {
		            if (c != null) sh.unlockCanvasAndPost(c);
		        }
			}	
			// The loop reposts itself, so it continues until onPause or onDestroy removes it.
			handler.removeCallbacks(mPaint);
			handler.postDelayed(mPaint, 10);
		}
		
	};

}
