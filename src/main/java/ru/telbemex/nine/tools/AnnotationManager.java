/*
 * Keeps a list of timed bitmap overlays drawn on a canvas. addAnnotation inserts one and first
 * drops any existing ones with the same non-negative tag. process counts down each lifetime by the
 * tick length and removes expired entries. paint draws each bitmap scaled about its own centre so
 * that the centre lands on its x,y. The static Matrix and Paint are shared by all instances and
 * set again before every draw.
 */
package ru.telbemex.nine.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnnotationManager {
	/**
	 * Static, so shared by every manager; paint resets it for each annotation so no transform
	 * carries over from the previous one.
	 */
	protected final static Matrix mx = new Matrix();
	protected final static Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	private List<Annotation> annotations = new ArrayList<Annotation>();
	
	public AnnotationManager() {
		pnt.setAlpha(255);
	}
	
	public void addAnnotation(Bitmap bitmap, int x, int y, float scale, long duration, int tag) {
		Log.d("app", "addAnnotation(" + bitmap + ", " + x + ", " + y + ", " + duration + ", " + tag + ")");
		if (bitmap instanceof Bitmap) {
			// A tag below 0 disables replacement. Matches are collected first and removed
			// afterwards, because removing inside the for-each would break the iteration.
			if (tag > -1) {ArrayList<Annotation> ald = new ArrayList<Annotation>();
				for (Annotation an : annotations) {
					if (an.tag == tag) {
						ald.add(an);
					}
				}
				if (ald.size() > 0)
					annotations.removeAll(ald);
			}
			annotations.add(new Annotation(bitmap, x, y, scale, duration, tag));
		}
	}
	
	public void reset() {
		annotations.clear();
	}
	
	public void process(long delta) {
		List<Annotation> todel = new ArrayList<Annotation>();
		for (Annotation ann : annotations) {
			if (!ann.process(delta)) {
				todel.add(ann);
			}
		}
		if (todel.size() > 0) {
			annotations.removeAll(todel);
		}	
	}
	
	public void paint(Canvas c) {
		for (Annotation ann : annotations) {
			mx.reset();
			// Example: a 100x60 bitmap has w2=50, h2=30; scale 2 about (50,30) keeps that centre
			// fixed, then translating by (x-50, y-30) with x=200, y=100 puts the centre at
			// (200,100).
			mx.postScale(ann.scale, ann.scale, ann.w2, ann.h2);
			mx.postTranslate(ann.x - ann.w2, ann.y - ann.h2);
			pnt.setAlpha(0xff);
			c.drawBitmap(ann.bitmap, mx, pnt);
		}
	}
	
	private class Annotation {
		public Bitmap bitmap;
		public int x, y;
		float scale;
		long duration;
		public int w2, h2;
		int tag;
		public Annotation(Bitmap bitmap, int x, int y, float scale, long duration, int tag) {
			super();
			this.bitmap = bitmap;
			this.x = x;
			this.y = y;
			this.scale = scale;
			this.duration = duration;
			w2 = this.bitmap.getWidth() / 2;
			h2 = this.bitmap.getHeight() / 2;
			this.tag = tag;
		}
		public boolean process(long delta) {
			boolean alive = true;
			// Long.MAX_VALUE marks an annotation that never expires; otherwise duration 1000 with
			// ticks of 400 goes 600, 200, -200 and is removed on the third tick.
			if (duration != Long.MAX_VALUE) {
				duration -= delta;
				if (duration <= 0) {
					alive = false;
				}
			}
			return alive;
		}
	}
}
