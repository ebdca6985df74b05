/*
 * Loads its images once in the constructor. Each frame, paint works out from the time since
 * construction which image is swollen, and stop frees the images. paint and stop are synchronized,
 * so a frame is never drawn from bitmaps that are being released. The caller owns the Matrix and
 * Paint and they are reused: the matrix is reset for each image, and the paint's alpha is restored
 * after the frame.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.InputStream;

import ru.telbemex.venturesomeclub.Tools;

/**
 * "Loading" animation of the game screens: the asset images stand in a row in the middle of the
 * screen and swell one after another. Sizes are in design pixels, scaled by screenW / designW.
 */
public class LoadAnimator {
	/**
	 * Time in ms that each image takes to swell and shrink back.
	 */
	private static final long STEP = 300L;
	/**
	 * Design pixels between two neighbouring images.
	 */
	private static final int GAP = 40;

	private Bitmap[] images;
	private final int screenW;
	private final int screenH;
	private final float scale;
	private final Matrix mx;
	private final Paint pnt;
	private final long startTime = System.currentTimeMillis();

	/**
	 * An image that cannot be loaded is left out of the row.
	 */
	public LoadAnimator(String[] assetImages, Context ctx, int screenW, int screenH, int designW, Matrix mx, Paint pnt) {
		this.screenW = screenW;
		this.screenH = screenH;
		// For example, a 1080 wide screen with designW 720 gives scale 1.5.
		this.scale = (float) screenW / designW;
		this.mx = mx;
		this.pnt = pnt;
		images = new Bitmap[assetImages.length];
		for (int i = 0; i < assetImages.length; i++) {
			try {
				InputStream is = ctx.getAssets().open(assetImages[i]);
				images[i] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws the frame for the current time; it draws nothing after stop.
	 */
	public synchronized void paint(Canvas c) {
		if (images == null || images.length == 0) {
			return;
		}
		// A gap is counted between each pair of slots, even where an image failed to load. For
		// example, two images 100 wide make 100 + 40 + 100 = 240.
		float rowW = GAP * (images.length - 1);
		for (Bitmap b : images) {
			if (b != null) {
				rowW += b.getWidth();
			}
		}
		long t = System.currentTimeMillis() - startTime;
		// Each image is active for one STEP in turn. At t = 650 with 3 images, 650 / 300 = 2, so
		// the third image swells.
		int active = (int) (t / STEP % images.length);
		// Rises from 1 at the start of a step to 1.3 at t % STEP = 150, where the sine is 1, and
		// falls back to 1.
		float swell = 1f + 0.3f * (float) Math.sin(Math.PI * (t % STEP) / STEP);

		// Centres the whole scaled row on the screen.
		float x = (screenW - rowW * scale) / 2;
		int alpha = pnt.getAlpha();
		for (int i = 0; i < images.length; i++) {
			Bitmap b = images[i];
			if (b == null) {
				continue;
			}
			float s = i == active ? scale * swell : scale;
			mx.reset();
			mx.postScale(s, s);
			// The swollen image grows around its slot's centre: x shifts back by half the extra
			// width, and y centres the scaled height on the screen.
			mx.postTranslate(x + (b.getWidth() * scale - b.getWidth() * s) / 2, (screenH - b.getHeight() * s) / 2);
			// The active image is opaque, the others half transparent.
			pnt.setAlpha(i == active ? 255 : 128);
			c.drawBitmap(b, mx, pnt);
			// Advances by the unswollen slot, so the swelling never pushes the images that follow.
			x += (b.getWidth() + GAP) * scale;
		}
		pnt.setAlpha(alpha);
	}

	/**
	 * Frees the images; a second call does nothing.
	 */
	public synchronized void stop() {
		if (images != null) {
			Tools.releaseBitmaps(images);
		}
		images = null;
	}
}
