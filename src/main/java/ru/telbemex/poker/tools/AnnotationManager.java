/*
 * Keeps bitmap overlays, each centred on a point at its own scale, with an optional lifetime and
 * tag. addAnnotation replaces overlays sharing a non-negative tag, process counts lifetimes down
 * and drops expired ones, and paint draws the rest.
 */
package ru.telbemex.poker.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnnotationManager
{
private List<Annotation> annotations = new ArrayList<Annotation>();
public AnnotationManager()
	{
	pnt.setAlpha(255);
	}
/**
 * A null bitmap is ignored; a tag below 0 skips replacement, so untagged overlays pile up, and
 * duration Long.MAX_VALUE never expires.
 */
public void addAnnotation(Bitmap bitmap, int x, int y, float scale, long duration, int tag)
	{
	Log.d("app", "addAnnotation(" + bitmap + ", " + x + ", " + y + ", " + duration + ", " + tag + ")");
	if(bitmap instanceof Bitmap)
		{
		if(tag > -1)
			{
			ArrayList<Annotation> ald = new ArrayList<Annotation>();
			for(Annotation an: annotations)
				{
				if(an.tag == tag)
					ald.add(an);
				}
			if(ald.size() > 0)
				annotations.removeAll(ald);
			}
		annotations.add(new Annotation(bitmap, x, y, scale, duration, tag));
		}
	}
public void reset()
	{
	annotations.clear();
	}
public int process(long delta)
	{
	int processed = 0;
	List<Annotation> todel = new ArrayList<Annotation>();
	// Iterates over a copy and removes afterwards; returns how many overlays are still alive.
	for(Annotation ann: new ArrayList<Annotation>(annotations))
		{
		if(!ann.process(delta))
			todel.add(ann);
		else
			processed++;
		}
	if(todel.size() > 0)
		annotations.removeAll(todel);
	return processed;
	}
/**
 * Static, so every manager shares one Matrix and Paint; paint resets both per bitmap.
 */
protected static final Matrix mx = new Matrix();
protected static final Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
public void paint(Canvas c)
	{
	for(Annotation ann: new ArrayList<Annotation>(annotations))
		{
		mx.reset();
		// Scaling about (w2, h2) then shifting by (x - w2, y - h2) puts the centre at (x, y): a
		// 100x60 bitmap at (200, 100) maps (50, 30) to (200, 100) at any scale.
		mx.postScale(ann.scale, ann.scale, ann.w2, ann.h2);
		mx.postTranslate(ann.x - ann.w2, ann.y - ann.h2);
		pnt.setAlpha(255);
		c.drawBitmap(ann.bitmap, mx, pnt);
		}
	}
private class Annotation
	{
	public Bitmap bitmap;
	public int x;
	public int y;
	float scale;
	long duration;
	public int w2;
	public int h2;
	int tag;
	public Annotation(Bitmap bitmap, int x, int y, float scale, long duration, int tag)
		{
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.duration = duration;
		this.w2 = this.bitmap.getWidth() / 2;
		this.h2 = this.bitmap.getHeight() / 2;
		this.tag = tag;
		}
	public boolean process(long delta)
		{
		boolean ok = true;
		if(duration != Long.MAX_VALUE)
			{
			duration -= delta;
			if(duration <= 0)
				ok = false;
			}
		return ok;
		}
	}
}
