/*
 * Pre-renders a message as a bitmap of balloon plus text and shows it at full opacity for a fixed
 * time. message measures the text, sizes the layout, draws both into a new bitmap and restarts the
 * timer. process counts elapsed time up to the duration. paint draws the bitmap, optionally
 * rotated, until that duration passes. The hold is 1500 ms for plain messages and 5000 ms for chat
 * ones, and showLast re-shows the last chat text.
 */
package ru.telbemex.cardgames.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class BalloonChatMessage2 {
	
	private final TextPaint tp;
	
	private long
		pos, dur,
		SHOW_DURATION = 1500, //msec
		CHAT_DURATION = 5000;
	
	Bitmap bMessage = null;
	float angle = 0;
	String lastChatMsg = null;
	
	int x, y, maxTextWidth, minTextWidth;
	boolean bottomAlign;
	Rect rBalloonPadding;
	NinePatchDrawable npdBalloon;

	public BalloonChatMessage2(int left, int top, int width, float fontSize, boolean bottomAlign,
								Rect rBalloonPadding, NinePatchDrawable npdBalloon, float angle) {
		x = left;
		y = top;
        maxTextWidth = width - rBalloonPadding.left - rBalloonPadding.right;
        minTextWidth = npdBalloon.getMinimumWidth();
        this.rBalloonPadding = rBalloonPadding;
        this.npdBalloon = npdBalloon;
        this.angle = angle;
        this.bottomAlign = bottomAlign;
        
		tp = new TextPaint();
		tp.setColor(Color.BLACK);
		tp.setAlpha(255);
		tp.setTextSize(fontSize);
		tp.setAntiAlias(true);
		tp.setFilterBitmap(true);
        tp.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	public void recycle() {
		if(bMessage != null) try { bMessage.recycle(); } catch(Exception e) {}
	}
	
	public void message(String msg, boolean isChatMessage) {
		
		dur = isChatMessage ? CHAT_DURATION : SHOW_DURATION;
		pos = 0; //reset counter
		
		// The previous bitmap is recycled before a new one replaces it.
		if(bMessage != null) try { bMessage.recycle(); } catch(Exception e) {}
		bMessage = null;
		// Only chat messages are remembered for showLast; a null chat message clears it.
		if(isChatMessage) lastChatMsg = msg;
		if(msg != null) {
			//detect desired width
			Rect bnds = new Rect();
			tp.getTextBounds(msg, 0, msg.length(), bnds);
			int mtw = bnds.right - bnds.left; 
			// Only chat text is capped at the maximum width; plain messages may be wider.
			if(mtw > maxTextWidth && isChatMessage) mtw = maxTextWidth;
			// The nine-patch minimum width sets the floor, so short text still gets a full
			// balloon.
			if(mtw < minTextWidth) mtw = minTextWidth;
			//render message
			StaticLayout sl = new StaticLayout(msg, tp, mtw + mtw / 10, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
			int msgw = sl.getWidth() + rBalloonPadding.left + rBalloonPadding.right;
			int msgh = sl.getHeight() + rBalloonPadding.top + rBalloonPadding.bottom;
			bMessage = Bitmap.createBitmap(msgw, msgh, Bitmap.Config.ARGB_4444);
			Canvas bmc = new Canvas(bMessage);
			// The bitmap is cleared to transparent so areas outside the balloon shape stay
			// see-through.
			bmc.drawColor(0);
			npdBalloon.setBounds(0, 0, msgw, msgh);
			npdBalloon.draw(bmc);
			bmc.translate(rBalloonPadding.left, rBalloonPadding.top);
			sl.draw(bmc);
		}
	}
	
	public void showLast() {
		if(lastChatMsg != null)
			message(lastChatMsg, true);
	}
	
	public void process(long dms) {
		// pos stops growing at the duration, so paint stays off until the next message resets it.
		if(pos < dur)
			pos += dms;
	}
	
	public void paint(Canvas c, Matrix mat, Paint pnt) {
		if(bMessage != null && pos < dur) {
			pnt.setAlpha(255);
			mat.reset();
			// Rotation is applied about the origin before translation, so it pivots on the
			// bitmap's top-left corner.
			if(angle != 0) mat.postRotate(angle);
			int py = y;
			// With bottomAlign, y is the bottom edge and the bitmap is lifted by its height.
			if(bottomAlign) py -= bMessage.getHeight();
			mat.postTranslate(x, py);
			c.drawBitmap(bMessage, mat, pnt);
		}
	}
	
}
