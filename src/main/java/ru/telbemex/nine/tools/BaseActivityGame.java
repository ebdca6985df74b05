/*
 * Activity base that hosts a full-screen SurfaceView game table. A Handler-driven loop runs about
 * every 10 ms: it measures elapsed time, calls the onPaint hook, advances the painter and draws
 * into the locked surface canvas. surfaceChanged builds a TablePainter sized to the
 * landscape-normalised screen and starts loading graphics through Gfx.loadGfx, while a
 * LoadAnimator covers the wait. onFinish takes the loaded graphics, hands them to the painter and
 * ends the loading screen. Subclasses hook in through onPaint, onLoadFinish and onAnimationEnd;
 * initTableData sets the static tableData that each new painter receives.
 */
package ru.telbemex.nine.tools;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;

import ru.telbemex.nine.TablePainter;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.tools.LoadAnimator;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class BaseActivityGame 
	extends WGSSecondaryActivity 
	implements SurfaceHolder.Callback, GfxLoadingCallback, CardAnimationManager.AnimationEndEvent {
	public TablePainter painter = null; 
	/**
	 * Static, so one table state is shared by every instance of the activity.
	 */
	public static TableData tableData = null;

	protected boolean doContinueLoad = true;
	protected Handler handler = new Handler();

	LoadAnimator loadAnimator = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.tuneWindow(this);

		sv = new SurfaceView(this);
		sv.getHolder().addCallback(this);
		sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setContentView(sv);
	
		// Starts the paint loop; resetting lastCallTime makes the first tick report a delta of 0.
		handler.postDelayed(rPaint, 10);
		
		lastCallTime = -1;
	}
	protected void initTableData(int playersCount, int playerPlace) {
		tableData = new TableData(playersCount, playerPlace);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(rPaint);
		// Stops any graphics load in progress: the flag is cleared and the loader thread is
		// interrupted.
		doContinueLoad = false;
		if (_gfx != null)
			_gfx.interrupt();
		if (painter != null) {
			painter.releaseGfx();
		}
		Tools.unbindDrawables(this);
		System.gc();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	SurfaceHolder sh;
	SurfaceView sv;
	public void surfaceCreated(SurfaceHolder holder) {
		sh = holder;
		Log.d("app", "surfaceCreated");
	}

	Gfx _gfx = null;
	long lastCallTime = -1;
	public void surfaceChanged(SurfaceHolder holder, int format, int _width, int _height) {
		sh = holder;
		Log.d("app", "surfaceChanged(format = " + format + ", width = " + _width + ", " +
				"height = " + _height + ")");
		Log.d("app", "painter = " + painter);
		if (painter != null) {
			Log.d("app", "painter.screenWidth = " + painter.screenWidth + ", " +
					"painter.screenHeight = " + painter.screenHeight);
		}
		// scw is always the longer side and sch the shorter one, so 720x1280 and 1280x720 both
		// give 1280x720 and a rotation does not rebuild the painter.
		int scw = _width > _height ? _width : _height;
		int sch = _width > _height ? _height : _width;

		if (painter == null || 
			painter.screenWidth != scw ||
			painter.screenHeight != sch) {
			DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);			
			painter = new TablePainter(scw, sch, dm.densityDpi);
			painter.animations.setAnimationEndEvent(this);
			painter.setTableData(this, tableData);
			
			String locale_id = getResources().getConfiguration().locale.getLanguage().toLowerCase();
			// English or an empty language code is passed to the loader as a null locale.
			if ("en".equals(locale_id) || "".equals(locale_id))
				locale_id = null;

			// Example: a playerCardH of 118 gives playerScale 0.5.
			float playerScale = painter.playerCardH / 236f; 
	        final String LI_ITEMS[] = {
	        	"common_cards/suit0.png",
	        	"common_cards/suit2.png",
	        	"common_cards/suit1.png",
	        	"common_cards/suit3.png"
	        };
	        loadAnimator = new LoadAnimator(LI_ITEMS, this, P.SCREEN_WIDTH, P.SCREEN_HEIGHT, Gfx.ORIGINAL_SCREEN_W, new Matrix(), new Paint(Paint.ANTI_ALIAS_FLAG));
			_gfx = Gfx.loadGfx(this, this, playerScale, locale_id, scw, sch, 1);
		}

	}


	public void surfaceDestroyed(SurfaceHolder holder) {
		sh = null;
		Log.d("app", "surfaceDestroyed");
	}
	Runnable rPaint = new Runnable() {
		@Override
		public void run() {
			long curCallTime = System.currentTimeMillis();
			// On the first run delta is 0 instead of the whole time since epoch.
			if (lastCallTime < 0)
				lastCallTime = curCallTime;
			long delta = curCallTime - lastCallTime;
			lastCallTime = curCallTime;

			onPaint();
			
			if (painter != null)
				painter.process(delta);

			if (sh != null) {
				Canvas c = null;
				try {
					c = sh.lockCanvas();
					if (c != null) {
						try { 
							// A non-null loadAnimator means loading is still running: the table is
							// drawn once the loader has it, otherwise the screen is black, and the
							// animator is drawn on top.
							if (loadAnimator != null) {
								if (painter != null && 
									_gfx != null &&
									_gfx.table != null) {
									painter.paintTable(_gfx, c);
								} else {
									c.drawColor(Color.BLACK);
								}
								loadAnimator.paint(c);
							} else if (painter != null) {
								painter.paint(c);
							}
						} catch (Exception e) {}
					}
				} finally {
					// The finally block always posts a locked canvas back, even after a drawing
					// exception, so the surface is not left locked.
					if (c != null)
						sh.unlockCanvasAndPost(c);
				}
			}
			// Removing before posting keeps at most one pending copy of this runnable in the
			// queue.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 10);
		}
	};
	public void onPaint() {
	}
	/**
	 * Called when loading ends; the painter receives the result even when it is null, but
	 * onLoadFinish and the touch calculation run only on success. Clearing loadAnimator switches
	 * the loop to painter.paint.
	 */
	public void onFinish(Gfx gfx) {
		Log.d("app", "onFinish(" + gfx + ")");
		painter.setGfx(gfx);
		if (loadAnimator != null)
			loadAnimator.stop();
		loadAnimator = null;
		if (gfx != null) {
			onLoadFinish();
			painter.calcPlayerCardsTouch(0, 0);
		}
		_gfx = null;
	}
	public void onLoadFinish() {
	}
	
	@Override
	public void onAnimationEnd() {
		
	}
}
