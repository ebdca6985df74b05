/*
 * Runs up to 36 card animations in fixed slots, each easing position, scale and two rotations over
 * a set time. process advances every active one by the elapsed time and frees its slot when done;
 * a call that finds nothing running fires the AnimationEndEvent once, then stays quiet until
 * addAnim adds another. paint draws what remains.
 */
package ru.telbemex.poker.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Arrays;

public class CardAnimationManager
{
public static interface AnimationEndEvent
	{
	public void onAnimationEnd();
	}
private AnimationEndEvent animationEndEvent = null;
public void setAnimationEndEvent(AnimationEndEvent animationEndEvent)
	{
	this.animationEndEvent = animationEndEvent;
	}
public static class CardAnimation
	{
	Gfx gfx;
	public Bitmap bCard;
	public int card;
	public int order;
	public int alpha;
	float startX;
	float startY;
	float startScale;
	float startYrot;
	float startZrot;
	float endX;
	float endY;
	float endScale;
	float angleYrot;
	float angleZrot;
	public long count;
	public long delay;
	public long pos;
	public boolean doUseTransparent = false;
	public boolean paintOnDelay;
	public AnimCallback callback;
	public Object param;
	public int transparentOut;
	public boolean isAnimating = true;
	boolean startAnimationCalled = false;
	float card_x;
	float card_y;
	float card_scale;
	float card_yrot;
	float card_zrot;
	private CardAnimation(float startX, float startY, float startScale, float startYrot, float startZrot, float endX, float endY, float endScale, float angleYrot, float angleZrot, long count, long initialDelay, boolean paintOnDelay, int order, Gfx gfx, int card,
			AnimCallback callback, Object param)
		{
		this.gfx = gfx;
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
		delay = initialDelay;
		this.paintOnDelay = paintOnDelay;
		this.callback = callback;
		pos = 0;
		this.order = order;
		this.card = card;
		this.param = param;
		this.bCard = this.gfx.getCard(this.card);
		alpha = 255;
		calcPos();
		}
	/**
	 * Uses pos before process adds this frame's delta. Rotations add angleYrot and angleZrot as
	 * offsets. Fade is linear: count 200, pos 50 gives 255 * 150 / 200 = 191.
	 */
	void calcPos()
		{
		card_x = easeInOutQuad(pos, count, startX, (endX - startX));
		card_y = easeInOutQuad(pos, count, startY, (endY - startY));
		card_scale = easeInOutQuad(pos, count, startScale, (endScale - startScale));
		card_yrot = easeInOutQuad(pos, count, startYrot, angleYrot);
		card_zrot = easeInOutQuad(pos, count, startZrot, angleZrot);
		transparentOut = (int) ((255 * (count - pos)) / count);
		if(transparentOut < 0)
			transparentOut = 0;
		else if(transparentOut > 255)
			transparentOut = 255;
		}
	/**
	 * Speed rises to the midpoint, then falls: duration 100, start 0, length 200 gives 25 at 25,
	 * 100 at 50, 175 at 75.
	 */
	protected float easeInOutQuad(float position, final float duration, float valStart, float valLength)
		{
		if((position /= duration / 2) < 1)
			return valLength / 2 * position * position + valStart;
		else
			return -valLength / 2 * ((--position) * (position - 2) - 1) + valStart;
		}
	public void paint(Canvas c)
		{
		// During the initial delay the card is drawn only with paintOnDelay, at its start pose.
		if((delay <= 0 || paintOnDelay) && isAnimating)
			{
			gfx.paintCard(bCard, c, card_x, card_y, card_zrot, card_yrot, card_scale, doUseTransparent ? transparentOut : alpha, !doUseTransparent);
			}
		}
	public void process(long delta)
		{
		if(isAnimating)
			{
			// Time left after the delay carries over: delay 30 and delta 50 leave 20 ms of
			// movement.
			if(delay > 0)
				{
				delay -= delta;
				if(delay > 0)
					return;
				delta = -delay;
				delay = 0;
				}
			// Fires once, on the first step after the delay; its exceptions are swallowed.
			if(!startAnimationCalled)
				{
				try
					{
					if(callback != null)
						callback.animationStarted(this, param);
					}
				catch(Exception ex)
					{
					}
				startAnimationCalled = true;
				}
			calcPos();
			// The rate is pos / count before this frame's advance, so it stays below 1.
			if(callback != null)
				callback.animationProgress(this, param, (float) pos / (float) count);
			pos += delta;
			if(pos >= count)
				{
				try
					{
					// Cleared before the callback, so the manager frees the slot even if
					// animationEnd throws.
					isAnimating = false;
					if(callback != null)
						callback.animationEnd(this, param);
					}
				catch(Exception ex)
					{
					}
				}
			}
		}
	public void forceAnimationEnd(boolean screenRotation)
		{
		if(isAnimating)
			{
			if((count - pos) > 0)
				{
				try
					{
					isAnimating = false;
					if(callback != null)
						callback.animationEnd(this, param);
					}
				catch(Exception ex)
					{
					}
				}
			}
		}
	}
public interface AnimCallback
	{
	public void animationStarted(CardAnimation an, Object param);
	public void animationEnd(CardAnimation an, Object param);
	public void animationProgress(CardAnimation an, Object param, float progressRate);
	}
/**
 * addAnim silently drops a new animation when all slots are taken.
 */
private final CardAnimation[] anims = new CardAnimation[36];
private boolean animationEndCalled = false;
public CardAnimationManager()
	{
	reset();
	}
public void addAnim(float startX, float startY, float startScale, float startYrot, float startZrot, float endX, float endY, float endScale, float angleYrot, float angleZrot, long count, long initialDelay, boolean paintOnDelay, int order, Gfx gfx, int card,
								AnimCallback callback, Object param)
	{
	for(int i = 0; i < anims.length; i++)
		{
		if(anims[i] == null)
			{
			anims[i] = new CardAnimation(startX, startY, startScale, startYrot, startZrot, endX, endY, endScale, angleYrot, angleZrot, count, initialDelay, paintOnDelay, order, gfx, card, callback, param);
			animationEndCalled = false;
			break;
			}
		}
	}
public void reset()
	{
	Arrays.fill(anims, null);
	}
public int process(long delta)
	{
	int processed = 0;
	// After the end event, calls return 0 until addAnim clears the flag; reset does not.
	if(!animationEndCalled)
		{
		for(int i = 0; i < anims.length; i++)
			{
			if(anims[i] != null && anims[i].isAnimating)
				{
				anims[i].process(delta);
				if(!anims[i].isAnimating)
					anims[i] = null;
				// A finishing animation still counts, so the end event comes on a later call.
				++processed;
				}
			}
		if(processed == 0 && !animationEndCalled)
			{
			animationEndCalled = true;
			if(animationEndEvent instanceof AnimationEndEvent)
				animationEndEvent.onAnimationEnd();
			}
		}
	return processed;
	}
public void paint(Canvas c)
	{
	for(int i = 0; i < anims.length; i++)
		{
		if(anims[i] instanceof CardAnimation)
			anims[i].paint(c);
		}
	}
}
