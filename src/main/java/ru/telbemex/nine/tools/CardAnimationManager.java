/*
 * Runs up to 36 card animations held in fixed slots. addAnim puts a new CardAnimation into the
 * first free slot and does nothing when all are taken. process advances each active animation and
 * frees finished slots; the first tick that finds none active fires AnimationEndEvent once, and
 * the next addAnim re-arms it. Each CardAnimation waits out its delay, calls animationStarted,
 * eases position, scale and two rotations from start to end over count time units, then calls
 * animationEnd. paint draws every occupied slot through gfx.paintCard.
 */
package ru.telbemex.nine.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Arrays;

public class CardAnimationManager {
	public interface AnimationEndEvent {
		public void onAnimationEnd();
	}
	private AnimationEndEvent animationEndEvent = null;
	
	private final CardAnimation[] anims = new CardAnimation[36];
	/**
	 * Guards against firing the end event on every idle tick; addAnim clears it.
	 */
	private boolean animationEndCalled = false;
	public CardAnimationManager() {
		reset();
	}
	public void setAnimationEndEvent(AnimationEndEvent animationEndEvent) {
		this.animationEndEvent = animationEndEvent;
	}
	
	public void addAnim(float startX, float startY, float startScale, float startYrot, float startZrot, float endX, float endY, float endScale, float angleYrot, float angleZrot, long count, long delay, boolean paintOnDelay, int order, Gfx gfx, int card, AnimCallback callback, Object param) {
		for (int i = 0; i < anims.length; i++) {
			if (anims[i] == null) {
				anims[i] = new CardAnimation(startX, startY, startScale, startYrot, startZrot, endX, endY, endScale, angleYrot, angleZrot, count, delay, paintOnDelay, order, gfx, card, callback, param);
				animationEndCalled = false;
				break;
			}
		}		
	}
	public void reset() {
		Arrays.fill(anims, null);
	}
	public void process(long delta) {
		if (!animationEndCalled) {
			int processed = 0;
			for (int i = 0; i < anims.length; i++) {
				if (anims[i] != null && anims[i].isAnimating) {
					processed++;
					anims[i].process(delta);
					if (!anims[i].isAnimating) {
						anims[i] = null;
					}
				}
			}
			if (processed == 0 && !animationEndCalled) {
				animationEndCalled = true;
				// The instanceof check also skips the call when no listener is set.
				if (animationEndEvent instanceof AnimationEndEvent) {
					animationEndEvent.onAnimationEnd();
				}
			}
		}
	}
	public void paint(Canvas c) {
		for (int i = 0; i < anims.length; i++) {
			if (anims[i] instanceof CardAnimation)
				anims[i].paint(c);
		}
	}
	public static interface AnimCallback {
		public void animationStarted(Object param);
		public void animationEnd(Object param);
	}
	public static class CardAnimation {
		public int transparentOut;
		public boolean doUseTransparent = false;
		public boolean isAnimating = true;
		boolean startAnimationCalled = false;
		Gfx gfx;
		float startX, startY, startScale, startYrot, startZrot, endX, endY, endScale, angleYrot, angleZrot;
		public long count, delay;
		public boolean paintOnDelay;
		public AnimCallback callback;
		public long pos;
		public int order;
		public int card;
		public Object param;
		public Bitmap bCard;
		
		
		private CardAnimation(float startX, float startY, float startScale, float startYrot, float startZrot, float endX, float endY, float endScale, float angleYrot, float angleZrot, long count, long delay, boolean paintOnDelay, int order, Gfx gfx, int card, AnimCallback callback, Object param) {
			super();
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
			this.delay = delay;
			this.paintOnDelay = paintOnDelay;
			this.callback = callback;
			this.pos = 0;
			this.order = order;
			this.card = card;
			this.param = param;
			// The card bitmap is resolved once here, and calcPos sets the start pose before the
			// first paint.
			bCard = gfx.getCard(card);
			calcPos();
		}
		float card_x, card_y, card_scale, card_yrot, card_zrot;
		void calcPos() {
			// x, y and scale ease from start to end using end minus start; the rotations take
			// angleYrot and angleZrot directly as the amount to turn.
			card_x = easeInOutQuad(pos, count, startX, endX - startX);
			card_y = easeInOutQuad(pos, count, startY, endY - startY);
			card_scale = easeInOutQuad(pos, count, startScale, endScale - startScale);
			card_yrot = easeInOutQuad(pos, count, startYrot, angleYrot);
			card_zrot = easeInOutQuad(pos, count, startZrot, angleZrot);
			
		      // Worked example: count 400, pos 100 gives 255*300/400 = 191; the arithmetic is done
		      // in long and clamped to 0..255.
		      transparentOut = (int) (255 * (count - pos) / count);
		      if (transparentOut < 0)
		    	  transparentOut = 0;
		      else if (transparentOut > 255)
		    	  transparentOut = 255;			
		}
		protected float easeInOutQuad(float position, float duration, float valStart, float valLength) {
			float result;
			// position is measured in half-durations: the first half accelerates and the second
			// decelerates. Example: duration 400, start 0, length 100: position 100 gives 0.5 and
			// 50*0.25 = 12.5; position 300 gives 1.5, becomes 0.5 after the decrement, and the
			// result is -50*(0.5*-1.5-1) = 87.5.
			if ((position /= duration / 2) < 1) {
				result = valLength / 2 * position * position + valStart;
			} else {
				result = -valLength / 2.0f * ((--position) * (position - 2) - 1) + valStart;
			}
			return result;
		}		
		public void paint(Canvas c) {
			if (
					(delay <= 0 || paintOnDelay) && isAnimating
			) {
				gfx.paintCard(
						bCard, c, 
						card_x, card_y, 
						card_zrot, card_yrot, card_scale, 
						doUseTransparent ? transparentOut : 255, 
								!doUseTransparent
				);
			}
		}
		public void process(long delta) {
			if (isAnimating) {
				if (delay > 0) {
					// Time left over from the delay is used for motion: delay 50 and delta 80
					// leave delay -30, so this tick advances pos by 30.
					delay -= delta;				
					if (delay > 0) {
						return;
					} else {
						delta = -delay;
						delay = 0;
					}
				}
				
				if (!startAnimationCalled) {
					try {
						if (callback instanceof AnimCallback) {
							callback.animationStarted(param);
						}
					} catch (Exception e) {
						
					}
					startAnimationCalled = true;			
				}
				// The pose is computed before pos advances, so the drawn frame shows the state at
				// the start of this tick.
				calcPos();
				pos += delta;
				
				if (pos >= count) {
					try {
						// isAnimating is cleared before the callback runs, so the manager frees
						// the slot even if the callback throws; the exception is swallowed.
						isAnimating = false;
						if (callback instanceof AnimCallback) {
							callback.animationEnd(param);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		public void forceAnimationEnd(boolean screenRotation) {
			// Ends the animation at once, firing animationEnd only when it is still running and
			// has time left, so a finished animation is not reported twice.
			if (isAnimating && count - pos > 0) {
				try {
					isAnimating = false;
					if (callback instanceof AnimCallback) {
							callback.animationEnd(param);
					}
				} catch (Exception e) {
				}
			}		
		}
	}
}
