/*
 * Shows one chat text inside a nine-patch balloon that fades in, stays, then fades out. message
 * lays out the text, fixes the balloon box at the anchor and restarts the fade-in. process moves
 * the state through in, visible, out and none by elapsed milliseconds and sets alpha. paint draws
 * balloon and text with that alpha. showLast replays the last laid-out text with a shorter hold.
 */
package ru.telbemex.cardgames.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class BalloonChatMessage {
	private final TextPaint tp;
	
	private long
		pos, duration,
		FADE_DURATION = 500, //msec
		SHOW_DURATION = 6000,
		RESHOW_DURATION = 3000;
	
	private int bbLeft, bbTop, bbRight, bbBottom;
	
	private int 
		S_IN = 1, 
		S_V = 2, 
		S_OUT = 3, 
		S_NONE = -1;
	private StaticLayout sl = null;
	private int state = S_NONE;
	int alpha;
	private boolean bottomAlign;
	
	NinePatchDrawable npdBalloon;
	Rect rBalloonPadding;
	private final int leftX, topY, maxTextWidth;

	public BalloonChatMessage(int left, int top, int width, int fontSize, boolean bottomAlign, Rect rBalloonPadding, NinePatchDrawable npdBalloon) {
		this.rBalloonPadding = rBalloonPadding;
		this.npdBalloon = npdBalloon;
		
        leftX = left;
        topY = top;
        // The text width excludes the horizontal padding, so the balloon plus padding spans
        // exactly the given width.
        maxTextWidth = width - rBalloonPadding.left - rBalloonPadding.right;
        this.bottomAlign = bottomAlign;
        
		tp = new TextPaint();
		tp.setColor(Color.BLACK);
		tp.setAlpha(255);
		tp.setTextSize(fontSize);
		tp.setAntiAlias(true);
		tp.setFilterBitmap(true);
        tp.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	public void message(String chatMsg) {
		if(chatMsg == null) {
			state = S_NONE;
		}
		else {
			// A new message resets the replay count, so its first hold uses SHOW_DURATION rather
			// than RESHOW_DURATION.
			showCount = 0;
			// The layout is always as wide as maxTextWidth, so every balloon has the full
			// constructor width whatever the text length.
			sl = new StaticLayout(chatMsg, tp, maxTextWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
			bbLeft = this.leftX;
			bbRight = bbLeft + sl.getWidth() + rBalloonPadding.left + rBalloonPadding.right;
			if(bottomAlign) {
				// With bottomAlign the anchor is the balloon's bottom edge and the box grows
				// upward by the text height plus vertical padding.
				bbTop = topY - sl.getHeight() - rBalloonPadding.top - rBalloonPadding.bottom;
				bbBottom = topY;
			}
			else {
				bbTop = topY;
				bbBottom = topY + sl.getHeight() + rBalloonPadding.top + rBalloonPadding.bottom;
			}
			state = S_IN;
			duration = FADE_DURATION;
			pos = 0;
		}
	}
	
	int showCount = 0;
	public void showLast() {
		// Replay works only once the balloon is hidden and some text was laid out; the increment
		// makes the hold RESHOW_DURATION.
		if(state == S_NONE && sl != null) {
			state = S_IN;
			duration = FADE_DURATION;
			pos = 0;
			showCount ++;
		}
	}
	
	public void process(long dms) {
		pos += dms;
		// Time past the current phase carries into the next one; for example pos 520 with duration
		// 500 enters the visible phase with pos 20.
		if(pos > duration) {
			pos -= duration;
			if(state == S_IN) {
				alpha = 255;
				state = S_V;
				duration = showCount == 0 ? SHOW_DURATION : RESHOW_DURATION;
			}
			else if(state == S_V) {
				// The fade-out starts from the leftover time, so a late frame begins partly faded.
				alpha = (int)(255 - (255 * pos / FADE_DURATION));
				state = S_OUT;
				duration = FADE_DURATION;
			}
			else if(state == S_OUT) {
				alpha = 0;
				state = S_NONE;
			}
		}
		else {
			if(state == S_IN) {
				alpha = (int)(255 * pos / FADE_DURATION);
			}
			else if(state == S_V) {
				alpha = 255;
			}
			else if(state == S_OUT) {
				alpha = (int)(255 - (255 * pos / FADE_DURATION));
			}
		}	
		// Any out-of-range alpha becomes 0, hiding the balloon rather than saturating it.
		if(alpha > 255 || alpha < 0) alpha = 0;
	}
	
	public void paint(Canvas c) {
		if(state != S_NONE && sl != null) {
			try {
				npdBalloon.setBounds(bbLeft, bbTop, bbRight, bbBottom);
				npdBalloon.setAlpha(alpha);
				npdBalloon.draw(c);
				tp.setAlpha(alpha);
				// save and restore keep the padding translation from leaking into the caller's
				// canvas.
				c.save();
				c.translate(bbLeft + rBalloonPadding.left, bbTop + rBalloonPadding.top);
				sl.draw(c);
				c.restore();
			}
			catch(Exception e) {}
		}
	}
}
