package ru.telbemex.cardgames.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Helper class for visualization various annotations (TRUMP, seat number etc). 
 * Annotation fades in, vibrates right-left and fades out.
 */
public class AnnotationAnim implements CommonAnim {

	//common fields!
	protected final static Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Shared by all annotations. paint resets the matrix and sets the alpha before every draw, so
	 * nothing carries over between instances.
	 */
	protected final static Matrix mx = new Matrix();
	
	public static final long ANNOTATION_IN = 100; //msecs
	public static final long ANNOTATION_OUT = 100; //msecs
	public static final float ANNOTATION_SCALE_STEP = (float)(Math.PI / 100d / 4d);
	public static final float ANNOTATION_TILT_STEP = (float)(Math.PI * 2d / 1000d);
	public static final long ANNOTATION_DURATION = 500; //msecs
	public static final long ANNOTATION_DURATION_LONG = 1500; //msecs
	public static final int EXPOSE_NORMAL = 0;  //option for call show with time-delay. not infinite
	public static final int EXPOSE_LONG = 1;  //option for call show with time-delay. not infinite
	public static final int EXPOSE_INFINITE = 2; //option for call show infinity
	
	public boolean isAnimating = true;
	public Bitmap bitmap;
	public int place;
	public float x, y;
	int w2, h2;
	float tilt, _tilt = 0f, scale, _scale = 0f;
	
	public float absScale = 1f;
	
	public int kind; //kind of annotation (TRUMP, seat number etc)
	
	int state = 0; //0: in; 1: stopped; 2: out
	int alpha; //for smoothly appear / disappear
	long remain = 0; //remain time for time-depended animation effects
	long STATE1 = ANNOTATION_DURATION; 
	public int exposeOption = EXPOSE_NORMAL;
	
	/**
	 * bitmapSrc must not be null. Its half size is read once here and used as the rotation pivot
	 * and the centring offset.
	 */
	public AnnotationAnim(int kind, Bitmap bitmapSrc, float x, float y, int place, int exposeOption) {
		this.kind = kind;
		this.bitmap = bitmapSrc;
		this.x = x;
		this.y = y;
		w2 = bitmapSrc.getWidth() / 2;
		h2 = bitmapSrc.getHeight() / 2;
		alpha = 0;
		this.exposeOption = exposeOption;
		// EXPOSE_LONG holds the annotation for 1500 ms. The other options hold it for 500 ms.
		if(exposeOption == EXPOSE_LONG) STATE1 = ANNOTATION_DURATION_LONG;
		this.place = place;
	}

	@Override
	public boolean isAnimating() {
		return isAnimating;
	}
	
	/**
	 * infinite annotations never leave the stopped state by time
	 */
	@Override
	public boolean isInfinite() {
		return exposeOption == EXPOSE_INFINITE;
	}
	
	@Override
	public int getOrder() {
		return 10000;
	}
	
	@Override
	public void process(long delta) {
		if(isAnimating) {
			
			remain += delta;
			
			if(state == 0) {
				// Linear fade-in, for example remain 50 gives 50*255/100 = 127. Once remain passes
				// ANNOTATION_IN, alpha is pinned to 255 and the time restarts for the next state.
				alpha = (int)(remain * 255 / ANNOTATION_IN);
				if(remain > ANNOTATION_IN) {
					alpha = 255;
					remain = 0;
					state++;
				}
			}
			else if(state == 1) {
				// An infinite annotation restarts its timer every STATE1 ms and never reaches
				// state 2.
				if(remain > STATE1) {
					remain = 0;
					if(exposeOption != EXPOSE_INFINITE) //infinite annotation stays visible
						state++;
				}				
			}
			else if(state == 2) {
				// Linear fade-out, for example remain 25 gives 255 - 63 = 192. After
				// ANNOTATION_OUT it stops animating and is no longer painted.
				alpha = (int)(255 - (remain * 255 / ANNOTATION_OUT));
				if(remain > ANNOTATION_OUT) {
					alpha = 0;
					remain = 0;
					isAnimating = false;
				}
			}
			
			//anyway draw vibration and scaling
			_tilt = (_tilt + ANNOTATION_TILT_STEP * delta) % P.PIPI;
			_scale = (_scale + ANNOTATION_SCALE_STEP * delta) % P.PIPI;
			tilt = (float)(5d * Math.sin(_tilt));
			// The tilt swings between -5 and +5 degrees. Negative values are moved into 355..360,
			// which is the same rotation.
			if(tilt < 0f) tilt +=360;
			scale = 1f + (float)(0.2d * Math.sin(_scale));
		}
	}

	@Override
	public void forceAnimationEnd(boolean screenRotation) {
		//annotations are not ended by force
	}
	
	public void paint(Canvas c) {
		if(isAnimating) {
			mx.reset();
			// Rotate and scale about the bitmap centre, then translate so that (x, y) becomes the
			// centre.
			mx.postRotate(tilt, w2, h2);
			if(absScale != 1f) {
				mx.postScale(absScale, absScale, w2, h2);
			}
			mx.postTranslate(x - w2, y - h2);
			pnt.setAlpha(alpha);
			c.drawBitmap(bitmap, mx, pnt);
		}
	}
}
