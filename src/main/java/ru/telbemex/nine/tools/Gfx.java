/*
 * Loads and scales the card-table bitmaps and sounds on a background thread, then draws cards,
 * highlights and a timeout bar, and hit-tests touches against cards. loadGfx returns an empty
 * instance at once while _loadGfx fills its fields, checking the volatile interrupt flag between
 * steps, so drawing should wait for onFinish. Sizes are mapped from a 1920x1080 design layout
 * through hpos and vpos. paintCard, getPixelSize and isCardTouched share the corner arrays and the
 * xy2 buffer to project a card turned about its vertical axis, so they belong on one thread. The
 * MediaPlayer array is static.
 */
package ru.telbemex.nine.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.InputStream;

import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.tools.TableSettings;

public class Gfx
{
	public static final int ORIGINAL_SCREEN_W = 1920;
	public static final int ORIGINAL_SCREEN_H = 1080;
	public static final int SOUND_CLICK = 0;
	public static final int SOUND_DEAL = 1;
	public static final int SOUND_LOOSER = 2;
	public static final int SOUND_WINNER = 3;
	public static final int SOUND_YOURTURN = 4;
	
	/**
	 * Perspective depth: a corner at depth z is divided by 2 - z/VIEWPORT_SIDE, so corners turned
	 * toward the viewer grow and those turned away shrink.
	 */
	static int VIEWPORT_SIDE = 400;

	public Bitmap[] suits = new Bitmap[4];
	public int suitW2, suitH2;
	
	public float cardW, cardW2, cardH, cardH2;
	public float selectedW2, selectedH2;
	
	private Bitmap[] cards = null;
	private Bitmap cover = null;
	private Bitmap selected = null;
	private Bitmap black = null;
	public  Bitmap table = null;
	public Bitmap[] timeoutProgressBar;
	public Bitmap[] timeoutProgressBack;
	public int[] timeoutProgressW;
	public int[] timeoutProgressH;
	public Bitmap winnerSign;
	public Bitmap bChatDefBtn;
	public float bChatDefBtnX;
	public float bChatDefBtnY;
	public float bChatDefBtnW, bChatDefBtnH;
	public NinePatchDrawable npdSiteback;
	
	public final Matrix mat = new Matrix();
	public final Paint pnt = new Paint();
	
	/**
	 * Angles strictly between these, after yrot is reduced modulo 2π, show the card back instead
	 * of its face.
	 */
	float minCoverAngle = (float) (Math.PI / 2.0);
	float maxCoverAngle = (float) (3.0 * Math.PI / 2.0);
	
	int screenWidth;
	int screenHeight;

