/*
 * Acts as the ImageLoader callback for one ImageView. The constructor shows the default picture at
 * once and claims the view through its tag. OnImageLoaded later swaps in the loaded picture only
 * if that claim still holds. show shapes every picture by corner before setting it as the
 * background, the default picture included.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import ru.telbemex.venturesomeclub.Tools;

/**
 * Puts a loaded picture into the background of an ImageView, showing defBitmap until it arrives
 * and when loading fails. A negative corner crops to a circle, a positive one rounds the corners
 * by that many pixels, zero leaves the picture as it is.
 */
public class ImageLoaderToImageView implements ImageLoader.OnImageLoadedCallback {
	private final Resources res;
	private final ImageView iv;
	private final Bitmap defBitmap;
	private final int corner;

	public ImageLoaderToImageView(Resources res, ImageView iv, Bitmap defBitmap, int corner) {
		this.res = res;
		this.iv = iv;
		this.defBitmap = defBitmap;
		this.corner = corner;
		// List rows are recycled: the view remembers its latest loader, and an older one that
		// finishes later is ignored.
		iv.setTag(this);
		show(defBitmap);
	}

	@Override
	public void OnImageLoaded(Bitmap bitmap) {
		// Compares identity with the tag: a newer loader built for the same view has replaced it.
		if (iv.getTag() == this) {
			show(bitmap != null ? bitmap : defBitmap);
		}
	}

	private void show(Bitmap b) {
		// A null default leaves the view's current background untouched.
		if (b == null) {
			return;
		}
		if (corner < 0) {
			b = Tools.getCircularBitmap(b);
		} else if (corner > 0) {
			b = Tools.getRoundedCornerBitmap(b, corner);
		}
		iv.setBackgroundDrawable(new BitmapDrawable(res, b));
	}
}
