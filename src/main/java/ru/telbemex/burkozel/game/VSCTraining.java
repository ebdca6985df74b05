/*
 * Runs an offline training round of the card game against computer opponents, drawn on a
 * full-screen SurfaceView. onCreate reads the player count, game type and target from the intent
 * and starts loading graphics; when loading finishes, the judge is built with a HumanPlayer in
 * seat 0 and DummyPlayers in the rest, and the game starts. A Runnable reposted every 10 ms
 * advances painter animation, lets the judge act only when the painter reports no pending work,
 * and draws a frame. Touches become card marks or button actions for seat 0, and finish puts the
 * game result in the activity result.
 */
package ru.telbemex.burkozel.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.ProgressEvent;
import ru.telbemex.venturesomeclub.tools.TimerDialog;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class VSCTraining extends WGSSecondaryActivity {
	Bundle sis;

	Intent ret;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// player stays null until graphics have loaded, and finish and onBackPressed check for
		// that.
		player = null;
		super.onCreate(savedInstanceState);
		sis = savedInstanceState;

		// The result intent is registered now with RESULT_OK; finish later adds game_result to
		// this same object.
		ret = new Intent();
		setResult(RESULT_OK, ret);
		
		P.TOOLS.tuneWindow(this);

		Intent intent = getIntent();
		// Missing extras fall back to 2 players, game type 0, and the field default of 12 for
		// TILL.
		PLAYERSCOUNT = intent.getIntExtra("players_count", 2);
		GAMETYPE = intent.getIntExtra("gt", 0);
		TILL = intent.getIntExtra("till", TILL);

		sv = new SurfaceView(this);
		sv.getHolder().addCallback(shcb);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(sv);
		
		// A negative lastCallTime makes the first tick's delta 0.
		lastCallTime = -1;
		handler.postDelayed( mPaint, 10);
		
		// Until pe runs, judge is null, so the paint loop only animates and draws.
		painter.loadGraphics(this, pe);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		// Only this flag is written; super is not called.
		b.putBoolean("change_orientation", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try { handler.removeCallbacks(mPaint); } catch (Exception e) {}
		handler = null;
		
		if( null != painter ) {
			try { painter.releaseResources(); } catch (Exception e) {}
			painter = null;
		}
		
		P.TOOLS.unbindDrawables(this);
		
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Removing first means a resume never leaves two paint loops scheduled.
		handler.removeCallbacks(mPaint);
		handler.postDelayed( mPaint, 10);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(mPaint);
	}
	 
	@Override
	public void onBackPressed() {
		// A confirmation dialog is shown only once a game has started; its yes button finishes the
		// activity through tdoclBurkozelInterrupt.
		if( null != player && player.gameStarted ) 
			new TimerDialog(this, 
					getString(R.string.roundcancel_confirm_caption), 
					getString(R.string.roundcancel_confirm_text), 
					null,
					getString(R.string.roundcancel_confirm_btn_yes), tdoclBurkozelInterrupt,
					getString(R.string.roundcancel_confirm_btn_no), TimerDialog.NO_ACTION,
					null,
					null,
					true, P.DEFAULT_DIALOG_DURATION);
		else
			super.onBackPressed();
	}

	@Override
	public void finish() {
		// game_result is added only if the player was created.
		if( null != player )
			ret.putExtra("game_result", player.game_result);
		super.finish();
	}

	int PLAYERSCOUNT;
	TablePainter3 painter = new TablePainter3();

	/**
	 * Set true at the start of each tick and false when the painter reports pending work;
	 * onTouchEvent ignores touches while it is false.
	 */
	boolean processTouch;
	
	/* переменные отрисовки */
	Handler handler = new Handler();

	SurfaceView sv;
	SurfaceHolder sh;
	int width,height;
	int GAMETYPE;
	
	/* объекты логики игры */
	GameJudge judge;
	HumanPlayer player;
	int TILL = 12;
	
	/* служебные каллбеки и слушатели */
	
	ProgressEvent pe = new ProgressEvent() {
		public void onFinish(boolean alreadyLoaded) {
			try {
			Intent intent = getIntent();
			/* инициализируем графические и игровые компоненты */
			painter.init(VSCTraining.this, PLAYERSCOUNT, GAMETYPE == GameJudge.GT_BURA ? 3 : 4);
			judge = new GameJudge(GAMETYPE, PLAYERSCOUNT, TILL);
			player = new HumanPlayer(VSCTraining.this, judge, painter, intent.getLongExtra("cashbet", 0));
			judge.addPlayer(player);
			// The human is added first, so judge index 0 matches seat 0 and playerSites[0].
			for( int i=1; i<PLAYERSCOUNT; i++)
				judge.addPlayer(new DummyPlayer(judge));
			
			judge.start(0);
			
			painter.initTraining();
			// Asks for the user's picture at the scaled userpic side of seat 0.
			String url = "http://gameserver.example:19210/upic/d?id="+ ru.telbemex.venturesomeclub.P.USERDATA.USER_ID+"&side="+painter.playerSites[0].userpicSide+"&noborder=0"; 
			// Sends Cache-Control max-age=0 so cached copies are revalidated.
			ImageLoader.getImage(url, App.inst().uiHandler(), iloilc, "Cache-Control", "max-age=0");
			
		} catch (Exception e) {
		}
		}
	};
	
	ImageLoader.OnImageLoadedCallback iloilc  = new ImageLoader.OnImageLoadedCallback() {
		
		@Override
		public void OnImageLoaded(Bitmap bitmap) {
			// The painter is gone once the activity is destroyed.
			if( null == painter )
				return;
			// Seat 0 gets the circular picture and the user's title; opponents get no picture and
			// a label numbered from 1.
			painter.setPlayerIdentity(0, TablePainter3.SAME_ID, Tools.getCircularBitmap(bitmap), ru.telbemex.venturesomeclub.P.USERDATA.TITLE);
			String opponent = getResources().getString(R.string.opponent);
			for( int i=1; i<PLAYERSCOUNT; i++)
				painter.setPlayerIdentity(i, TablePainter3.SAME_ID, null, opponent + " " + i);
		}

	};


	TimerDialog.OnClickListener tdoclBurkozelInterrupt = new TimerDialog.OnClickListener() {
		public void OnClick(TimerDialog sender) { finish(); }
	};

	
	SurfaceHolder.Callback shcb = new SurfaceHolder.Callback() {
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Zeroing the size makes the paint loop skip drawing until the surface comes back.
			sh = null;
			width = 0;
			height = 0;
		}
		public void surfaceCreated(SurfaceHolder holder) {
			sh = holder;
		}
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			sh = holder;
			VSCTraining.this.width = width;
			VSCTraining.this.height = height;
		}
	};
	
	long lastCallTime = -1;
	private final Runnable mPaint = new Runnable() {
		@Override
		public void run() {
			processTouch = true;
			
			long curCallTime = System.currentTimeMillis();
			if( lastCallTime < 0 )
				lastCallTime = curCallTime;
			long delta = curCallTime - lastCallTime;

			lastCallTime = curCallTime;

			// The delta in milliseconds since the previous tick drives painter animation.
			int tpp = painter.process(delta);
			
			// While the painter reports pending work, touches are blocked and the judge is not
			// advanced; it acts only after leaving JS_CREATED.
			if( tpp > 0 )
				processTouch = false;
			else if( null != judge && judge.state != GameJudge.JS_CREATED ) {
				judge.turn();
				judge.processPlayers();
			}

			if( null != sh && width > 0 && height > 0 ) {
				Canvas c = null;
				// lockCanvas can return null; the finally block posts the canvas only when a lock
				// succeeded, even if paint throws.
				try {
					c = sh.lockCanvas();
					if( null != c )
						painter.paint(c);
    			} finally {
    				if( null != c ) 
    					sh.unlockCanvasAndPost(c);
    			}
			}

			// Removing before posting keeps exactly one tick pending.
			handler.removeCallbacks( mPaint );
			handler.postDelayed( mPaint, 10);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		// A touch is handled only between animations and while it is the human's move.
		if( processTouch && painter.playerMove ) {
			float x = event.getX(), y = event.getY();
			int btn = painter.getButtonTouched(x, y);
			if( btn == P.GFX.BUTTON_NONE )
				painter.markCard(x, y);
			else {
				// After any button, the move ends unless the button is cancel, which only clears
				// marks and keeps the move open.
				painter.toggleButton(-1, false);
				painter.sound(painter.SOUND_CLICK);
				if( btn != P.GFX.BUTTON_CANCEL )
					painter.playerMove = false;
				if( btn == P.GFX.BUTTON_BURA )
					judge.playerCombination(0, GameJudge.COMB_BURA);
				else if( btn == P.GFX.BUTTON_MOLODKA )
					judge.playerCombination(0, GameJudge.COMB_MOLODKA);
				else if( btn == P.GFX.BUTTON_MOSKVA )
					judge.playerCombination(0, GameJudge.COMB_MOSKVA);
				else if( btn == P.GFX.BUTTON_4KONCA )
					judge.playerCombination(0, GameJudge.COMB_4KONCA);
				else if( btn == P.GFX.BUTTON_CANCEL )
					painter.clearMarks();
				else if( btn == P.GFX.BUTTON_MOVE ) {
					// Only a non-null selection is sent to the judge as seat 0's turn.
					int[] cards = painter.finishPlayerMove();
					if( null != cards )
						judge.playerTurn(0, cards);
				}
			}
			// The event is consumed whenever a move was possible, even if nothing was hit.
			ret = true;
		}
		return ret;
	}
}
