/*
 * Draws the siteback nine-patch as a background into the given bounds, but only while enabled,
 * which starts out false. init must run before any enabled draw, because it decodes the bitmap and
 * builds the drawable, taking its padding from the nine-patch chunk.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import ru.telbemex.venturesomeclub.R;
import ru.telbemex.venturesomeclub.Tools;

public class Backing
{
	private boolean enabled;
	private NinePatchDrawable npdSiteback;
	
	public void init(Context context)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.siteback);
		byte[] chunk = bitmap.getNinePatchChunk();
		// Padding is read from the chunk so content insets match the stretchable areas marked in
		// the image.
		Rect rSiteback = Tools.getNinePatchPadding(chunk);
		npdSiteback = new NinePatchDrawable(context.getResources(), bitmap, chunk, rSiteback, null);
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public void draw(Canvas canvas, int left, int top, int right, int bottom)
	{
		if ( enabled )
		{
			npdSiteback.setBounds(left, top, right, bottom);
			npdSiteback.draw(canvas);
		}
	}
	
	public void draw(Canvas canvas, Rect rect)
	{
		if ( enabled )
		{
			npdSiteback.setBounds(rect);
			npdSiteback.draw(canvas);
		}
	}
}
