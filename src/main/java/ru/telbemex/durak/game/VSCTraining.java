/*
 * Runs one training round of the card game for a single human against computer players, drawn on a
 * full-screen SurfaceView. onCreate reads the player count and game type from the intent, starts
 * loading graphics and starts a paint loop that runs about every 10 ms. When loading finishes,
 * progressEvent builds the judge, seats the human at place 0 and computer players in the other
 * seats, starts the game and requests the user's picture. On each tick mPaint advances the
 * painter's animation, lets the judge act only while nothing is animating, and draws to the
 * surface tracked by surfaceCallback. Touches are handled only between animations and during the
 * player's move, and the round's game_result goes back to the caller when the activity finishes.
 */
package ru.telbemex.durak.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import ru.telbemex.cardgames.tools.SCard;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.ProgressEvent;
import ru.telbemex.venturesomeclub.tools.TimerDialog;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class VSCTraining extends WGSSecondaryActivity {
	TablePainter3 painter=new TablePainter3();
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	Intent result;
	Bundle savedState;

	/**
	 * Static, so every instance of the activity shares these. onCreate clears player so that
	 * onBackPressed and finish don't read a player left over from an earlier round before loading
	 * completes.
	 */
	static HumanPlayer player=null;
	static GameJudge judge;
	int PLAYERSCOUNT,GAMETYPE;

	int width,height;
	Handler handler=new Handler();
	/**
	 * Runs once painter.loadGraphics has finished. painter.init must precede initTraining, and the
	 * judge must exist before the HumanPlayer that takes it. The human is added first, and the
	 * rest of this class addresses it as seat 0.
	 */
	ProgressEvent progressEvent=new ProgressEvent(){
		@Override
		public void onFinish(boolean alreadyLoaded) {
			try{
				Intent i=getIntent();
				painter.init(VSCTraining.this, PLAYERSCOUNT);
				judge=new GameJudge(GAMETYPE, PLAYERSCOUNT, 1);
				player=new HumanPlayer(VSCTraining.this, judge,painter, i.getLongExtra("cashbet", 0));
				judge.addPlayer(player);
				
				
				// Fills the remaining seats with computer players; for example, players_count 3
				// adds two DummyPlayers.
				for (int ii=1;ii<PLAYERSCOUNT;ii++){
					judge.addPlayer(new DummyPlayer(judge));
				}
				judge.start(0);
				painter.initTraining();

				String url="http://images.example:19210/upic/d?id="+ru.telbemex.venturesomeclub.P.USERDATA.USER_ID+
				"&side="+painter.playerSites[0].userpicSide+"&noborder=0";
				// max-age=0 asks caches to revalidate the picture; the bitmap arrives on the UI
				// handler through imageLoadedCallback.
				ImageLoader.getImage(url, App.inst().uiHandler(), imageLoadedCallback , "Cache-Control", "max-age=0");
			}catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		}
	};

	ImageLoader.OnImageLoadedCallback imageLoadedCallback=new ImageLoader.OnImageLoadedCallback(){
		@Override
		public void OnImageLoaded(Bitmap b) {
			Log.d("app", "OnImageLoaded("+b+")");
			// onDestroy sets painter to null, so a picture that arrives after the activity is gone
			// is dropped.
			if (painter==null)
				return;
			painter.setPlayerIdentity(0,TablePainter3.SAME_ID,Tools.getCircularBitmap(b), ru.telbemex.venturesomeclub.P.USERDATA.TITLE);

			String opponent=getResources().getString(R.string.opponent);
			// Opponents get no picture, and their label is the opponent string followed by the
			// seat number.
			for (int ii=1;ii<PLAYERSCOUNT;ii++){
				painter.setPlayerIdentity(ii,TablePainter3.SAME_ID,null , opponent+" "+ii);
			}
		}
	};

	TimerDialog.OnClickListener interruptListener=new TimerDialog.OnClickListener() {
		@Override
		public void OnClick(TimerDialog sender) {
			// -1 marks the round as abandoned; finish copies it into the result intent.
			player.game_result=-1;
			finish();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		player=null;
		super.onCreate(savedInstanceState);
		savedState=savedInstanceState;
		result=new Intent();

		Intent i=getIntent();
		// The same result Intent is registered now and gets its game_result extra only in finish.
		setResult(RESULT_OK, result);

		// Defaults to 2 players and game type 0 when the extras are absent.
		PLAYERSCOUNT=i.getIntExtra("players_count", 2);

		GAMETYPE=i.getIntExtra("gt", 0);
		
		P.TOOLS.tuneWindow(this);

		surfaceView=new SurfaceView(this);
		surfaceView.getHolder().addCallback(surfaceCallback);
		surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(surfaceView);
		
		// -1 tells mPaint that it hasn't run yet, so its first tick measures zero elapsed time.
		lastCallTime=-1;
		
		// The loop starts before the graphics are loaded, and the judge may still be null then;
		// mPaint checks for that.
		handler.postDelayed(mPaint, 10);
		painter.loadGraphics(this, progressEvent);
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onSaveInstanceState(Bundle b){
		b.putBoolean("change_orientation", true);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();

        // Each cleanup step has its own try, so one failure doesn't skip the steps after it.
        try{
        	painter.interrupt();
        }catch (Exception e){}
        try{
        	handler.removeCallbacks(mPaint);
        }catch (Exception e){}
        handler=null;

        if (painter!=null){
	        try{
	        	painter.releaseResources();
	        }catch (Exception e){}
			painter=null;
        }
        
        P.TOOLS.unbindDrawables(this);
    	
        System.gc();           // run GC
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Removing before posting ensures a resume never leaves two loops queued; onPause stops
		// both drawing and game logic.
		handler.removeCallbacks(mPaint);
		handler.postDelayed(mPaint, 10);
	}
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(mPaint);
	}

	@Override
	public void onBackPressed() {
		 // The confirmation dialog appears only while a round is running with no result yet
		 // (game_result 0); in every other case Back behaves normally.
		 if (player!=null && player.gameStarted && player.game_result==0){
	    	 new TimerDialog(this, 
  	  			   				   			getString(R.string.roundcancel_confirm_caption), 
  	  			   				   			getString(R.string.roundcancel_confirm_text), 
  	  			   				   			null, 
  	  								   		getString(R.string.roundcancel_confirm_btn_yes),
  	  			   				   			interruptListener, 
  	  			   				   			getString(R.string.roundcancel_confirm_btn_no), 
  	  			   				   			TimerDialog.NO_ACTION, null, null, true, P.DEFAULT_DIALOG_DURATION);
	     }else
	    	 super.onBackPressed();
	}
		
	@Override
	public void finish() {
		Log.d("app", "["+hashCode()+"] "+getClass().getSimpleName()+".finish()");
		// player stays null if loading never finished, and then no game_result extra is added.
		if (player!=null)
			result.putExtra("game_result", player.game_result);
		super.finish();
	}

    SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback(){
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder=holder;
		}
		public void surfaceChanged(SurfaceHolder holder, int format, int _width,
				int _height) {
			surfaceHolder=holder;
			// mPaint draws only while both sizes are positive; surfaceDestroyed zeroes them and
			// drops the holder.
			width=_width;
			height=_height;
		}
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceHolder=null;
			height=width=0;
		}
	};

    /**
     * Set true at the start of each tick and false while the painter reports an animation, so taps
     * during animations are ignored.
     */
    boolean processTouch=false;

    public boolean onTouchEvent(MotionEvent event) {
    	boolean result=false;
    	if (processTouch && painter.playerMove){
    		result=true;
			float X = event.getX();
			float Y = event.getY();
	
			int gbti=painter.getButtonTouched(X, Y);
			// -2 and -3: no table button was hit, so check the player's cards
			if (gbti==P.GFX.BUTTON_ALL_DISABLED || gbti==P.GFX.BUTTON_NOT_NEED){
		   		SCard _card;
				// playerMove is cleared before the card goes to the judge as seat 0, so further
				// taps are ignored until the painter sets it again.
				if ((_card=painter.getPlayerCardTouched(X, Y, true))!=null){
					painter.playerMove=false;
					painter.toggleButton(-1, false);
					painter.sound(0);
					judge.playerTurn(0, GameJudge.cardCard(_card.suit, _card.value));
				}
			}else{
				// Any real button hit ends the player's move and plays the sound, and the chain
				// below picks the matching judge call.
				if (gbti!=P.GFX.BUTTON_NONE){
					painter.playerMove=false;
					painter.toggleButton(-1, false);
					painter.sound(0);
				}
				if (gbti==P.GFX.BUTTON_DEFEND){
					judge.playerDecide(GameJudge.TK_DEFEND);
				}else
				if (gbti==P.GFX.BUTTON_PASSTHEBUCK){
					judge.playerDecide(GameJudge.TK_PASSTHEBUCK);
				}else
				if (gbti==P.GFX.BUTTON_GET){
					judge.playerGet(0);
				}else
				if (gbti==P.GFX.BUTTON_PASS){
					judge.playerPass(0);
				}else
				if (gbti==P.GFX.BUTTON_END){
					judge.playerEnds(0);
				}
			}
		}
        // This is true whenever the touch was accepted for handling, even if it hit nothing.
        return result;
    }
    
	long lastCallTime=-1;


	private final Runnable mPaint = new Runnable(){
		public void run() {
        	processTouch=true;
	    	long currentCallTime=System.currentTimeMillis();
	    	if (lastCallTime<0)
	    		lastCallTime=currentCallTime;
	    	// Measures time since the previous tick; for example, ticks at 1000 and 1012 ms pass
	    	// 12 to painter.process.
	    	long elapsed=(currentCallTime-lastCallTime);
	    	lastCallTime=currentCallTime;

			int anim=painter.process(elapsed);
			// A positive result means an animation is still running, so touches stay off and the
			// judge waits. The judge acts only once it has left JS_CREATED.
			if (anim>0){
				processTouch=false;
			}else{
				if (judge!=null && judge.state!=GameJudge.JS_CREATED){
					judge.turn();
					judge.processPlayers();
				}
			}
			
        	if (surfaceHolder!=null && width>0 && height>0){
	            Canvas c=null;
	        	// finally unlocks and posts the canvas even if paint throws, so the surface isn't
	        	// left locked.
	        	try {
	                c=surfaceHolder.lockCanvas();
	                if (c!=null){
		            	painter.paint(c); 
	                }
	            } finally {
	            	if (c!=null)
	            		surfaceHolder.unlockCanvasAndPost(c);
	            }
	        }
            // Removing first keeps only one pending tick before rescheduling about 10 ms ahead.
            handler.removeCallbacks(mPaint);
            handler.postDelayed(mPaint, 10);
	    }
	};

}
