/*
 * Contract for timed drawables: advance by elapsed milliseconds, paint, report state and draw
 * order.
 */
package ru.telbemex.cardgames.tools;

import android.graphics.Canvas;

public interface CommonAnim {
	public void process(long delta);
	public void paint(Canvas c);
	public boolean isAnimating();
	public void forceAnimationEnd(boolean screenRotation);
	public int getOrder();
	public boolean isInfinite();
}
