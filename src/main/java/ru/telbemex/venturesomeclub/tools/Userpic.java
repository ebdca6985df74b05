/*
 * Fetches a user's picture, scales it, rounds its corners and hands it to a listener as a
 * Drawable. request picks the side length from the type and builds the query. Its callback makes
 * Small images circular before passing them to onImageLoaded. Only one listener is held;
 * unsubscribe clears it, and a load that finishes after that is logged and dropped.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;
import ru.telbemex.venturesomeclub.Tools;

public class Userpic{

	public enum UserpicTypes{
		Small,
		Full
	}
	
	public Resources getResources(){
		return App.inst().getResources();
	}

	// Load userpic of the current user
	public void request(final UserpicTypes type, final OnUserpicLoadedListener listener){
		request(
			P.USERDATA.USER_ID,
			type,
			listener);
	}
	// Load userpic of a specified user
	public void request(final long userpicUserId, final UserpicTypes type, final OnUserpicLoadedListener listener){
		// Captured as finals so the callback scales with the sizes chosen at request time.
		final int picside = getSideSize(type);
		final int cornerside = getCornerSize(type);
		final String noborder = type == UserpicTypes.Small ? "0" : "1";
		// Replaces any earlier listener, so an earlier request still loading will deliver to this
		// new listener.
		this.listener = listener;
		ImageLoader.getImage(
			"http://club-server.example:19210/upic/d?id="
			+ userpicUserId + "&side=" + picside + "&noborder=" + noborder,
			App.inst().uiHandler(),
			new ImageLoader.OnImageLoadedCallback(){
				@Override
				public void OnImageLoaded(final Bitmap _bitmap){
					Bitmap bitmap = _bitmap;
					if(type == UserpicTypes.Small){
						bitmap = Tools.getCircularBitmap(bitmap);
					}
					onImageLoaded(bitmap, picside, cornerside);
				}
			},
			"Cache-Control", "max-age=0");
	}

	private OnUserpicLoadedListener listener;

	private void onImageLoaded(final Bitmap _bitmap, final int picside, final int piccorner){
		if(listener == null){
			Log.w("Userpic", "userpic was loaded but no listeners");
			return;
		}
		try{
			Bitmap bitmap = _bitmap;
			// A null bitmap falls back to the default userpic, which is not scaled to picside.
			if(bitmap == null){
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.def_userpic);
			} else{
				final int width = bitmap.getWidth();
				final int height = bitmap.getHeight();
				int newWidth = 0;
				int newHeight = 0;
				// Fit the longer side into picside, keeping the aspect ratio
				if(width > height){
					newWidth = picside;
					// Example: picside 100 and a 200x150 image give 100x75; equal sides take the
					// else branch and become 100x100.
					newHeight = (int) ((float) picside / width * height);
				} else{
					newHeight = picside;
					newWidth = (int) ((float) picside / height * width);
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			}
			// The corner radius from getCornerSize is applied to both types.
			final Drawable userpic = new BitmapDrawable(getResources(),
					Tools.getRoundedCornerBitmap(bitmap, piccorner, true));
			listener.onUserpicLoaded(userpic);
		}catch(Exception e){
			Log.d("app", Log.getStackTraceString(e));
		}
		// Runs after every load, including failed ones.
		System.gc();
	}
	
	public void unsubscribe(){
		listener = null;
	}

	public interface OnUserpicLoadedListener{
		void onUserpicLoaded(final Drawable userpic);
	}
	
	/**
	 * Full uses userpic_wh and Small uses header_userpic_wh; the float dimension is truncated to
	 * int.
	 */
	private int getSideSize(final UserpicTypes type){
		int dimId = R.dimen.userpic_wh;
		if(type == UserpicTypes.Small){
			dimId = R.dimen.header_userpic_wh;
		}
		return (int) App.inst().getApplicationContext().getResources().getDimension(dimId);
	}
	/**
	 * Ignores type, so both sizes get the same corner radius.
	 */
	private int getCornerSize(final UserpicTypes type){
		int dimId = R.dimen.header_userpic_corner;
		return (int) App.inst().getApplicationContext().getResources().getDimension(dimId);
	}
}
