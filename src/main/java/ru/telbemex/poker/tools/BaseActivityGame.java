/*
 * Hosts a poker table on a SurfaceView: a self-reposting runnable advances and draws a
 * TablePainter about every 10 ms, surfaceChanged builds the painter and starts graphics loading,
 * and onFinish hands the loaded Gfx to the painter. Taps on drawn buttons become engine Actions;
 * bet and raise first go through a sum-picking dialog, others go straight to
 * onUserActionPerformed. getCurrentPlayerCash, getPlayersCount and getInitialPlayersCash throw
 * here until a subclass overrides them.
 */
package ru.telbemex.poker.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.actions.Action;
import org.galronor.poker.engine.actions.BetAction;
import org.galronor.poker.engine.actions.RaiseAction;

import ru.telbemex.poker.ui.TablePainter;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.tools.LoadAnimator;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class BaseActivityGame extends WGSSecondaryActivity implements SurfaceHolder.Callback, GfxLoadingCallback, CardAnimationManager.AnimationEndEvent
	{
	/**
	 * Static, so shared by every instance; the painter takes whatever it holds when surfaceChanged
	 * creates it, so initTableData must run before then to reach the painter.
	 */
	public static TableData tableData = null;
	/**
	 * Recomputed each frame by rPaint: false while painter.process reports running animations,
	 * true otherwise.
	 */
	protected boolean processTouch;
	public TablePainter painter = null;
	/**
	 * Cleared in onDestroy; onProgress returns it so a running load stops, and surfaceChanged
	 * stops building painters.
	 */
	protected boolean doContinueLoad = true;
	protected Handler handler = new Handler();
	/**
	 * Set by onConfigurationChanged, cleared by the next surfaceChanged; lets needToCreatePainter
	 * keep the painter when a rotation only swaps width and height.
	 */
	private boolean configurationChanged = false;
	SurfaceView sv;
	SurfaceHolder sh;
	LoadAnimator loadAnimator = null;
	Gfx _gfx = null;
	/**
	 * -1 means no frame yet, so the first frame's delta is 0.
	 */
	long lastCallTime = -1;
	/**
	 * Delta is wall-clock time since the previous frame: frames at 1000 and 1016 ms give 16.
	 */
	Runnable rPaint = new Runnable()
		{
		@Override
		public void run()
			{
			processTouch = true;
			long curCallTime = System.currentTimeMillis();
			if(lastCallTime < 0)
				lastCallTime = curCallTime;
			long delta = curCallTime - lastCallTime;
			lastCallTime = curCallTime;
			int tpp = 0;
			if(painter != null)
				tpp = painter.process(delta);
			// onPaint runs only on frames where no animation is pending.
			if(tpp > 0)
				processTouch = false;
			else
				onPaint();
			if(sh != null)
				{
				Canvas c = null;
				try
					{
					c = sh.lockCanvas();
					if(c != null)
						{
						// Painting errors are swallowed so the canvas is still posted and the loop
						// keeps going.
						try
							{
							// While loading, the table is drawn under the loader once the painter
							// and table graphics exist, otherwise the screen is cleared to opaque
							// black.
							if(loadAnimator != null)
								{
								if(painter != null && _gfx != null && _gfx.table != null)
									painter.paintTable(_gfx, c);
								else
									c.drawColor(0xFF000000);
								loadAnimator.paint(c);
								}
							else
								{
								if(painter != null)
									painter.paint(c);
								}
							}
						catch(Exception ex)
							{
							}
						}
					}
				finally
					{
					if(c != null)
						sh.unlockCanvasAndPost(c);
					}
				}
			// Dropping a pending copy before reposting keeps a single frame callback queued.
			handler.removeCallbacks(this);
			handler.postDelayed(rPaint, 10);
			}
		};
	/**
	 * All-In is always offered at the current player's cash; a picked sum becomes a RaiseAction or
	 * BetAction passed to onUserActionPerformed.
	 */
	RaiseSumDialogHelper raiseUi = new RaiseSumDialogHelper(new RaiseSumDialogHelper.Handler()
	{
	@Override
	public Context getContext()
		{
		return BaseActivityGame.this;
		}
	@Override
	public List<BigDecimal> getPossibleStakes()
		{
		return getPossibleRaiseBetSum();
		}
	@Override
	public boolean isAllInAvailable()
		{
		return true;
		}
	@Override
	public BigDecimal getAllInValue()
		{
		return getCurrentPlayerCash();
		}
	@Override
	public void handleResult(final boolean isRaise, final BigDecimal value)
		{
		Action action;
		if(isRaise)
			{
			action = new RaiseAction(value);
			}
		else
			{
			action = new BetAction(value);
			}
		onUserActionPerformed(action);
		}
	});

	@Override
	public void onCreate(Bundle sis)
		{
		super.onCreate(sis);
		Tools.tuneWindow(this);
		sv = new SurfaceView(this);
		sv.getHolder().addCallback(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(sv);
		handler.postDelayed(rPaint, 10);
		lastCallTime = -1;
		}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
		{
		super.onConfigurationChanged(newConfig);
		configurationChanged = true;
		}

	protected void initTableData(final int playersCount, final int playerPlace)
		{
		tableData = new TableData(playersCount, playerPlace);
		}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		// Stops the frame loop, signals the loader through doContinueLoad and interrupt, then
		// releases the painter's graphics.
		handler.removeCallbacks(rPaint);
		doContinueLoad = false;
		if(_gfx != null)
			_gfx.interrupt();
		if(painter != null)
			painter.releaseGfx();
		Tools.unbindDrawables(BaseActivityGame.this);
		System.gc();
		}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
		{
		sh = holder;
		Log.d("app", "surfaceCreated");
		}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		sh = holder;
		Log.d("app", "surfaceChanged(format = " + format + ", width = " + width + ", height = " + height + ")");
		if(doContinueLoad)
			{
			// do not recreate painter if its size equal to recieved surface size
			if(needToCreatePainter(width, height))
				{
				// setup right sized containers
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				painter = new TablePainter(width, height, dm.densityDpi, this);
				painter.animations.setAnimationEndEvent(this);
				painter.setTableData(tableData);
				// An English or blank language becomes null for Gfx.loadGfx; others pass their
				// lowercase code.
				String locale_id = getResources().getConfiguration().locale.getLanguage().toLowerCase();
				if("en".equals(locale_id) || "".equals(locale_id))
					locale_id = null;
				// Player-card scale relative to the base card height; opponents use it times
				// painter.opposeScale.
				float playerScale = painter.playerCardH / (float) ru.telbemex.poker.ui.P.CARD_H;
				String LI_ITEMS[] = new String[]
					{
					"common_cards/suit0.png", "common_cards/suit2.png", "common_cards/suit1.png", "common_cards/suit3.png"
					};
				loadAnimator = new LoadAnimator(LI_ITEMS, this, P.SCREEN_WIDTH, P.SCREEN_HEIGHT, Gfx.ORIGINAL_SCREEN_W, new Matrix(), new Paint(Paint.ANTI_ALIAS_FLAG));
				_gfx = Gfx.loadGfx(getApplicationContext(), this, playerScale, locale_id, width, height, playerScale * painter.opposeScale, "dealer_button.png");
				}
			configurationChanged = false;
			}
		}

	/**
	 * With an 800x480 painter: 800x480 gives false; 480x800 after a configuration change gives
	 * false, without one true; 1024x600 gives true either way.
	 */
	private boolean needToCreatePainter(int width, int height)
		{
		// need to create painter when there is none or the surface size differs from the painter's,
		// except when a configuration change only swapped width and height
		return painter == null || ((!configurationChanged || (painter.width != width || painter.height != height) && (painter.width != height || painter.height != width))
										   && (painter.width != width || painter.height != height));
		}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
		{
		// Without a holder rPaint keeps advancing animations but draws nothing.
		sh = null;
		Log.d("app", "surfaceDestroyed");
		}

	public boolean onProgress(Gfx gfx, int cur, int all)
		{
		return doContinueLoad;
		}

	@Override
	public void onFinish(Gfx gfx)
		{
		Log.d("app", "onFinish(" + gfx + ")");
		// surfaceChanged creates the painter before starting the load. A null gfx still reaches
		// setGfx and stops the loader but skips onLoadFinish and calcPlayerCardsX.
		painter.setGfx(gfx);
		if(loadAnimator != null)
			loadAnimator.stop();
		loadAnimator = null;
		if(gfx != null)
			{
			onLoadFinish();
			painter.calcPlayerCardsX();
			}
		}
	public void onLoadFinish()
		{
		}
	public void onPaint()
		{
		}
	public void onAnimationEnd()
		{
		}
	protected void handleUserTouch(MotionEvent event)
		{
		final float touchX = event.getX();
		final float touchY = event.getY();
		int btn = Gfx.BUTTON_NONE;
		if(painter != null)
			btn = painter.getButtonTouched(touchX, touchY);
		// Taps outside any button give null and are ignored; an unknown button id throws.
		final Action action = buttonToAction(btn);
		if(action != null)
			handleUserAction(action);
		}
	protected Action buttonToAction(final int btnId)
		{
		Action action;
		if(btnId == Gfx.BUTTON_NONE)
			action = null;
		else if(btnId == Gfx.BUTTON_BET)
			action = Action.BET;
		else if(btnId == Gfx.BUTTON_CALL)
			action = Action.CALL;
		else if(btnId == Gfx.BUTTON_CHECK)
			action = Action.CHECK;
		else if(btnId == Gfx.BUTTON_FOLD)
			action = Action.FOLD;
		else if(btnId == Gfx.BUTTON_RAISE)
			action = Action.RAISE;
		else
			throw new RuntimeException("Unexpected user's action");
		return action;
		}
	protected void handleUserAction(final Action action)
		{
		// Bet and raise need an amount, so they report only after a sum is picked; cancelling
		// sends nothing.
		if(action == Action.BET || action == Action.RAISE)
			{
			showRaiseDialog(action == Action.RAISE);
			}
		else
			{
			onUserActionPerformed(action);
			}
		}
	protected void onUserActionPerformed(final Action action)
		{
		}
	/**
	 * No preset sums by default, leaving only All-In in the dialog.
	 */
	protected List<BigDecimal> getPossibleRaiseBetSum()
		{
		return new ArrayList<BigDecimal>(0);
		}
	protected BigDecimal getCurrentPlayerCash()
		{
		throw new RuntimeException("must be implemented in descendants");
		}
	protected final void showRaiseDialog(boolean isRaise)
		{
		raiseUi.showRaiseDialog(isRaise);
		}

	/**
	 * @param finalRankings list of lists of players of equal rankings ordered by best ranking to worst ranking.
	 */
	protected final void showGameEndDialog(final String caption, final String messageFormat, List<List<Player>> finalRankings, DialogInterface.OnClickListener callback)
		{
		// Players in one inner list share a rank, which grows once per list: [[A, B], [C]] gives
		// 1. A, 1. B, 2. C on separate lines. The winner is the first player of the first
		// non-empty list.
		final StringBuilder gameEndDetails = new StringBuilder();
		int rank = 1;
		Player winner = null;
		for(List<Player> rankedPlayers: finalRankings)
			{
			for(Player player: rankedPlayers)
				{
				if(winner == null)
					winner = player;
				gameEndDetails.append(String.format("%d. %s\n", rank, player.getName()));
				}
			++rank;
			}
		showGameEndDialog(caption, messageFormat, winner, getGamePrize(), gameEndDetails.toString(), callback);
		}
	protected BigDecimal getGamePrize()
		{
		// The whole starting money at the table: 1000 each with 4 players gives 4000.
		final BigDecimal initialCash = getInitialPlayersCash();
		return initialCash.multiply(new BigDecimal(getPlayersCount()));
		}
	protected int getPlayersCount()
		{
		throw new RuntimeException("must be implemented in descendants");
		}
	protected BigDecimal getInitialPlayersCash()
		{
		throw new RuntimeException("must be implemented in descendants");
		}

	private final DecimalFormat formatter = Tools.createDecimalFormatter();
	protected void showGameEndDialog(final String caption, final String messageFormat, final Player winner, final BigDecimal prize, final String rankings, DialogInterface.OnClickListener callback)
		{
		String fprize=formatter.format(prize);
		// messageFormat receives the winner's name, the formatted prize and the rankings text, in
		// that order.
		final String message = String.format(messageFormat, winner.getName(), fprize, rankings);
		ru.telbemex.poker.ui.P.TOOLS.messageBox(this, caption, message, callback);
		}
	}
