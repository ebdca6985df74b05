package ru.telbemex.cardgames.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Abstract class for work with cards bitmaps
 *
 */
public abstract class Pack {

	protected Bitmap[] cards = null;
	protected Bitmap cover = null;
	protected Bitmap selected = null;
	protected Bitmap black = null;
	public float cardW2, cardH2;
	public float cardW, cardH;
	public float selectedW2, selectedH2;
	float realScale;

	final Matrix mat = new Matrix();
	final Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * cardW2 and cardH2 are still 0 when these initializers run, so every corner stays at 0 until
	 * loadRes2 fills in the real half sizes.
	 */
	float x3[] = { -cardW2, cardW2, -cardW2, cardW2 };
	float y3[] = { -cardH2, -cardH2, cardH2, cardH2 };
	float z3[] = { 0, 0, 0, 0 };

	float xy2[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

	// default cover angles
	float minCoverAngle = (float) (Math.PI * 1 / 2);
	float maxCoverAngle = (float) (Math.PI * 3 / 2);

	public Pack() {
		pnt.setAlpha(255);
		pnt.setAntiAlias(true);
		pnt.setFilterBitmap(true);
		pnt.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	public byte[] getValuesList() {
		return null;
	}

	public byte[] getSuitList() {
		return null;
	}

	public int getCardCount() {
		return 0;
	}

	// Callback for load progress
	public interface Callback {
		boolean onLoad(int max, int value);
	}

	/**
	 * 
	 * @param dir
	 *            asset directory with cards bitmaps
	 * @param coverBitmap
	 *            cover bitmap
	 * @param selectedBitmap
	 *            bitmap for selected cards
	 * @param scaleFactor
	 *            scale factor for cards
	 * @param locale
	 *            locale name for cards naming: [dir][sVal]_[vVal]_[locale].png
	 * @param callback
	 *            callback for load progress or <b>null</b>
	 */
	public void loadRes2(Context ctx, String dir,
						 String coverBitmap, String selectedBitmap,
						 String blackBitmap, float scaleFactor,
						 String locale, Callback callback) {
		cards = null;
		System.gc();

		try {
			int cardCount = this.getCardCount();
			byte[] sList = this.getSuitList();
			byte[] vList = this.getValuesList();

			cards = new Bitmap[cardCount];
			// Cards are stored suit by suit, so the index is s * vList.length + v;
			// getCardBySuitValue uses the same formula. cardCount must be at least sList.length *
			// vList.length, or the store throws and the catch below ends loading.
			for (int i = 0, s = 0; s < sList.length; s++) {
				int sVal = sList[s];
				for (int v = 0; v < vList.length; v++, i++) {
					int vVal = vList[v];

					// call callback
					if (callback != null)
						try {
							// Returning false stops loading at once, leaving later slots null and
							// the sizes, corners and realScale unchanged. Exceptions thrown by the
							// callback are ignored.
							if (callback.onLoad(cardCount, i) == false)
								return; // Break loading
						} catch (Exception e) {
						}

					cards[i] = null;
					// The localized file is tried first, then the plain one. For example, dir
					// "cards/", suit 2, value 11 and locale "ru" give "cards/2_11_ru.png", then
					// "cards/2_11.png".
					if (locale != null) {
						cards[i] = loadScaledBitmapCache(ctx, dir +
								sVal + '_' + vVal + '_' + locale + ".png", scaleFactor);
					}
					if (cards[i] == null) {
						cards[i] = loadScaledBitmapCache(ctx, dir +
								sVal + '_' + vVal + ".png", scaleFactor);
					}

					System.gc();
				}
			}
			cover = loadScaledBitmapCache(ctx, coverBitmap, scaleFactor);
			selected = loadScaledBitmapCache(ctx, selectedBitmap, scaleFactor);
			black = loadScaledBitmapCache(ctx, blackBitmap, scaleFactor);

			// Card sizes come from the first card only, so all cards are expected to be the same
			// size.
			cardW = cards[0].getWidth();
			cardW2 = cardW / 2.0f;
			cardH = cards[0].getHeight();
			cardH2 = cardH / 2.0f;

			// This division is done on ints before the float conversion, so a width of 101 gives
			// 50.
			selectedW2 = selected.getWidth() / 2;
			selectedH2 = selected.getHeight() / 2;

			// The corners must be set before getPixelSize runs below, because it reads them.
			x3[0] = -cardW2; x3[1] = cardW2; x3[2] = -cardW2; x3[3] = cardW2;
			y3[0] = -cardH2; y3[1] = -cardH2; y3[2] = cardH2; y3[3] = cardH2;

			// getPixelSize(1) yields the card height, so realScale is card height over cover
			// height. For example, 120 over 120 gives 1.
			realScale = getPixelSize(1.0f)[1] / (float)cover.getHeight();
		} catch (Exception ex) {
			// Any failure, such as a missing asset or a null list, is only logged. Fields keep
			// whatever was assigned before it.
			Log.d("app", "loadRes2(dir: " + dir +
					", coverFile: " + coverBitmap + ", selectedFile: " + selectedBitmap +
					", blackFile: " + blackBitmap +
					", scaleFactor: " + scaleFactor + ", locale: " + locale + ")");
			Log.d("app", ex.toString());
		}
	}

	// loads scaled asset bitmap, using a PNG copy in the external cache dir when present
	Bitmap loadScaledBitmapCache(Context ctx, String bitmapFn, float bitmapScale) {
		Bitmap ret = null;
		// The scale is part of the cache name, so the same asset at two scales is cached as two
		// files.
		String cacheFn = ru.telbemex.venturesomeclub.Tools.md5(bitmapFn) + Float.toHexString(bitmapScale);
		AssetManager am = ctx.getAssets();
		File fCache = new File(ctx.getExternalCacheDir(), cacheFn);
		if (fCache.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fCache);
				ret = BitmapFactory.decodeStream(fis);
			} catch(Exception ee) { ret = null; }
			try { fis.close(); } catch(Exception e) { }
		}
		if (ret == null) try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BufferedInputStream in = new BufferedInputStream(am.open(bitmapFn));
			BitmapFactory.decodeStream(in, null, options);
            in.close();
			// inSampleSize makes the decoder load a smaller bitmap first, and createScaledBitmap
			// then sets the exact size. For example, width 400 at scale 0.5 gives 200, a ratio of
			// 2, and a decode at half size. At scales above 1 the ratio is 1 or 0, and both decode
			// at full size.
			int destWidth = Math.round((float) options.outWidth * bitmapScale);
            int destHeight = Math.round((float) options.outHeight * bitmapScale);
            int wr = Math.round((float)options.outWidth / (float)destWidth);
            int hr = Math.round((float)options.outHeight / (float)destHeight);
            options.inSampleSize = Math.min(wr, hr);
            options.inJustDecodeBounds = false;
            in =new BufferedInputStream(am.open(bitmapFn));
            Bitmap b = BitmapFactory.decodeStream(in, null, options);
            ret = Bitmap.createScaledBitmap(b, destWidth, destHeight, true);
            in.close();
			// write to cache
			FileOutputStream fos = new FileOutputStream(fCache);
			ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush(); fos.close();
		} catch(Exception ee) { }
        return ret;
	}

    /**
     * Returns Bitmap for selected card
     *
     * @param cardHash
     *            card in inner format
     * @return Bitmap for given card hash value
     */
    public Bitmap getCardImage(int cardHash) {
        // -1 means no card.
        if (cardHash == -1)
            return null;
        return getCardBySuitValue(ru.telbemex.venturesomeclub.Tools.cardSuit(cardHash),
                ru.telbemex.venturesomeclub.Tools.cardValue(cardHash));
    }

    /**
     * Returns Bitmap for card find it with given card suit and card value
     *
     * @param sVal
     *            Card suit
     * @param vVal
     *            Card value
     * @return Bitmap for given card values
     */
	public Bitmap getCardBySuitValue(int sVal, int vVal) {
		try {
			byte[] slist = getSuitList();
			int sIndex = -1;
			for (int i = 0; i < slist.length; i++)
				if (slist[i] == sVal) {
					sIndex = i;
					break;
				}
			int vIndex = -1;
			byte[] vlist = getValuesList();
			for (int i = 0; i < vlist.length; i++)
				if (vlist[i] == vVal) {
					vIndex = i;
					break;
				}
			int cardnum = sIndex * vlist.length + vIndex;
			if ((cards != null) && (cardnum > -1) && (cardnum < cards.length)) {
				return cards[cardnum];
			}
		} catch (Exception ex) {}
		return null;
	}

	/**
	 * paint card to Canvas
	 *
	 * @param card
	 *            card Bitmap to paint
	 * @param c
	 *            Canvas to draw
	 * @param x
	 *            center X
	 * @param y
	 *            center Y
	 * @param zrot
	 *            card Z rotation
	 * @param yrot
	 *            card Y rotation
	 * @param scale
	 *            scale for card
	 * @param alpha
	 *            card alpha channel
	 */
	public void paintCard(Bitmap card, Canvas c,
			final float x, final float y,
			float zrot, float yrot,
			float scale, int alpha) {
		paintCard(card, c, x, y, zrot, yrot, scale, alpha, true);
	}

	/**
	 * paint card to Canvas
	 *
	 * @param card
	 *            card Bitmap to paint
	 * @param c
	 *            Canvas to draw
	 * @param x
	 *            center X
	 * @param y
	 *            center Y
	 * @param zrot
	 *            card Z rotation
	 * @param yrot
	 *            card Y rotation
	 * @param scale
	 *            scale for card coords
	 * @param alpha
	 *            card alpha channel
	 * @param drawBlack
	 *            draw or not "black" mask under card
	 */
	public void paintCard(Bitmap card, Canvas c,
			final float x, final float y,
			float zrot, float yrot,
			float scale, int alpha, boolean drawBlack) {
		// Java's % keeps the sign, so the result lies in (-2π, 2π). The cover is shown only for
		// angles strictly between π/2 and 3π/2.
		yrot = yrot % P.PIPI;
		try {
			Bitmap bpnt = card;
			if ( bpnt == null || 
					((yrot>minCoverAngle) && (yrot < maxCoverAngle))) 
				bpnt = cover;

			// The matrix path is taken only when the angle is exactly 0 or π. Any other angle goes
			// through the perspective mesh.
			if ((yrot == 0) || (yrot == P.PI)) {
				scale *= realScale;

				mat.reset();
				mat.postRotate(180 * zrot / P.PI, cardW2, cardH2);
				mat.postScale(scale, scale, cardW2, cardH2);
				mat.postTranslate(x - cardW2, y - cardH2);
				
				// The opaque black mask is drawn only under translucent cards, so what lies
				// beneath does not show through. The mesh path never draws it.
				if (drawBlack) 
					if (alpha < 255) {
						pnt.setAlpha(255);
						c.drawBitmap(black, mat, pnt);
					}
					
				pnt.setAlpha(alpha);
				c.drawBitmap(bpnt, mat, pnt);
			} else {
				float nx, nz, nx2, ny;
				pnt.setAlpha(alpha);

				for (int i = 0; i < 4; i++) {
					nx = (float) (x3[i] * Math.cos(yrot) + z3[i]
							* Math.sin(yrot));
					nz = (float) (z3[i] * Math.cos(yrot) - x3[i]
							* Math.sin(yrot));
					nx2 = (float) (nx * Math.cos(zrot) - y3[i] * Math.sin(zrot));
					ny = (float) (nx * Math.sin(zrot) + y3[i] * Math.cos(zrot));
					// nz / VIEWPORT_SIDE gives perspective. At nz = 0 the divisor is 2, so a
					// corner sits scale * nx2 from the centre.
					xy2[i * 2] = 2 * scale
							* (nx2 / (2f - nz / P.VIEWPORT_SIDE)) + x;
					xy2[i * 2 + 1] = 2 * scale
							* (ny / (2f - nz / P.VIEWPORT_SIDE)) + y;
				}

				// A 1x1 mesh needs four vertices in row order: top-left, top-right, bottom-left,
				// bottom-right. This matches the x3/y3 order.
				c.drawBitmapMesh(bpnt, 1, 1, xy2, 0, null, 0, pnt);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Paint card selector at given position
	 *
	 * @param c
	 *            Canvas to paint
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param zrot
	 *            Z angle
	 * @param scale
	 *            scale factor
	 * @param alpha
	 *            transparency effect
	 */
	public void paintSelected(Canvas c, float x, float y, float zrot,
			float scale, int alpha) {

		scale *= realScale;
		pnt.setAlpha(alpha);

		mat.reset();
		mat.postRotate(180 * zrot / P.PI, selectedW2, selectedH2);
		mat.postScale(scale, scale, selectedW2, selectedH2);		
		mat.postTranslate(x - selectedW2, y - selectedH2);
		c.drawBitmap(selected, mat, pnt);
	}

	/**
	 * returns card width and height in pixels for given scale
	 *
	 * @param scale
	 *            for card coords
	 * @return float[2], result[0] - card width, result[1] - card height
	 */
	public float[] getPixelSize(float scale) {
		// This overwrites xy2, which paintCard and isCardTouched also use, so calls must not
		// interleave. For example, an 80x120 card at scale 1 gives {80, 120}.
		for (int i = 0; i < 4; i++) {
			final float x = x3[i];
			final float y = y3[i];
			final float z = z3[i];
			float nx = (float) (x * Math.cos(0) + z * Math.sin(0));
			float nz = (float) (z * Math.cos(0) - x * Math.sin(0));
			float nx2 = (float) (nx * Math.cos((float) Math.PI) - y * Math.sin((float) Math.PI));
			float ny = (float) (nx * Math.sin((float) Math.PI) + y * Math.cos((float) Math.PI));
			xy2[i * 2] = nx2 / (2f - nz / P.VIEWPORT_SIDE) * scale;
			xy2[i * 2 + 1] = ny / (2f - nz / P.VIEWPORT_SIDE) * scale;
		}
		return new float[] { Math.abs(xy2[2] - xy2[0]) * 2f,
				Math.abs(xy2[7] - xy2[3]) * 2f };
	}

	/**
	 * Check: is given card touched
	 *
	 * @param touchX
	 *            X of touched point
	 * @param touchY
	 *            Y of touched point
	 * @param x
	 *            center X
	 * @param y
	 *            center Y
	 * @param zrot
	 *            Z angle of touched card
	 * @param yrot
	 *            Y angle of touched card
	 * @param scale
	 *            scale of touched card
	 * @return true if card touched
	 */
	public boolean isCardTouched(float touchX, float touchY, final float x,
			final float y, float zrot, float yrot, float scale) {
		yrot = yrot % P.PIPI;
		try {

			float nx, ny, nz, nx2;
			for (int i = 0; i < 4; i++) {
				nx = (float) (x3[i] * Math.cos(yrot) + z3[i] * Math.sin(yrot));
				nz = (float) (z3[i] * Math.cos(yrot) - x3[i] * Math.sin(yrot));
				nx2 = (float) (nx * Math.cos(zrot) - y3[i] * Math.sin(zrot));
				ny = (float) (nx * Math.sin(zrot) + y3[i] * Math.cos(zrot));
				xy2[i * 2] = 2 * scale
						* (nx2 / (2f - nz / P.VIEWPORT_SIDE)) + x;
				xy2[i * 2 + 1] = 2 * scale
						* (ny / (2f - nz / P.VIEWPORT_SIDE)) + y;
			}

			// The quad is split into triangles (0,1,2) and (3,1,2). A point is inside when its
			// three sub-triangle areas add up to the whole triangle. Coordinates are cut to ints,
			// so points on an edge count as touched.
			int s = trsq((int) touchX, (int) touchY, (int) xy2[2],
					(int) xy2[3], (int) xy2[4], (int) xy2[5])
					+ trsq((int) xy2[0], (int) xy2[1], (int) touchX,
							(int) touchY, (int) xy2[4], (int) xy2[5])
					+ trsq((int) xy2[0], (int) xy2[1], (int) xy2[2],
							(int) xy2[3], (int) touchX, (int) touchY);

			if (s == trsq((int) xy2[0], (int) xy2[1], (int) xy2[2],
					(int) xy2[3], (int) xy2[4], (int) xy2[5]))
				return true;

			s = trsq((int) touchX, (int) touchY, (int) xy2[2], (int) xy2[3],
					(int) xy2[4], (int) xy2[5])
					+ trsq((int) xy2[6], (int) xy2[7], (int) touchX,
							(int) touchY, (int) xy2[4], (int) xy2[5])
					+ trsq((int) xy2[6], (int) xy2[7], (int) xy2[2],
							(int) xy2[3], (int) touchX, (int) touchY);

			if (s == trsq((int) xy2[6], (int) xy2[7], (int) xy2[2],
					(int) xy2[3], (int) xy2[4], (int) xy2[5]))
				return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * This returns twice the triangle area, from the cross product. For example, (0,0), (4,0),
	 * (0,3) gives 24.
	 */
	public int trsq(final int x1, final int y1, final int x2,
			final int y2, final int x3, final int y3) {
		return Math.abs(x2 * y3 - x3 * y2 - x1 * y3 + x3 * y1 + x1 * y2 - x2
				* y1);
	}

	/**
	 * releases all bitmaps
	 */
	public void releaseResources() {
		ru.telbemex.venturesomeclub.Tools.releaseBitmaps(cards);
		ru.telbemex.venturesomeclub.Tools.releaseBitmaps(cover, selected, black);
	}

}
