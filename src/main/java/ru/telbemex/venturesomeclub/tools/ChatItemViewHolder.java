/*
 * Caches the views of a chat row and fills them from a ChatItem. The first holder created loads
 * the default userpic, scaled to a square of chat_userpic_wh pixels, into static fields shared by
 * every holder. update sets the status icon, shows an error row for a placeholder item, or else
 * shows any cup and medal, the text, the sender's name and a formatted time, and then starts a
 * userpic load into ivUserpic.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;

public class ChatItemViewHolder {
	ImageView ivUserpic;
	ImageView ivStatus;
	ImageView ivCup;
	ImageView ivMedal;
	TextView tvUserTitle;
	TextView tvMessageTime;
	TextView tvMessageText;

	/**
	 * These statics are filled once, when bdDef is still null, and are then reused by every later
	 * instance.
	 */
	static public int userpicSide;
	static public Bitmap bDef = null;
	static public BitmapDrawable bdDef = null;

	public ChatItemViewHolder(View v) {
		ivUserpic = (ImageView)v.findViewById(R.id.ivUserpic);
		ivStatus = (ImageView)v.findViewById(R.id.ivStatus);
		ivCup = (ImageView)v.findViewById(R.id.ivCup);
		ivMedal = (ImageView)v.findViewById(R.id.ivMedal);
		tvUserTitle = (TextView)v.findViewById(R.id.tvUserTitle);
		tvMessageTime = (TextView)v.findViewById(R.id.tvMessageTime);
		tvMessageText = (TextView)v.findViewById(R.id.tvMessageText);
		
		if (bdDef == null) {
			Resources res = App.inst().getResources();
			userpicSide = res.getDimensionPixelSize(R.dimen.chat_userpic_wh);
			
			bDef = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(res, R.drawable.def_userpic),
					userpicSide, userpicSide, true);
			bdDef = new BitmapDrawable(res, bDef);
		}
	}
	
	public void update(ChatItem item) {
		try {
			ivStatus.setImageResource(item.isOnline ? R.drawable.status_online : R.drawable.status_offline);
			
			// The cup and medal are reset on each call, so an item without achievements does not
			// keep images from an earlier update of the same views.
			ivCup.setVisibility(View.INVISIBLE);
			ivMedal.setVisibility(View.GONE);

			// These checks match the placeholder that ChatItem.fromJSON returns after a parse
			// failure.
			if (item.num < 0 || item.userId < 0 || item.text == null || item.title == null) {
				ivUserpic.setBackgroundDrawable(bdDef);
				tvMessageText.setText(R.string.chat_message_error);
				tvUserTitle.setText("");
				tvMessageTime.setText("");
				return;
			}
			
			// -2 and -1 are fromJSON's defaults for no cup and no medal; a value outside
			// P.ACHIEVEMENTS_IMAGE is not shown either, so the rest of the row is still updated. A
			// hidden cup stays INVISIBLE and keeps its space; a hidden medal is GONE.
			if (item.cup >= 0 && item.cup < P.ACHIEVEMENTS_IMAGE.length) {
				ivCup.setVisibility(View.VISIBLE);
				ivCup.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[item.cup]);
			}
			
			if (item.medal >= 0 && item.medal < P.ACHIEVEMENTS_IMAGE.length) {
				ivMedal.setVisibility(View.VISIBLE);
				ivMedal.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[item.medal]);
			}

			tvMessageText.setText(item.text);
			tvUserTitle.setText(item.title);
			// The time yyyyMMddHHmm is shown as "HH:mm dd.MM.yyyy". A string shorter than 12
			// characters makes substring throw, which the catch below logs, so the userpic request
			// is skipped.
			String t = item.time;
			// время приходит как yyyyMMddHHmm...
			tvMessageTime.setText(t.substring(8, 10) + ":" + t.substring(10, 12) +
					" " + t.substring(6, 8) + "." + t.substring(4, 6) + "." + t.substring(0, 4));
			
			// The request is built from the sender's userId and userpicSide, so each userpic is
			// requested at the same square size as the default bitmap.
			ImageLoader.getImage("http://userpics.example:19210/upic/d?id=" + item.userId + "&side="+userpicSide+"&noborder=0",
					App.inst().uiHandler(),
					new ImageLoaderToImageView(App.inst().getResources(), ivUserpic, bDef, -1000),
					"Cache-Control", "max-age=0");
		} catch (Exception e) {
			// The stack trace is logged, and any views already set before the failure keep their
			// new values.
			Log.d("app", Log.getStackTraceString(e));
		}
	}
}
