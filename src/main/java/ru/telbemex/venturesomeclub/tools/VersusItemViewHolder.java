/*
 * Holds the views of one head-to-head row and fills them from a VersusItem, showing a games count
 * instead of a rank. The constructor finds the child views. The first holder built also decodes
 * the default userpic at the listitem_top_userpic_wh size into static fields, and these are
 * separate from TopItemViewHolder's copies. update sets the text, online status and achievement
 * images, then requests the userpic asynchronously into ivUserpic, with defBitmap as the fallback
 * image.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;

public class VersusItemViewHolder{
	public VersusItemViewHolder(View v){
		ivUserpic = (ImageView) v.findViewById(R.id.ivUserpic);
		ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
		ivCup = (ImageView) v.findViewById(R.id.ivCup);
		ivMedal = (ImageView) v.findViewById(R.id.ivMedal);
		tvRankTitle = (TextView) v.findViewById(R.id.tvRankTitle);
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvGamesCount = (TextView) v.findViewById(R.id.tvGamesCount);
		// Runs only while defBitmap is null, so later holders reuse the cached bitmap and
		// userpicSide.
		if(defBitmap == null){
			Resources res = App.inst().getResources();
			userpicSide = res.getDimensionPixelSize(R.dimen.listitem_top_userpic_wh);
			defBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res, R.drawable.def_userpic),
				userpicSide,
				userpicSide,
				true);
		}
	}
	ImageView ivUserpic;
	ImageView ivStatus;
	ImageView ivCup;
	ImageView ivMedal;
	TextView tvGamesCount;
	TextView tvTitle;
	TextView tvRankTitle;
	/**
	 * Stays -1 until the first holder is built; update sends it as the side of the requested
	 * image.
	 */
	static int userpicSide = -1;
	static Bitmap defBitmap = null;

	public void update(final VersusItem item){
		// An exception, such as from a null view or item, stops the remaining steps, so the views
		// after it keep their previous content.
		try{
			// Concatenating with "" turns the long into text for setText.
			tvGamesCount.setText("" + item.gamesCount);
			tvTitle.setText(item.title);
			ivStatus.setImageResource(
				item.isOnline ? R.drawable.status_online : R.drawable.status_offline);
			// A missing cup keeps its space (INVISIBLE) while a missing medal collapses (GONE).
			// A value outside P.ACHIEVEMENTS_IMAGE counts as missing, so the rest of the row is
			// still updated.
			if(item.cup < 0 || item.cup >= P.ACHIEVEMENTS_IMAGE.length){
				ivCup.setVisibility(View.INVISIBLE);
				
			} else{
				ivCup.setVisibility(View.VISIBLE);
				ivCup.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[item.cup]);
			}
			if(item.medal < 0 || item.medal >= P.ACHIEVEMENTS_IMAGE.length){
				ivMedal.setVisibility(View.GONE);
			} else{
				ivMedal.setVisibility(View.VISIBLE);
				ivMedal.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[item.medal]);
			}
			// The level title is shown, but rank is not used by this holder.
			tvRankTitle.setText(item.level);
			// Asks for the bordered variant, noborder=0, and sends Cache-Control max-age=0 with
			// the request.
			ImageLoader.getImage(
				"http://club-server.example:19210/upic/d?id="
					+ item.userId + "&side=" + userpicSide + "&noborder=0",
				App.inst().uiHandler(),
				new ImageLoaderToImageView(
					App.inst().getResources(),
					ivUserpic,
					defBitmap,
					-1000),
				"Cache-Control", "max-age=0");
		}catch(Exception e){
		}
	}
}
