/*
 * Moves one card image from a start pose to an end pose over count milliseconds with ease-in-out
 * timing. An optional initial delay runs first, and the card can be painted at its start pose
 * during it. process uses up the delay, fires StartAnimation once, interpolates through calcPos
 * and advances time; on reaching count it stops and fires EndAnimation. paint hands the current
 * pose to the pack. Paint and Matrix are static, shared by every instance.
 */
package ru.telbemex.cardgames.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

/*
 * Class for card animation (changing cardback or card definition by face, scale, rotation, position.
 * Using common interface for all animation types.
 */
public class CardAnim implements CommonAnim {

	//common fields!
	protected final static Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	protected final static Matrix mx = new Matrix();
	
	//not static fields!
	public boolean doUseTransparent = false;
	/**
	 * pos is elapsed motion time, count the total motion time and delay the remaining wait, all in
	 * milliseconds.
	 */
	public long pos, count, delay;
	public boolean paintOnDelay;
	/**
	 * transparentOut falls from 255 to 0 over the motion and is used only when doUseTransparent is
	 * set.
	 */
	public int order, transparentOut;
	public boolean isAnimating = true;
	boolean startAnimationCalled = false;
	public AnimCallback callback;
	public Object param;
	protected Pack pack;
	protected Bitmap bCard;
	protected float card_x, card_y, card_scale, card_yrot, card_zrot;
	public int cardSuit, cardValue;
	/**
	 * Position and scale have absolute end values, while angleYrot and angleZrot are changes added
	 * to the start angles.
	 */
	protected float startX, startY, endX, endY, 
			startScale, endScale, angleYrot, angleZrot, startYrot, startZrot;

    /**
     * Leaves bCard, callback and the interpolated pose unset.
     */
    protected CardAnim(float startX, float startY, float startScale, float startYrot, float startZrot, 
    		float endX, float endY, float endScale, float angleYrot, float angleZrot, 
    		long count, long initialDelay, boolean paintOnDelay, int order, Pack pack) {

    	this.pack = pack;
    	this.startX = startX;
    	this.startY = startY;
    	this.startScale = startScale;    	
    	this.startYrot = startYrot;
    	this.startZrot = startZrot;
    	this.endX = endX;
    	this.endY = endY;
    	this.endScale = endScale;
    	this.angleYrot = angleYrot;
    	this.angleZrot = angleZrot;
        this.count = count;
        this.delay = initialDelay;
        this.paintOnDelay = paintOnDelay;
        this.order = order;
        pos = 0;
    }
    
    /**
     * The tenth argument is stored as the z-rotation change, not as an absolute end angle.
     */
    public CardAnim(float startX, float startY, float startScale, float startYrot, float startZrot, 
    		float endX, float endY, float endScale, float angleYrot, float endZrot, 
    		long count, long initialDelay, boolean paintOnDelay, int order, Pack pack,
    		int cardSuit, int cardValue, AnimCallback callback, Object param) {
    	
    	this(startX, startY, startScale, startYrot, startZrot, endX, endY, endScale, angleYrot, endZrot,
    			count, initialDelay, paintOnDelay, order, pack);
    	
    	this.callback = callback;
        this.cardSuit = cardSuit;
        this.cardValue = cardValue;
        this.param = param;
        
        this.bCard = pack.getCardBySuitValue(cardSuit, cardValue);
        
        // Computing the start pose now lets paintOnDelay draw the card before the motion begins.
        calcPos(); 
	}
	
	@Override
	public boolean isAnimating() {
		return isAnimating;
	}
	
	@Override
	public int getOrder() {
		return order;
	}
	
	@Override
	public boolean isInfinite() {
		return false;
	}
	
	@Override
	public void process(long delta) {
		
		if(isAnimating) {
			
			//wait for delay
			if(delay > 0) {
				delay -= delta;
				if(delay > 0) {
					return;
				}
				// The part of the frame beyond the delay drives the motion; for example delay 10
				// and delta 33 leave delay -23, so delta becomes 23.
				delta = - delay;
				delay = 0;
			}
			
			//DO ANIMATION
			
			//event AnimationStart
			if(!startAnimationCalled) {
				try {
					if(callback!=null) callback.StartAnimation(this, param);
				}
				catch(Exception e) {}
				// The flag is set even if the callback throws, so StartAnimation is not retried.
				startAnimationCalled = true;
			}
			
			// The pose uses pos before this frame's delta, so each frame shows the time at frame
			// start.
			calcPos();
			pos += delta;
			if(pos >= count) {
				//event AnimationEnd
				try {
					// isAnimating is cleared before the callback, so an exception there cannot
					// keep the animation running.
					isAnimating = false;
					if(callback!=null) callback.EndAnimation(this, param);
				}
				catch(Exception e) {}
			}
		}
	}
	
    protected void calcPos() {
        card_x = easeInOutQuad(pos, count, startX, endX-startX);
        card_y = easeInOutQuad(pos, count, startY, endY-startY);
        card_scale = easeInOutQuad(pos, count, startScale, endScale-startScale);
        card_yrot = easeInOutQuad(pos, count, startYrot, angleYrot);
        card_zrot = easeInOutQuad(pos, count, startZrot, angleZrot);
        // Integer arithmetic; for example count 400 and pos 100 give 255*300/400 = 191.
        transparentOut = (int)(255 * (count - pos) / count);
        if(transparentOut < 0) transparentOut = 0;
        else if(transparentOut > 0xff) transparentOut = 0xff;
    }
    
	@Override
	public void forceAnimationEnd(boolean screenRotation) {
		// Ends only a running animation with time left, and screenRotation is not used.
		if(isAnimating && count - pos > 0) {
			try {
				isAnimating = false;
				if(callback!=null) callback.EndAnimation(this, param);
			}
			catch(Exception e) { Log.d("app", Log.getStackTraceString(e)); }
		}
	}
	
	@Override
	public void paint(Canvas c) {
		// Drawing happens after the delay, or during it when paintOnDelay is set.
		if((delay <= 0 || paintOnDelay) && isAnimating) {
			pack.paintCard(bCard, c, card_x, card_y, card_zrot, card_yrot, card_scale, 
					 doUseTransparent ? transparentOut : 255, false);
		}
	}
	
    /**
     * Here t is elapsed time, d the duration, b the start and c the change. The first half
     * accelerates and the second slows down, reaching b+c/2 at d/2 and b+c at d; for example b=0,
     * c=100, d=400, t=100 gives z=0.5 and 12.5.
     */
    protected float easeInOutQuad(float t, float d, float b, float c) {
    	float z = t / (d/2);
        if (z < 1.0) return c/2*z*z + b;
        else return -c/2 * ((z-1)*(z-3) - 1) + b;
    }
}