	/**
	 * These initializers run while cardW2 and cardH2 are still 0, so all corners start at the
	 * origin and are rewritten in _loadGfx once card sizes are known. The order is top-left,
	 * top-right, bottom-left, bottom-right, which is the vertex order of a 1x1 bitmap mesh.
	 */
	float[] x3 = { -cardW2, cardW2, -cardW2, cardW2 };
	float[] y3 = { -cardH2, -cardH2, cardH2, cardH2 };
	float[] z3 = { 0, 0, 0, 0 };
	/**
	 * Scratch buffer of four projected x,y pairs shared by paintCard, getPixelSize and
	 * isCardTouched, so each call overwrites the previous one's result.
	 */
	float[] xy2 = { 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/**
	 * Ratio of the projected card height at scale 1 to the cover height, applied in the flat
	 * drawing paths.
	 */
	float realScale;
	/**
	 * Static: loaded once and reused by later instances until releaseResoures clears it; indexed
	 * by the SOUND_* constants, which follow SOUND_NAMES.
	 */
	static MediaPlayer[] sound = null;
	AudioManager audioManager;
	final int SOUND_COUNT = 5;
	final String[] SOUND_NAMES = new String[] { "click", "deal", "looser", "winner", "yourturn" };

	public boolean useBacking = false;

	/**
	 * Volatile because interrupt runs on a different thread from the loader, which polls this flag
	 * between loading steps.
	 */
	private volatile boolean _interrupted = false;
	
	public void interrupt() {
		_interrupted = true;
	}; 

	final Rect timeoutSrcRect = new Rect();
	final Rect timeoutDstRect = new Rect();

	/**
	 * Returns immediately with an unloaded instance. Its fields are filled on a new thread, and
	 * lcb.onFinish runs on that thread, not the caller's, once loading completes.
	 */
	public static final Gfx loadGfx(final Activity activity, final GfxLoadingCallback lcb, final float scaleFactor, final String locale, final int screenWidth, final int screenHeight, final float opposeScaleFactor)
	{
		final Gfx ret = new Gfx();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ret._loadGfx(activity, lcb, scaleFactor, locale, screenWidth, screenHeight, opposeScaleFactor);
			}
		}).start();

		return ret;
	}

	private final void _loadGfx(Activity activity, GfxLoadingCallback lcb, float scaleFactor, String locale, int screenWidth, int screenHeight, float opposeScaleFactor)
	{
		// Must come first: hpos and vpos read these fields, and every scale below depends on them.
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		TableSettings tase = new TableSettings();

		final String cfgCardBack = "common/backs/" + tase.getCardback();
		final String cfgDeck = "common/decks/" + tase.getDeck();
		final String cfgTable = "common/tables/" + tase.getTable();
		final String cfgTableCache = tase.getTable();
		this.useBacking = tase.useBacking();

		final String cc = "common_cards/";
		int i;

		timeoutProgressBar = new Bitmap[2];
		timeoutProgressBack = new Bitmap[2];
		timeoutProgressW = new int[2];
		timeoutProgressH = new int[2];

		// Example: on a 1280-wide screen hpos(325) = 1280*325/1920 = 216, giving tpbScale ≈ 0.665;
		// slot 1 is the same bar at 80% of that.
		float tpbScale = hpos(325) / 325.0f;

		timeoutProgressBar[0] = Tools.assetsLoadScaledBitmapCache(activity, "common/timeout_ipb_fore.png",	1.0f * tpbScale, false);
		timeoutProgressBack[0] = Tools.assetsLoadScaledBitmapCache(activity,"common/timeout_ipb_back.png",	1.0f * tpbScale, false);

		timeoutProgressBar[1] = Tools.assetsLoadScaledBitmapCache(activity,	"common/timeout_ipb_fore.png",	0.8f * tpbScale, false);
		timeoutProgressBack[1] = Tools.assetsLoadScaledBitmapCache(activity,"common/timeout_ipb_back.png",	0.8f * tpbScale, false);

		for (i = 0; i < 2; i++) {
			timeoutProgressW[i] = timeoutProgressBar[i].getWidth();
			timeoutProgressH[i] = timeoutProgressBar[i].getHeight();
		}

		if (_interrupted) return;

		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes only the image bounds, which gives the table's pixel size without allocating
			// its bitmap.
			options.inJustDecodeBounds = true;

			InputStream is = activity.getAssets().open(cfgTable);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			
			float scaleW = (float) screenWidth / options.outWidth;
			float scaleH = (float) screenHeight / options.outHeight;

			// The larger ratio makes the table cover the whole screen and crops the other axis. A
			// 1920x1080 image on 1280x800 gives 0.667 and 0.741, so 0.741 is used.
			table = Tools.assetsLoadScaledBitmapCache(activity, cfgTable, cfgTableCache, scaleW > scaleH ? scaleW : scaleH, false);			
		}
		catch (Exception ex)
		{
			android.util.Log.d("app", "Table load exception:");
			android.util.Log.d("app", Log.getStackTraceString(ex));
		}

		float cardsScaleFactor = hpos(210) / 315.0f;

		if (_interrupted) return;

		float suitScale = hpos(53) / 139.0f;

		for (i = 0; i < 4; i++)
			suits[i] = Tools.assetsLoadScaledBitmapCache(activity, cc + "suit"	+ i + ".png", suitScale, false);

		// Half sizes via shift, rounded down.
		suitW2 = suits[0].getWidth() >> 1;
		suitH2 = suits[0].getHeight() >> 1;

		cards = new Bitmap[TableData.CARDS_COUNT];
		int curcard = 0;

		// Fills 36 slots suit-major with values 4 to 12, matching getCard's index suit*9 + value -
		// 4; for example suit 2, value 7 lands in slot 21.
		for (int sv = 0; sv < 4; sv++)
			for (int vv = 4; vv < 13; vv++)
			{
				if (_interrupted) return;

				cards[curcard] = null;

				// A locale-specific face is tried first, and a null result falls back to the plain
				// file.
				if (locale != null)
					cards[curcard] = Tools.assetsLoadScaledBitmapCache(activity, cfgDeck+ "/" + sv + "_" + vv + "_" + locale + ".png", cardsScaleFactor, false);

				if (cards[curcard] == null)
					cards[curcard] = Tools.assetsLoadScaledBitmapCache(activity, cfgDeck + "/" + sv + "_" + vv + ".png", cardsScaleFactor, false);
				curcard++;
				System.gc();
			}

		if (_interrupted) return;

		cover = Tools.assetsLoadScaledBitmapCache(activity, cfgCardBack, cardsScaleFactor, false);
		selected = Tools.assetsLoadScaledBitmapCache(activity, cc+ "card_selected.png", cardsScaleFactor, false);
		black = Tools.assetsLoadScaledBitmapCache(activity, cc + "card_black.png", cardsScaleFactor, false);
		if (_interrupted) return;

		// Any exception here, such as from a null card or cover bitmap, is swallowed, and the
		// fields after the failing step keep their previous values.
		try
		{
			cardW = cards[0].getWidth();
			cardW2 = cardW / 2.f;
			cardH = cards[0].getHeight();
			cardH2 = cardH / 2.f;

			selectedW2 = selected.getWidth() / 2;
			selectedH2 = selected.getHeight() / 2;

			x3[0] = -cardW2;
			x3[1] = cardW2;
			x3[2] = -cardW2;
			x3[3] = cardW2;
			y3[0] = -cardH2;
			y3[1] = -cardH2;
			y3[2] = cardH2;
			y3[3] = cardH2;

			// With zero depth getPixelSize halves each corner and then doubles the span, so the
			// height equals cardH: cardH2 = 50 projects to ±25, a span of 50, doubled to 100.
			// realScale is therefore cardH divided by the cover height.
			realScale = getPixelSize(1)[1] / cover.getHeight();
		}
		catch (Exception ex)
		{
		}

		if (_interrupted) return;

		AssetManager am = activity.getAssets();

		float chatBtnScale = hpos(115) / 115.0f;
		bChatDefBtn = Tools.assetsLoadScaledBitmapCache(activity,	"common/chat_btn.png", chatBtnScale, false);
		bChatDefBtnW = bChatDefBtn.getWidth();
		bChatDefBtnH = bChatDefBtn.getHeight();
		bChatDefBtnX = hpos(33);
		bChatDefBtnY = vpos(912);
		
		if (_interrupted) return;

		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		// Sounds load only when no earlier instance left them loaded.
		if (sound == null)
		{
			sound = new MediaPlayer[SOUND_COUNT];
			for (i = 0; i < SOUND_COUNT; i++)
			{
				// On interrupt the partly filled array is dropped, so the next load starts over
				// instead of keeping empty slots.
				if (_interrupted)
				{
					sound = null;
					return;
				}
				// A sound that fails to load leaves a null slot; sound() catches the exception
				// raised when that slot is played.
				try
				{
					AssetFileDescriptor afd = am.openFd(cc+ "snd_" + SOUND_NAMES[i] + ".ogg");
					sound[i] = new MediaPlayer();
					sound[i].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					sound[i].prepare();
					sound[i].setVolume(0.99f, 0.99f);
					sound[i].setLooping(false);
					System.gc();
				}
				catch (Exception ex)
				{
				}
			}
		}

		if (_interrupted) return;

		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.siteback);
		// The nine-patch chunk supplies both the stretch data and the padding rectangle for the
		// drawable.
		byte[] chunk = bitmap.getNinePatchChunk();
		Rect rSiteback = Tools.getNinePatchPadding(chunk);
		npdSiteback = new NinePatchDrawable(activity.getResources(), bitmap, chunk, rSiteback, null);

		float wsScale = hpos(190) / 190.0f;
		winnerSign = Tools.assetsLoadScaledBitmapCache(activity, cc+ "winner_sign.png",  wsScale, false);
		
		System.gc();

		// Reached only when no interrupt check returned early; an exception thrown by the callback
		// is ignored.
		try {
			lcb.onFinish(this);
		} catch (Exception exx) {			
		}

	}

	/**
	 * Maps an x or a width from the 1920-wide design to the screen with truncating integer math:
	 * 1280*33/1920 = 22.
	 */
	public int hpos(int srcw)
	{
		return screenWidth * srcw / ORIGINAL_SCREEN_W;
	}

	/**
	 * Same mapping for y against 1080 rows: on 800 rows, vpos(912) = 800*912/1080 = 675.
	 */
	public int vpos(int srch)
	{
		return screenHeight * srch / ORIGINAL_SCREEN_H;
	}

	/**
	 * Plays only in normal ringer mode, and seekTo(0) restarts a clip that has already played.
	 * Before loading finishes, or for a sound that failed to load, the exception is swallowed.
	 */
	public final void sound(int id)
	{
		try
		{
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				sound[id].seekTo(0);
				sound[id].start();
			}
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Place 0 uses the full-size bar and any other place uses the 80% one; both are centred on
	 * (centerX, centerY).
	 */
	public void paintProgressBar(long cur, long all, int place, int centerX,	int centerY, Canvas c)
	{
		final long remains = all - cur;
		
		if (remains <= 0)
			return;
		
		try
		{
			if (timeoutProgressBar != null)
			{
				int i = (place == 0) ? 0 : 1;
				final int tpw = timeoutProgressW[i];
				final int tph = timeoutProgressH[i]; 
				c.drawBitmap(timeoutProgressBack[i], centerX - tpw / 2,	centerY - tph / 2, pnt);

				// The foreground width shrinks with the time left: all = 10000, cur = 2500 and tpw
				// = 200 give 7500*200/10000 = 150 pixels, drawn from the left edge.
				int actW = (int) remains * tpw / (int) all;
				
				// Skips the foreground when nothing is left to show, or when remains exceeds all,
				// which would make it wider than the back.
				if ((actW > 0) && (actW <= tpw))
				{
					timeoutSrcRect.left = 0;
					timeoutSrcRect.top = 0;
					timeoutSrcRect.right = actW - 1;
					timeoutSrcRect.bottom = timeoutProgressH[i] - 1;
	
					timeoutDstRect.left = centerX - tpw / 2;
					timeoutDstRect.top = centerY - tph / 2;
					timeoutDstRect.right = timeoutDstRect.left + timeoutSrcRect.right;
					timeoutDstRect.bottom = timeoutDstRect.top + timeoutSrcRect.bottom;
	
					pnt.setAlpha(0xff);
					c.drawBitmap(timeoutProgressBar[i], timeoutSrcRect, timeoutDstRect, pnt);
				}
			}
		} catch (Exception ex)
		{
			Log.d("app", Log.getStackTraceString(ex));
		}
	}

	public Bitmap getCard(int card)
	{
		Bitmap bitmap = null;
		try {
			// Index follows the load order, suit*9 + value - 4. An out-of-range card returns null,
			// which paintCard draws as the cover.
			bitmap = cards[Tools.cardSuit(card) * 9	+ Tools.cardValue(card) - 4];
		} catch (Exception ex) {
		}

		return bitmap;
	}

	public void paintCard(Bitmap card, Canvas c, float x, float y, float zrot, float yrot, float scale, int alpha)
	{
		paintCard(card, c, x, y, zrot, yrot, scale, alpha, true);
	}

	public void paintCard(Bitmap card, Canvas c, float x, float y, float zrot, float yrot, float scale, int alpha, boolean drawBlack)
	{
		float f;
		int i;

		// Java's % keeps the sign, so negative angles stay negative here.
		f = yrot % (float) (2.0 * Math.PI);

		try
		{
			Bitmap bpnt;

			bpnt = card;
			// Back-facing angles and a null face both draw the cover.
			if ((bpnt == null) || ((f > minCoverAngle) && (f < maxCoverAngle)))
				bpnt = cover;

			float newz, newx, newx2, newy;

			// Only the exact angles 0 and π use the flat matrix path; every other angle goes
			// through the projected mesh.
			if ((f == 0) || (f == (float) Math.PI))
			{ // Paint without mesh

				float sc2 = scale * realScale;

				// Rotates about the bitmap centre, scales about it, then moves the centre to (x,
				// y). Each post step applies after the one before it, so the order matters.
				mat.reset();
				mat.postRotate(zrot * 180.0f / (float) Math.PI,
							cardW2, cardH2);
				mat.postScale(sc2, sc2, cardW2, cardH2);
				mat.postTranslate(x - cardW2, y - cardH2);

				// An opaque black card is drawn under a translucent one, so whatever is underneath
				// does not show through the faded card.
				if (drawBlack && (alpha < 255))
				{
					pnt.setAlpha(255);
					c.drawBitmap(this.black, mat, pnt);
				}

				pnt.setAlpha(alpha);
				c.drawBitmap(bpnt, mat, pnt);

			} else
			{

				pnt.setAlpha(alpha);

				// Each corner is rotated by f about the vertical axis, then by zrot in the screen
				// plane, then divided for perspective. At f = 0 the divisor is 2 and the factor
				// 2*scale cancels it, so the card is drawn at scale times its bitmap size.
				for (i = 0; i < 4; i++)
				{
					newx = (float) (Math.sin(f) * z3[i] + Math.cos(f) * x3[i]);
					newz = (float) (Math.cos(f) * z3[i] - Math.sin(f) * x3[i]);

					newx2 = (float) (Math.cos(zrot) * newx - Math.sin(zrot)	* y3[i]);
					newy = (float) (Math.sin(zrot) * newx + Math.cos(zrot) * y3[i]);

					xy2[i * 2] = scale * 2 * (newx2 / (2 - newz / VIEWPORT_SIDE)) + x;
					xy2[i * 2 + 1] = scale * 2 * (newy	/ (2 - newz / VIEWPORT_SIDE)) + y;
				}

				// A 1x1 mesh stretches the bitmap over the four projected corners in xy2 order.
				c.drawBitmapMesh(bpnt, 1, 1, xy2, 0, null, 0, pnt);

			}
		} catch (Exception ex)
		{
		}
	}

	public void paintSelected(Canvas c, float x, float y, float zrot, float scale, int alpha)
	{
		float sc2 = scale * realScale;

		pnt.setAlpha(alpha);

		mat.reset();
		mat.postRotate(zrot * 180.0f / (float) Math.PI,	selectedW2, selectedH2);
		mat.postScale(sc2, sc2, selectedW2, selectedH2);
		mat.postTranslate(x - selectedW2, y - selectedH2);

		c.drawBitmap(this.selected, mat, pnt);
	}

	public void paintBlack(Canvas c, float x, float y, float scale)
	{
		float sc2 = scale * realScale;

		mat.reset();
		mat.postScale(sc2, sc2, cardW2, cardH2);
		mat.postTranslate(x - cardW2, y - cardH2);

		pnt.setAlpha(128);
		c.drawBitmap(this.black, mat, pnt);
	}

	/**
	 * Projects the unrotated card at the origin and returns twice the projected width and height.
	 * With zero depth this equals the card size times scale.
	 */
	public float[] getPixelSize(float scale)
	{
		float f;
		float newz, newx, newx2, newy;
		int i;

		f = (float)0.0;
		
		float zrot;
		zrot = (float)Math.PI;

		for (i = 0; i < 4; i++)
		{
			newx = (float) (Math.sin(f) * z3[i] + Math.cos(f) * x3[i]);
			newz = (float) (Math.cos(f) * z3[i] - Math.sin(f) * x3[i]);

			newx2 = (float) (Math.cos(zrot) * newx - Math.sin(zrot) * y3[i]);
			newy = (float) (Math.sin(zrot) * newx + Math.cos(zrot) * y3[i]);

			xy2[i * 2] = newx2 / (2.0f - newz / VIEWPORT_SIDE) * scale;
			xy2[i * 2 + 1] = newy	/ (2.0f - newz / VIEWPORT_SIDE) * scale;
		}

		float w, h;

		w = (float) (2.0 * Math.abs(xy2[2] - xy2[0]));
		h = (float) (2.0 * Math.abs(xy2[7] - xy2[3]));
		
		return new float[] {w, h};
	}

	/**
	 * Projects the corners as paintCard does, then tests the touch against the two triangles
	 * (corners 0,1,2 and 3,1,2) that make up the quad.
	 */
	public boolean isCardTouched(float touchX, float touchY, float x, float y, float zrot, float yrot, float scale)
	{
		float f;
		float newz, newx, newx2, newy;
		int i;

		f = yrot % (float) (2.0 * Math.PI);

		try
		{
			for (i = 0; i < 4; i++)
			{
				newx = (float) (Math.sin(f) * z3[i] + Math.cos(f) * x3[i]);
				newz = (float) (Math.cos(f) * z3[i] - Math.sin(f) * x3[i]);

				newx2 = (float) (Math.cos(zrot) * newx - Math.sin(zrot)	* y3[i]);
				newy = (float) (Math.sin(zrot) * newx + Math.cos(zrot) * y3[i]);

				xy2[i * 2] = scale * 2 * (newx2 / (2 - newz / VIEWPORT_SIDE)) + x;
				xy2[i * 2 + 1] = scale * 2 * (newy	/ (2 - newz / VIEWPORT_SIDE)) + y;
			}
			
			int s,s1;
			
			// A point lies inside a triangle exactly when the three sub-triangles it forms add up
			// to the triangle's area. For (0,0),(10,0),(0,10), with doubled area 100, touch (2,2)
			// gives 60 + 20 + 20 = 100, a hit. Points on an edge also count, and all coordinates
			// are truncated to int first.
			s =	trsq((int)touchX, (int)touchY, (int)xy2[2], (int)xy2[3], (int)xy2[4], (int)xy2[5]) +
		    	trsq((int)xy2[0], (int)xy2[1], (int)touchX, (int)touchY, (int)xy2[4], (int)xy2[5]) +
		    	trsq((int)xy2[0], (int)xy2[1], (int)xy2[2], (int)xy2[3], (int)touchX, (int)touchY);
			
		    if ( s == trsq((int)xy2[0], (int)xy2[1], (int)xy2[2], (int)xy2[3], (int)xy2[4], (int)xy2[5]))
		    	return true;

		    s1 = trsq((int)touchX, (int)touchY, (int)xy2[2], (int)xy2[3], (int)xy2[4], (int)xy2[5]) +
			     trsq((int)xy2[6], (int)xy2[7], (int)touchX, (int)touchY, (int)xy2[4], (int)xy2[5]) +
			     trsq((int)xy2[6], (int)xy2[7], (int)xy2[2], (int)xy2[3], (int)touchX, (int)touchY);
		    
		    if (s1 == trsq((int)xy2[6], (int)xy2[7], (int)xy2[2], (int)xy2[3], (int)xy2[4], (int)xy2[5]))
		    	return true;
			
		} catch (Exception ex)
		{
		}

		return false;
	}

	// Twice the area of the triangle (x1,y1)-(x2,y2)-(x3,y3)
	public int trsq(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// Dropping the sign makes the result independent of vertex order.
		return Math.abs(x2 * y3 - x3 * y2 - x1 * y3 + x3 * y1 + x1 * y2 - x2 * y1);
	}

	/**
	 * Frees every loaded bitmap and the static players, and nulls their fields. Because sound is
	 * static, other instances lose their sounds too, and a later loadGfx reloads them.
	 */
	public void  releaseResoures()
	{
		Tools.releaseBitmaps(cover, selected, black, table, winnerSign, bChatDefBtn);
		
		cover = null;
		selected = null;
		black = null;
		table = null;
		winnerSign = null;
		bChatDefBtn = null;
	
		Tools.releaseBitmaps(suits);
		suits = null;
		
		Tools.releaseBitmaps(cards);
		cards = null;

		Tools.releaseBitmaps(timeoutProgressBar);
		timeoutProgressBar = null;
		
		Tools.releaseBitmaps(timeoutProgressBack);
		timeoutProgressBack = null;
		
		// The outer catch covers sound being null when nothing was loaded, and the inner one skips
		// null slots.
		try
		{
			for (int i=0; i < sound.length; i++) {				
				try { sound[i].release(); sound[i] = null; } catch (Exception exx) { }
			}
		} catch (Exception ex2) {
		}
		sound = null;
		
		npdSiteback = null;
		
		System.gc();
	}

}
