/*
 * Plays a local poker game between the user and random bots, with no server. onCreate prepares the
 * table and clears the static judge; onLoadFinish then builds the judge from intent extras, seats
 * the user at place 0 and the bots at places 1 to n-1, and starts it. Each repaint advances the
 * judge by one turn, and the user's moves go straight to the local UI client. finish returns
 * game_result: 1 when the user wins, -1 otherwise.
 */
package ru.telbemex.poker.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;

import java.math.BigDecimal;
import java.util.List;

import org.galronor.poker.engine.Client;
import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.actions.Action;
import org.json.JSONObject;

import ru.telbemex.poker.R;
import ru.telbemex.poker.game.AndroidBot;
import ru.telbemex.poker.game.GameJudge;
import ru.telbemex.poker.game.PokerHelper;
import ru.telbemex.poker.game.UiClient;
import ru.telbemex.poker.tools.BaseActivityGame;
import ru.telbemex.poker.tools.Tools;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.tools.TimerDialog;

public class VSLocalGame extends BaseActivityGame
	{

	private static final String MY_ID = "me";
	Intent ret;

	/**
	 * Stays -1 unless showGameEndDialog finds the user as winner; an interrupt sets it back to -1.
	 */
	int game_result = -1;
	
	@Override
	public void onCreate(Bundle sis)
		{
		super.onCreate(sis);
		// judge is static, so it is reset on every create: the running game's client draws on and
		// reports to the activity that built it, so a recreated activity starts a new game.
		int playersCount = getPlayersCount();
		initTableData(playersCount, 0);
		judge = null;
		ret = new Intent();
		// ret is filled with game_result in finish, just before the activity closes.
		setResult(RESULT_OK, ret);
		}
	
	@Override
	public void onBackPressed()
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

	public void finish()
		{
		// Every way out passes through here, so the caller always gets a game_result extra.
		ret.putExtra("game_result", game_result);
		super.finish();
		}
	
	@Override
	public void onLoadFinish()
		{
		super.onLoadFinish();
		// judge is null only after onCreate, so each activity instance starts exactly one new game
		// here.
		if(judge==null)
			{
			String sOpponent = getString(R.string.opponent) + " ";
			
			int[] opps = new int[tableData.playersCount - 1];
            for (int i = 0; i < opps.length; i++)
            	{
                opps[i] = Tools.rnd.nextInt(painter.gfx.opponents.length);
                }
			
			painter.CHAT_BUTTON_SIDE_PX = 0;
			int playersCount = this.getPlayersCount();
			// The big blind comes from the "blind" extra, default 2; players and cash come from
			// "players_count" (default 2) and "cash" (default 20).
			judge = new GameJudge(playersCount, this.getInitialBigBlind() );

			addPlayers(playersCount);

			// Bots at places 1 to n-1 get the default picture and numbered titles; if this fails,
			// they simply stay without a picture.
			try { // Draw bots
				Bitmap bDefUserpic = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(App.inst().getResources(), R.drawable.def_userpic), painter.getUserpicSide(), painter.getUserpicSide(), true);
				for(int i=1; i<tableData.playersCount; i++)
					{
					painter.setUserpic(i, bDefUserpic);
					painter.setUserTitle(i, sOpponent + i);
					}
				}
			catch(Exception ignored) { }

			judge.start();
			}
		}

	private void addPlayers(int playersCount)
		{
		// Unlike the online client, this one gets no table data.
		client = new UiClient(
			new UiClient.UiHandler()
			{

			public void showGameMessage(String message)
				{
				}

			public void showGameEndDialog(List<List<Player>> finalRankings)
				{
				VSLocalGame.this.showGameEndDialog(
					getString(R.string.gameend_caption),
					getString(R.string.poker_gameend_message_you_not_win),
					finalRankings,
					dioclGameEnd);
				}
			}, null, painter);
		// MY_ID is how showGameEndDialog recognises the user as the winner.
		Player player = new Player(MY_ID, getString(R.string.you), getInitialPlayersCash(), client);
		judge.addPlayer(player);
		
		String sOpponent = getString(R.string.opponent) + " ";
		for(int i=1; i<playersCount; i++)
			{
			String playerName = sOpponent + i;
			player = createRandomPlayer(i, playerName);
			judge.addPlayer(player);
			painter.setUserTitle(i, playerName);
			}
		}

	TimerDialog.OnClickListener tdoclPokerInterrupt = new TimerDialog.OnClickListener()
	{public void OnClick(TimerDialog sender) { game_result = -1; finish(); }};
	
	DialogInterface.OnClickListener dioclGameEnd = new DialogInterface.OnClickListener()
	{	
	public void onClick(DialogInterface dialog, int which)
		{
		finish();
		}
	};
	
	@Override
	protected void showGameEndDialog(String caption, String messageFormat, Player winner, BigDecimal prize, String rankings,
			DialogInterface.OnClickListener callback)
		{
		// A user win sets game_result to 1 and shows its own message; any other winner goes to the
		// base dialog and leaves game_result at -1.
		if(winner.getId().equals(MY_ID))
			{
			game_result = 1;
			P.TOOLS.messageBox(
				this, caption, getString(R.string.poker_gameend_message_you_win), callback);
			}
		else
			{
			super.showGameEndDialog(caption, messageFormat, winner, prize, rankings, callback);
			}
		}


	private Player createRandomPlayer(int i, String name)
		{
		Client client = createRandomBot();
		return new Player(name, name, (getInitialPlayersCash()), client);
		}

	/**
	 * First argument is 0 to 49, second 91 to 100, drawn afresh for each bot.
	 */
	private Client createRandomBot()
		{
		return new AndroidBot(
			P.rnd.nextInt(50), 
			100 - P.rnd.nextInt(10));
		}


	/**
	 * Static, and replaced on each new game built in onLoadFinish.
	 */
	static UiClient client;
	static GameJudge judge;

	
	private BigDecimal getInitialBigBlind() {
		Intent i = getIntent();
		return BigDecimal.valueOf(i.getLongExtra("blind", 2));
		
	}

	@Override
	protected int getPlayersCount() {
		Intent i = getIntent();
		return i.getIntExtra("players_count",2);

	}

	@Override
	protected BigDecimal getInitialPlayersCash() {
		Intent i = getIntent();
		return BigDecimal.valueOf(i.getLongExtra("cash",20));

	}
	
	/**
	 * Same rule as the online game: max(minBet, currentBet) times 2, capped at cash; min 2 and
	 * current 5 give 10, or 8 with only 8 cash.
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
	public boolean onTouchEvent(MotionEvent event)
		{
		if(processTouch && painter.playerMove)
			{
			handleUserTouch(event);
			}
		// Always reports the event as not handled and never passes it to the base class.
		return false;
		}
	
	@Override
	public void onDisconnected(boolean inBackground) { }
	
	public void onServerUnreachable() { }

	public void onConnectError(JSONObject reason) { }

	public void onNeedUpdate(String updateState) { }
	
	@Override
    protected List<BigDecimal> getPossibleRaiseBetSum()
    	{
    	return PokerHelper.getPossibleStakes(client.getPlayer().getCash(), getBetAmount(), client.getMinBet());
    	}
    
    @Override
    protected BigDecimal getCurrentPlayerCash() { return client.getPlayer().getCash(); }

	@Override
	protected void onUserActionPerformed(Action action)
		{
		// The action goes straight to the local client; input stays off until the client turns it
		// back on.
		client.disableUser();
		client.doAction(action);
		}
	@Override
	public void onPaint()
		{
		super.onPaint();
		// The game moves one judge turn per repaint, so play advances only as fast as the table
		// redraws.
		if (judge != null) judge.turn();
		}
	
	}
