/*
 * Runs a seat at an online poker table, relaying the player's moves and chat to the club server
 * and showing its updates. A fresh launch reads the table id, bet, seat count and own place from
 * the intent into static fields; after a recreation these statics carry the table over. Once the
 * graphics finish loading, onLoadFinish builds the UI client and the server wrapper, registers the
 * server command callbacks, asks for table info when needed and resumes the ordered command stream
 * from cmd_num. Server sync requests are answered with 'clientReady' only while no hand-end
 * animation is running.
 */
package ru.telbemex.poker.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.galronor.poker.engine.Client;
import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.Winner;
import org.galronor.poker.engine.actions.Action;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.poker.R;
import ru.telbemex.poker.game.OnlineUiClient;
import ru.telbemex.poker.game.PokerHelper;
import ru.telbemex.poker.game.RemoteClientWrapper;
import ru.telbemex.poker.game.UiClient;
import ru.telbemex.poker.tools.BaseActivityGame;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSOrderedCommand;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.TimerDialog;

public class VSCPokerGame extends BaseActivityGame implements WGSOrderedCommand
	{
	RemoteClientWrapper remoteClient;
	/**
	 * Static, so they outlive a recreated activity; onCreate resets them only on a fresh launch.
	 */
	static OnlineUiClient client;
	static int bet;
	static String tableId = null;
	static String[] placeTitles;

	/**
	 * Cleared by handEnd and set again by onPaint or onAnimationEnd; while false, sendClientReady
	 * holds back pending replies.
	 */
	boolean animationEnd = true; // wait animation end for  send 'clientReady' ;-)
	/**
	 * Server callbacks check this flag and do nothing once onDestroy has run.
	 */
	boolean activityIsUp = true;

	
	@Override
	public void onCreate(Bundle sis)
		{
		super.onCreate(sis);
		remoteClient = null;
		activityIsUp = true;
		// Only a fresh launch resets the table state; requestTableInfo stays false after a
		// recreation, so table info is then not requested again.
		if(sis == null)
			{

			Intent intent = getIntent();
			tableId = intent.getStringExtra("tid");
			bet = intent.getIntExtra("bet", 1);
			// Missing extras fall back to two seats, own place 0 and bet 1.
			int playersCount = intent.getIntExtra("cnt", 2);
			int place = intent.getIntExtra("place", 0);
			initTableData(playersCount, place);
			placeTitles = new String[playersCount];
			// Gives every seat an empty title until table info arrives.
			Arrays.fill(placeTitles, "");
			waitReadyCount = 0;
			cmd_num = 0;
			requestTableInfo = true;
			}

		}
	
	@Override
	public void onLoadFinish()
		{
		super.onLoadFinish();
		graphicsLoaded = true;
		// remoteClient stays null until here, so nothing below can run before the graphics are
		// loaded.
		initClient();
		if(requestTableInfo)
			{
			requestTableInfo = false;
			remoteClient.getClubClient().sendCommand(
				"poker.table_info",
				wgscTableInfo,
				true,
				"tid", getIntent().getStringExtra("tid")
			);
			}
		sendClientReady();
		// Resumes the ordered command stream from the last id seen: 0 on a fresh launch, otherwise
		// the stored static value.
		remoteClient.getClubClient().requestOrderedCommand(cmd_num); 
		}

	boolean requestTableInfo = false;
	
	boolean graphicsLoaded = false; // have the graphics finished loading ?
	boolean clientConnected = false;
	/**
	 * Static so replies still owed to the server survive a recreation; each sent 'clientReady'
	 * takes one off.
	 */
	static int waitReadyCount = 0; // number of 'clientReady' replies still to send
	boolean commandRequested = false;
	
	private void initClient()
		{
		client = new OnlineUiClient(new UiClient.UiHandler()
		{
		
		public void showGameMessage(String message) {}

		public void showGameEndDialog(List<List<Player>> finalRankings)
			{
			VSCPokerGame.this.showGameEndDialog(getString(R.string.gameend_caption),
				getString(R.string.poker_gameend_message_format),
				finalRankings,
				new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int which) { finish(); }
					}
				);
			}
		}, tableData, painter)
			{
			@Override
			public void handEnd(List<Winner> winners)
				{
				// Cleared before the base handEnd runs, so a sync request arriving during the
				// hand-end animation waits for onPaint or onAnimationEnd.
				animationEnd = false;
				super.handEnd(winners);
				}
			};
		RemoteClientWrapper.Handler handler = new RemoteClientWrapper.Handler()
			{
			public Context getContext() { return getApplicationContext(); }
			public WGSOrderedCommand getOrderedCommandListener() { return VSCPokerGame.this; }
			public Client getClient() { return client; }
			public Player getPlayer() { return client.getPlayer(); }
			// Counts one more reply owed and sends it at once if no animation is running;
			// otherwise it goes out when the animation ends.
			public void onNeedSync()
				{
				waitReadyCount++;
				sendClientReady();
				}
			// Retries any pending reply without adding to the count.
			public void onSync() { sendClientReady(); }

			public void setTimeout(long timeout)
				{
				if(timeout == RemoteClientWrapper.NO_TIMEOUT) { client.disableMoveTimeout(); }
				else { client.setMoveTimeout(timeout); }
				}

			public void onGameStarted() { gameStarted = true; }
			public void onGameEnd() { gameStarted = false; }

			// A kick ends the game and shows a 20 s dialog; a move-timeout warning shows a 5 s
			// dialog. Both hand tdoclPokerInterrupt to the dialog, and that listener finishes the
			// activity.
			public void onKickWarning(boolean kicked)
				{
				long timeout; 
				int captionResId;
				int messageResId;
				if(kicked)
					{
					gameStarted = false;
					timeout = 20 * 1000;
					captionResId = R.string.poker_kicked_caption;
					messageResId = R.string.poker_kicked_message;
					}
				else
					{
					timeout = 5 * 1000;
					captionResId = R.string.poker_move_timeout_caption;
					messageResId = R.string.poker_move_timeout_message;
					}
				new TimerDialog(
					VSCPokerGame.this,
					getString(captionResId),
					getString(messageResId),
					null,
					getString(R.string.ok_time_btn),
					tdoclPokerInterrupt,
					null, null, tdoclPokerInterrupt, tdoclPokerInterrupt, true, timeout);
				}
			};
		remoteClient = new RemoteClientWrapper(handler, tableId);
		remoteClient.init();
		// Ordered command ids from the club client arrive in OnOrderedCommand.
		remoteClient.getClubClient().setOrderedCommandListener(this);

		remoteClient.getClubClient().addServerCommand("table.info", wgscTableInfo); // extra info about another players..
		remoteClient.getClubClient().addServerCommand("poker.interrupt", wgscPokerInterrupt);
		remoteClient.getClubClient().addServerCommand("message", wgscMessage);
		}
	
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		// remoteClient is still null if the activity is destroyed before the graphics finished
		// loading.
		if(remoteClient != null)
			{
			remoteClient.getClubClient().removeOrderedCommandListener(this);
			remoteClient.destroy();
			remoteClient = null;
			}
		activityIsUp = false;
		}
	
	static boolean gameStarted = false;
	@Override
	public void onBackPressed()
		{
		// While a game runs, Back asks for confirmation: yes finishes through tdoclPokerInterrupt,
		// no does nothing.
		if(gameStarted)
			{
			new TimerDialog(
					this,
					getString(R.string.roundcancel_confirm_caption),
					getString(R.string.roundcancel_confirm_text),
					null,
					getString(R.string.roundcancel_confirm_btn_yes), tdoclPokerInterrupt,
					getString(R.string.roundcancel_confirm_btn_no), TimerDialog.NO_ACTION,
					null, null, true, P.DEFAULT_DIALOG_DURATION);
			}
		else super.onBackPressed();
		}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
		{
        float x = event.getX();
        float y = event.getY();
        
        boolean flRet = false;

        // chat button sits in the bottom-right corner
        if(x < painter.width && x + painter.CHAT_BUTTON_SIDE_PX > painter.width &&
        	y < painter.height && y + painter.CHAT_BUTTON_SIDE_PX > painter.height)
        	{
        	showChatDialog();
        	flRet = true;
        	}
        else
            {
        	// Game touches count only on the player's own move; the base class gets the event
        	// either way.
        	if (processTouch && painter.playerMove)
        		{
        		handleUserTouch(event);
        		}
        	flRet = super.onTouchEvent(event);
        	}
			
		return flRet;
		}
	
    @Override
    protected List<BigDecimal> getPossibleRaiseBetSum()
    	{
    	return PokerHelper.getPossibleStakes(client.getPlayer().getCash(), getBetAmount(), client.getMinBet());
    	}
    
    /**
     * Doubles the larger of the minimum bet and the current bet, capped at the player's cash: min
     * 10 and current 30 give 60, or 45 if the player has only 45.
     */
    private BigDecimal getBetAmount()
    	{
		BigDecimal amount = client.getMinBet();
		if (amount.compareTo(client.getCurrentBet()) < 0) amount = client.getCurrentBet();
		amount = amount.multiply(BigDecimal.valueOf(2.0));
		if (amount.compareTo(client.getPlayer().getCash()) > 0) amount = client.getPlayer().getCash(); // It is all-in
		return amount;
        }
	
    @Override
    protected int getPlayersCount()
    	{
        return remoteClient.getPlayerCount();
    	}

    @Override
    protected BigDecimal getCurrentPlayerCash() { return client.getPlayer().getCash(); }

    @Override
    protected BigDecimal getGamePrize() { return remoteClient.getPrize(); }

	@Override
	protected void onUserActionPerformed(Action action)
		{
		// Disabling input first stops a second action from being sent before the server answers.
		client.disableUser();
    	remoteClient.send(action, wgscIllegalStateCheck);
		}

	// ----------------------------chat -----------------------------
	
	AlertDialog chatdialog = null;
	EditText etChat = null;
	
	void showChatDialog()
		{
		// The dialog is built on first use and then reused, with the text cleared on each show.
		if(chatdialog == null)
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View vDialogedit = getLayoutInflater().inflate(R.layout.dialog_edit, null);
			builder.setView(vDialogedit);
			builder.setTitle(R.string.chat_message);
			builder.setIcon(R.drawable.chat_dialog_btn);
			etChat = (EditText)vDialogedit.findViewById(R.id.etChatMsg);
			builder.setPositiveButton("OK", oclChatOk);
			builder.setCancelable(true);
			chatdialog = builder.create();
			}
		etChat.setText("");
		chatdialog.show();
		}
	
	final DialogInterface.OnClickListener oclChatOk = new DialogInterface.OnClickListener()
		{
		public void onClick(DialogInterface dialog, int which)
			{
			dialog.dismiss();
			// A reply to the chat send goes through the same status check as game actions.
			remoteClient.getClubClient().sendCommand("chat.message", wgscIllegalStateCheck, true, "text", etChat.getText().toString());
			}
		};
	
	// ------------------------ commands ---------------------------
	
	static int cmd_num = 0;
	public void OnOrderedCommand(int orderedId)
		{
		// Stores the id just delivered and asks for the one after it, so the stream keeps
		// advancing one command at a time; failures are only logged.
		if(activityIsUp)
			{
			try
				{
                cmd_num = orderedId;
                remoteClient.getClubClient().requestOrderedCommand(cmd_num + 1);
				}
			catch(Exception ignored)
				{
				Log.d("app", Log.getStackTraceString(ignored));
				}
			}
		}
	
	WGSCallback wgscTableInfo = new WGSCallback()
	{
	
	public void onMessage(JSONObject data)
		{
		if(activityIsUp)
			{
			if(painter != null && tableData != null)
				{
				try
					{
					// Expects data.table.players, each item with place, pid and, for a taken seat,
					// title, uid and an optional cup.
					JSONArray jsaPlayers = data.getJSONObject("table").getJSONArray("players");
					for(int i=0; i<jsaPlayers.length(); i++)
						{
						JSONObject joPlr = jsaPlayers.getJSONObject(i);
						// Server seat numbers are mapped to client seats, which are numbered from
						// this player's own place.
						int place = tableData.placeSrv2Cli(joPlr.getInt("place"));

						String playerId = joPlr.getString("pid");

						// A pid of "-" marks an empty seat: id, picture and title are cleared, and
						// the cup gets the same -2 used when a taken seat has no cup.
						if("-".equals(playerId))
							{
							painter.setId(place, null);
							painter.setUserpic(place, null);
							painter.setUserTitle(place, "");
							placeTitles[place] = "";
							painter.setPlaceCup(place, -2);
							}
						else
							{
							painter.setId(place, playerId);
							painter.setUserTitle(place, joPlr.getString("title"));
							placeTitles[place] = joPlr.getString("title");
							painter.setPlaceCup(place, joPlr.optInt("cup", -2));
							// The picture is requested at the painter's userpic size with caching
							// disabled; the loader keeps the seat index so the image lands on the
							// right place.
							ImageLoader.getImage("http://game.example:19210/upic/d?id=" + joPlr.getLong("uid") + "&side="+painter.getUserpicSide() + "&noborder=0", App.inst().uiHandler(),
								new TaggedImageLoader(place, painter), "Cache-Control", "max-age=0");
							}
						}
					}
				catch(Exception e)
					{
					Log.d("app", Log.getStackTraceString(e));
					}
				}
			}
		}
	};
	
	WGSCallback wgscPokerInterrupt = new WGSCallback()
	{
	
	public void onMessage(JSONObject data)
		{
		if(activityIsUp)
			{
			// Ends the game and shows a notice; its duration comes from the message's "timeout"
			// field, with a default when that field is missing.
			gameStarted = false;
			new TimerDialog(
				VSCPokerGame.this,
				getString(R.string.interrupt_notify),
				getString(R.string.game_player_part_msg), 
				null,
				getString(R.string.ok_time_btn),
				tdoclPokerInterrupt,
				null, null, tdoclPokerInterrupt, tdoclPokerInterrupt, true, data.optLong("timeout", P.DEFAULT_DIALOG_DURATION));
			}
		}
	};
	
	TimerDialog.OnClickListener tdoclPokerInterrupt = new TimerDialog.OnClickListener()
	{public void OnClick(TimerDialog sender) { finish(); }};
	
	// ----------------------------- syncTimeout ----------------------------------------
	// * We must send client ready after server notification
	// * but only after repaint/animation end

	@Override public void onPaint()
		{
		super.onPaint();
		// The first repaint after handEnd also counts as the animation end, so pending replies are
		// not held up if onAnimationEnd never fires.
		if(!animationEnd)
			{
			Log.d("sync", "animation ends (onPaint)");
			animationEnd = true;
			sendClientReady();
			}
		}
	public void onAnimationEnd()
		{
		super.onAnimationEnd();
		Log.d("sync", "animation ends");
		animationEnd = true;
		sendClientReady();
		}
	
	// for sync:
	void sendClientReady()
		{
		// Sends at most one reply per call, so with two pending the second waits for the next call
		// from onSync, onPaint, onAnimationEnd or onLoadFinish.
		if(waitReadyCount > 0 && animationEnd)
			{
			Log.d("sync", "send clientReady");
			remoteClient.getClubClient().send(remoteClient.gameCommand("clientReady"), true, wgscIllegalStateCheck);
			waitReadyCount--;
			}
		}
	
	WGSCallback wgscIllegalStateCheck = new WGSCallback()
	{
		public void onMessage(JSONObject message)
			{
			try
				{
				// A reply with status 13 shows the illegal-state dialog, which finishes the
				// activity; a missing status reads as 0 and is ignored.
				if(message.optInt("status") == 13)
					{
					new TimerDialog(
						VSCPokerGame.this,
						getString(R.string.illegal_state_cap),
						getString(R.string.illegal_state_text),
						null,
						getString(R.string.ok_time_btn),
						tdoclItIsTheEnd,
						null, null, tdoclItIsTheEnd, tdoclItIsTheEnd, true, P.DEFAULT_DIALOG_DURATION);
					}
				}
			catch(Exception ignored)
				{ }
			}
	};
	
	TimerDialog.OnClickListener tdoclItIsTheEnd = new TimerDialog.OnClickListener()
	{public void OnClick(TimerDialog sender) { finish(); }};

	WGSCallback wgscMessage = new WGSCallback()
	{
		public void onMessage(JSONObject data)
			{
			if(activityIsUp)
				{
				try
					{
					// Only "location" messages are shown, as a bubble at the sender's seat; a
					// sender not seated (-1) is skipped.
					String mtype = data.optString("type", "?");
					if("location".equals(mtype))
	                	{
	                	int plc = painter.placeById(data.getString("from"));
	                	if(plc > -1)
	                		{
		                	painter.playerMsgs[plc].message(data.optString("text"));
	                		}
	                	} 
					}
				catch(Exception ignored) { }
				}
			}
	};

	/**
	 * Receives a loaded userpic for the seat stored in tag and draws it as a circle; a failed load
	 * falls back to the bundled default picture scaled to the userpic size.
	 */
	private class TaggedImageLoader implements ImageLoader.OnImageLoadedCallback
		{
		int tag;
		TablePainter painter;
		public TaggedImageLoader(int tag, TablePainter painter)
			{
			this.tag = tag;
			this.painter = painter;
			}
		public void OnImageLoaded(Bitmap bitmap)
			{
			if(null == bitmap)
				{
				int upicside = VSCPokerGame.this.painter.getUserpicSide();
                Bitmap bNonScaled = BitmapFactory.decodeResource(getResources(), R.drawable.def_userpic);
                Bitmap bScaled = Bitmap.createScaledBitmap(bNonScaled, upicside, upicside, true);
                bNonScaled.recycle();
                bitmap = bScaled;
	            System.gc();
				}
			painter.setUserpic(tag, Tools.getCircularBitmap(bitmap));
			}

		}
	
	}
