/*
 * Shows a waiting screen while a challenge gathers its players. It reads the game, player count
 * and stake from the launching intent, lays out up to four player slots, and redraws them from
 * each "challenge.progress" server message. State 1 closes the screen with RESULT_OK. State 2
 * opens a timed dialog, once, offering to invite offline players. Any other state refreshes the
 * search bar and the slots. After the dialog is answered, the handler offers it again three
 * minutes after Invite or one minute after any other choice, and in the meantime fills the bar as
 * a 0–100 countdown.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.ImageLoaderToImageView;
import ru.telbemex.venturesomeclub.tools.TimerDialog;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class ChallengeProgressActivity extends WGSSecondaryActivity{
	//----------------------------------------------------------------------------------------------
	static final int PLAYERS_PLACES = 4;
	/**
	 * These four arrays run in parallel and are indexed by slot 0–3. Each needs PLAYERS_PLACES
	 * entries because the setup loop reads index i for every slot.
	 */
	static final int[] LLP = {R.id.llP1, R.id.llP2, R.id.llP3, R.id.llP4};
	static final int[] IVP = {R.id.ivP1, R.id.ivP2, R.id.ivP3, R.id.ivP4};
	static final int[] TVP = {R.id.tvP1, R.id.tvP2, R.id.tvP3, R.id.tvP4};
	static final int[] CUP = {R.id.ivCup1, R.id.ivCup2, R.id.ivCup3, R.id.ivCup4};

	/**
	 * Default title for each slot. It is put back on every progress update before server data
	 * replaces it.
	 */
	static final int[] PT = {R.string.player1_title, R.string.player2_title, R.string.player3_title, R.string.player4_title};

	/**
	 * Indexed by the player's "status" from the server: 0 gets the standard text colour, and 1 and
	 * 2 get the highlight colour.
	 */
	static final int[] STATUS_COLORS = {R.color.text_std, R.color.text_hl, R.color.text_hl};
	//----------------------------------------------------------------------------------------------
	Handler handler = new Handler();
	
	int num;
	int players_count;
	String gameId;
	
	ProgressBar pbSearchProgress;
	TextView[] tvPlayerTitle;
	ImageView[] ivPlayerPic;
	ImageView[] ivCup;
	
	/**
	 * Uid currently shown in each slot, or -1 for none. Comparing against it means a userpic is
	 * requested only when a slot's occupant changes.
	 */
	long[] lastUserId;
	int userpicSide;
	
	/**
	 * Wall-clock bounds of the current countdown. initProgressOnWaiting sets them and
	 * rAdvanceProgressOnWaiting reads them.
	 */
	long waitStart;
	long waitEnd;
	
	Bitmap defBitmap;
	BitmapDrawable bdDefBitmap;
	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_progress);
		userpicSide = getResources().getDimensionPixelSize(R.dimen.challenge_progress_userpic_wh);
		// Placeholder userpic scaled to the same square side as downloaded pictures. The Bitmap
		// goes to image loads as their fallback, and the drawable is put on slots that become
		// empty.
		defBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.def_userpic), userpicSide, userpicSide, true);
		bdDefBitmap = new BitmapDrawable(getResources(), defBitmap);
		//-----------------------------------------
		Intent intent = getIntent();
		// The "game_id" extra becomes an index into the P.GAMES tables, and num then selects the
		// title, game-type labels and canonical ID.
		num = P.GAMES.getNumById(intent.getStringExtra("game_id"));
		players_count = intent.getIntExtra("players_count", 0);
		gameId = P.GAMES.ID[num];
		//-----------------------------------------
		TextView tvGameTitle = (TextView)findViewById(R.id.tvGameTitle);
		tvGameTitle.setText(getString(P.GAMES.TITLE[num]));
		
		int gt = intent.getIntExtra("gt", 0);
		
		TextView tvGT = (TextView)findViewById(R.id.tvGT);
		tvGT.setVisibility(P.GAMES.GAMETYPE_COUNTS[num] > 1 ? View.VISIBLE : View.INVISIBLE);
		// The "gt" extra picks the label from this game's type array. The text is set even when
		// the view is hidden for a game with a single type.
		tvGT.setText(getResources().getStringArray(P.GAMES.GAMETYPE_ITEMS_ARRAY_ID[num])[gt]);
		//-----------------------------------------
		TextView tvBet = (TextView)findViewById(R.id.tvBet);
		// Poker shows cash and blind, e.g. "1000 / 20", while every other game shows the single
		// bet.
		if("poker".equals(gameId))
			tvBet.setText(String.format("%d / %d", intent.getLongExtra("cash", 0L), intent.getLongExtra("blind", 0L)));
		else
			tvBet.setText(String.format("%d", intent.getLongExtra("bet", 0L)));
		//-----------------------------------------
		pbSearchProgress = (ProgressBar)findViewById(R.id.pbSearchProgress);
		
		tvPlayerTitle = new TextView[PLAYERS_PLACES];
		ivPlayerPic = new ImageView[PLAYERS_PLACES];
		ivCup = new ImageView[PLAYERS_PLACES];
		
		lastUserId = new long[PLAYERS_PLACES];
		
		for(int i = 0; i < PLAYERS_PLACES; i++){
			// Slots at or beyond players_count are hidden but still bound, so every array holds a
			// view for all four places. Updates only touch the first players_count.
			if(i >= players_count)
				findViewById(LLP[i]).setVisibility(View.GONE);
			
			tvPlayerTitle[i] = (TextView)findViewById(TVP[i]);
			ivPlayerPic[i] = (ImageView)findViewById(IVP[i]);
			ivCup[i] = (ImageView)findViewById(CUP[i]);
			
			// -1 matches the default newUid, so a slot that stays empty triggers no picture
			// change.
			lastUserId[i] = -1L;
		}
		//-----------------------------------------
		ImageView ivArrowBack = (ImageView)findViewById(R.id.ivArrowBack);
		ivArrowBack.setOnClickListener(oclBackPressed);
		//-----------------------------------------
		client.addServerCommand("challenge.progress", wgscChallengeProgress);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Unregistering here and cancelling both runnables stops server messages from reaching a
		// destroyed screen and keeps a pending timer from reopening the dialog.
		client.removeServerCommand("challenge.progress", wgscChallengeProgress);
		handler.removeCallbacks(rRecallOfflineDialog);
		handler.removeCallbacks(rAdvanceProgressOnWaiting);
	}
	//----------------------------------------------------------------------------------------------
	public void onBackPressed(){
		super.onBackPressed();
		// Tells the server this player leaves the challenge named by the "challenge_id" extra.
		client.sendCommand("challenge.part", null, true, "challenge_id", getIntent().getStringExtra("challenge_id"));
	}
	//----------------------------------------------------------------------------------------------
	View.OnClickListener oclBackPressed = new View.OnClickListener(){
		@Override
		public void onClick(View v){ onBackPressed(); }
	};
	//----------------------------------------------------------------------------------------------
	boolean isCallOfflineOffered = false;
	WGSCallback wgscChallengeProgress = new WGSCallback(){
		public void onMessage(final JSONObject data){
			// Every update is applied on the UI thread.
			runOnUiThread(new Runnable(){
				public void run(){
					try{
						int state = data.getInt("state");
						if(state == 1){
							setResult(RESULT_OK);
							finish();
						}
						else if(state == 2){
							if(!isCallOfflineOffered){
								isCallOfflineOffered = true;
								callFromOfflineDialog();
							}
						}
						else{
							// Until a countdown starts, the bar shows called players against
							// online players, e.g. online 40 and online_called 10 fill a quarter.
							// A later update here overrides the countdown's max of 100.
							pbSearchProgress.setMax(data.optInt("online", 0));
							pbSearchProgress.setProgress(data.optInt("online_called", 0));
							//--------------------------
							JSONArray ja = data.optJSONArray("players");
							if(ja != null)
								for(int i = 0; i < players_count; i++){
									// Each slot is first reset to its default title, standard
									// colour and hidden cup. A missing entry, "empty":1 or a parse
									// failure leaves it reset with newUid at -1.
									tvPlayerTitle[i].setText(PT[i]);
									tvPlayerTitle[i].setTextColor(getResources().getColor(R.color.text_std));
									ivCup[i].setVisibility(View.INVISIBLE);
									
									long newUid = -1L;
									
									try{
										if(i < ja.length()){
											JSONObject jo = ja.getJSONObject(i);
											
											if(jo.optInt("empty", 0) != 1){
												// Title, colour and uid are applied only when both
												// title and status are present. If "uid" is missing,
												// the throw leaves the title set but newUid at -1.
												if(jo.has("title") && jo.has("status")){
													tvPlayerTitle[i].setText(jo.getString("title"));
													tvPlayerTitle[i].setTextColor(getResources().getColor(STATUS_COLORS[jo.getInt("status")]));
													newUid = jo.getLong("uid");
												}
												if(jo.has("cup")){
													// The "cup" value indexes the achievement image
													// table.
													ivCup[i].setBackgroundResource(P.ACHIEVEMENTS_IMAGE[jo.getInt("cup")]);
													ivCup[i].setVisibility(View.VISIBLE);
												}
											}
										}
									}
									catch(Exception e){}
									
									// A new uid starts an asynchronous download into the slot,
									// with the placeholder as fallback. A uid that drops to -1
									// puts the placeholder back.
									if(lastUserId[i] != newUid){
										lastUserId[i] = newUid;
										
										if(newUid > -1L){
											// The max-age=0 header asks for a fresh picture rather
											// than a cached one.
											ImageLoader.getImage(
												"http://upic.example:19210/upic/d?id=" + newUid + "&side=" + userpicSide + "&noborder=0",
												App.inst().uiHandler(),
												new ImageLoaderToImageView(getResources(), ivPlayerPic[i], defBitmap, -1000),
												"Cache-Control", "max-age=0"
											);
										}
										else
											ivPlayerPic[i].setBackgroundDrawable(bdDefBitmap);
									}
								}
						}
					}
					catch(Exception e){
						// A failure is only logged, and slots after the failing point keep their
						// previous contents until the next message.
						Log.d("app", Log.getStackTraceString(e));
					}
				}
			});
		}
	};
	//----------------------------------------------------------------------------------------------
	void callFromOfflineDialog(){
		runOnUiThread(new Runnable(){
			public void run(){
				// The waiting label switches to its "waiting players" text each time the dialog is
				// offered.
				TextView tv = (TextView)findViewById(R.id.tvWaitingPlayers);
				tv.setText(getString(R.string.challenge_progress_waiting_players));
			}
		});
		
		// Invite goes to tdoclInvite, and the decline button and the other two listener arguments
		// all go to tdoclNoCall.
		new TimerDialog(this,
			getString(R.string.challenge_offer_invite_offline_cap),
			getString(R.string.challenge_offer_invite_offline_msg),
			null,
			getString(R.string.invite_btn),
			tdoclInvite,
			getString(R.string.no_time_btn),
			tdoclNoCall,
			tdoclNoCall,
			tdoclNoCall,
			true, TimerDialog.DEFAULT_DURATION
		);
	}
	//----------------------------------------------------------------------------------------------
	TimerDialog.OnClickListener tdoclInvite = new TimerDialog.OnClickListener(){
		public void OnClick(TimerDialog sender){
			// Asks the server to invite offline players to this game.
			client.sendCommand("challenge.invite", null, true, "game", gameId);
			
			// Removing before posting keeps at most one recall pending, even if the dialog is
			// answered twice.
			handler.removeCallbacks(rRecallOfflineDialog);
			handler.postDelayed(rRecallOfflineDialog, 3 * 60 * 1000L); // do not call offline players for three minutes
			
			initProgressOnWaiting(3 * 60 * 1000L);
		}
	};
	//----------------------------------------------------------------------------------------------
	TimerDialog.OnClickListener tdoclNoCall = new TimerDialog.OnClickListener(){
		public void OnClick(TimerDialog sender){
			handler.removeCallbacks(rRecallOfflineDialog);
			handler.postDelayed(rRecallOfflineDialog, 1 * 60 * 1000L); // offer offline dialog again in one minute
			
			initProgressOnWaiting(1 * 60 * 1000L);
		}
	};
	//----------------------------------------------------------------------------------------------
	Runnable rRecallOfflineDialog = new Runnable(){
		public void run(){
			handler.removeCallbacks(this);
			callFromOfflineDialog();
		}
	};
	//----------------------------------------------------------------------------------------------
	void initProgressOnWaiting(long dur){
		handler.removeCallbacks(rAdvanceProgressOnWaiting);
		waitStart = System.currentTimeMillis();
		waitEnd = waitStart + dur;
		pbSearchProgress.setMax(100);
		handler.post(rAdvanceProgressOnWaiting);
	}
	//----------------------------------------------------------------------------------------------
	Runnable rAdvanceProgressOnWaiting = new Runnable(){
		public void run(){
			handler.removeCallbacks(this);
			// Percent of the wait elapsed, e.g. 90 s into a 180 s wait gives 50. Once it reaches
			// 100 the loop stops and the bar keeps its last value below 100.
			int curp = (int)(100 * (System.currentTimeMillis() - waitStart) / (waitEnd - waitStart));
			if(curp < 100){
				pbSearchProgress.setProgress(curp);
				// Ticks every half second while the wait is under way.
				handler.postDelayed(this, 500L);
			}
		}
	};
}
