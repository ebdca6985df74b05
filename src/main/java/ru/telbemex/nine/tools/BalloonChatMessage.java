/*
 * Shows a text message inside a nine-patch speech balloon that fades in, stays visible and fades
 * out. message lays out the text and fixes the balloon bounds once. process drives a state machine
 * S_IN, S_V, S_OUT, S_NONE from elapsed time and derives the alpha. paint draws the balloon and
 * text at that alpha. showLast replays the last laid-out message with a shorter visible phase.
 */
package ru.telbemex.nine.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class BalloonChatMessage {
	private long FADE_DURATION = 500, SHOW_DURATION = 6000, RESHOW_DURATION = 3000;
	
	private int S_IN = 1, S_V = 2, S_OUT = 3, S_NONE = -1;

	private StaticLayout sl = null;
	private final int centerX, topY, maxTextWidth;
	private boolean bottomAlign;
	private final TextPaint tp;
	private int bbLeft, bbTop, bbRight, bbBottom; 
	private int state = S_NONE; 
	private long duration, pos;
	int showCount = 0;
	
	Rect rBalloonPadding;
	NinePatchDrawable npdBalloon;
	int alpha;
	
	public BalloonChatMessage(final int centerX, final int topY, final int maxWidth, int fontSize, boolean bottomAlign, Rect rBalloonPadding, NinePatchDrawable npdBalloon) {
		this.rBalloonPadding = rBalloonPadding;
		this.npdBalloon = npdBalloon;
		this.centerX = centerX;
		this.topY = topY;
		// The text layout gets the width left after horizontal padding; StaticLayout reports that
		// same width, so the balloon spans about maxWidth whatever the text length.
		maxTextWidth = maxWidth - rBalloonPadding.left - rBalloonPadding.right;
		this.bottomAlign = bottomAlign;
				
		tp = new TextPaint();
		tp.setColor(Color.BLACK);
		tp.setAlpha(255);
		tp.setTextSize(fontSize);
		tp.setAntiAlias(true);
		tp.setFilterBitmap(true);
		tp.setTypeface(Typeface.DEFAULT_BOLD);		
	}
	public void message(String text) {
		// A null text only hides the balloon; the previous layout in sl stays, so showLast can
		// replay it.
		if (text == null) {
			state = S_NONE;
		} else {
			showCount = 0;
			sl = new StaticLayout(text, tp, (int)(maxTextWidth), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
			// Half of the full balloon width, with integer division: text width 200 and padding
			// 10+10 give 110, so the balloon runs from centerX-110 to centerX+110.
			int bwidth = (sl.getWidth() + rBalloonPadding.left + rBalloonPadding.right) / 2;
			bbLeft = centerX - bwidth;
			bbRight = centerX + bwidth;
			// With bottomAlign, topY is the balloon's bottom edge and the balloon grows upward
			// from it.
			if (bottomAlign) {
				bbTop = topY - sl.getHeight() - rBalloonPadding.top - rBalloonPadding.bottom; 
				bbBottom = topY;
			} else {
				bbTop = topY;
				bbBottom = topY + sl.getHeight() + rBalloonPadding.top + rBalloonPadding.bottom;				
			}
			
			state = S_IN;
			duration = FADE_DURATION;
			pos = 0;
		}
	}
	public void showLast() {
		if (state == S_NONE && sl != null) {
			state = S_IN;
			duration = FADE_DURATION;
			pos = 0;
			showCount++;		
		}
	}
	public void process(long delta) {		
		pos +=  delta;
		// The overshoot is kept in pos when the phase changes. Example: S_V lasts 6000, pos
		// reaches 6100, so pos becomes 100, the state becomes S_OUT and alpha = 255 - 255*100/500
		// = 204.
		if (pos > duration) {
			pos -= duration;
			if (state == S_IN) {
				alpha = 255;
				state = S_V;
				// A fresh message (showCount 0) stays for SHOW_DURATION; a replay through showLast
				// uses the shorter RESHOW_DURATION.
				duration = showCount == 0 ? SHOW_DURATION : RESHOW_DURATION;
			} else if (state == S_V) {
				alpha = (int) (255 - (255 * pos / FADE_DURATION));
				state = S_OUT;
				duration = FADE_DURATION;
			} else if (state == S_OUT) {
				alpha = 0;
				state = S_NONE;
			}
		} else {
			if (state == S_IN) {
				alpha = (int) (255 * pos / FADE_DURATION);
			} else if (state == S_V) {
				alpha = 255;
			} else if (state == S_OUT) {
				alpha = (int) (255 - (255 * pos / FADE_DURATION));
			}
		}

		// Any alpha outside 0..255 becomes 0, for example the negative value produced when the
		// leftover after S_V is longer than the fade.
		if (alpha > 255 || alpha < 0) {
			alpha = 0;
		}
	}
	public void paint(Canvas c) {
		if (state == S_NONE || sl == null)
			return;
		try {
			npdBalloon.setBounds(bbLeft, bbTop, bbRight, bbBottom);
			npdBalloon.setAlpha(alpha);
			npdBalloon.draw(c);
			tp.setAlpha(alpha);
			
			c.save();
			// The text is drawn inside the padding by translating to the balloon's inner corner;
			// save and restore keep the translation from leaking into later drawing.
			c.translate(bbLeft + rBalloonPadding.left, bbTop + rBalloonPadding.top);
			sl.draw(c);
			c.restore();				

		} catch (Exception e) {
		}
	}

}
