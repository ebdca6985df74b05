/*
 * Binds a PmItem to a conversation-list row: counters from templated strings, online status, cup
 * and medal icons, a userpic fetched over HTTP, and the partner's last message. The default
 * userpic and its pixel side are static. They are built when the first holder is constructed and
 * shared by every later holder and by each userpic request.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;

public class PmItemViewHolder {
	/**
	 * Stays -1 until the first holder reads the dimension; the userpic URL sends this value as its
	 * side.
	 */
	static int userpicSide = -1;
	static Bitmap defBitmap = null;
	/**
	 * Resource templates in which ${count} is replaced by the item's counters in update.
	 */
	String sCount = App.inst().getString(R.string.pm_stat_msgs);
	String sNew = App.inst().getString(R.string.pm_stat_new);
	ImageView ivUserpic;
	ImageView ivStatus;
	ImageView ivCup;
	ImageView ivMedal;
	TextView tvRankTitle;
	TextView tvTitle;
	TextView tvMsgsCount;
	TextView tvMsgsNew;
	LinearLayout llLast;
	TextView tvLastText;
	TextView tvLastTs;

	public PmItemViewHolder(View v) {
		ivUserpic = (ImageView) v.findViewById(R.id.ivUserpic);
		ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
		ivCup = (ImageView) v.findViewById(R.id.ivCup);
		ivMedal = (ImageView) v.findViewById(R.id.ivMedal);
		tvRankTitle = (TextView) v.findViewById(R.id.tvRankTitle);
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvMsgsCount = (TextView) v.findViewById(R.id.tvMsgsCount);
		tvMsgsNew = (TextView) v.findViewById(R.id.tvMsgsNew);
		llLast = (LinearLayout) v.findViewById(R.id.llLast);
		tvLastText = (TextView) v.findViewById(R.id.tvLastText);
		tvLastTs = (TextView) v.findViewById(R.id.tvLastTs);

		if (defBitmap == null) {
			Resources res = App.inst().getResources();
			userpicSide = res.getDimensionPixelSize(R.dimen.listitem_top_userpic_wh);
			defBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.def_userpic), userpicSide,
					userpicSide, true);
		}
	}

	/**
	 * Any exception silently aborts the rest of the bind, so later views keep whatever a previous
	 * item put there.
	 */
	public void update(PmItem item) {
		try {
			tvMsgsCount.setText(sCount.replace("${count}", "" + item.msgsCount));
			tvMsgsNew.setText(sNew.replace("${count}", "" + item.msgsNew));
			tvTitle.setText(item.title);
			ivStatus.setImageResource(item.isOnline ? R.drawable.status_online : R.drawable.status_offline);
			// A missing cup turns INVISIBLE and keeps its layout space, whereas a missing medal
			// turns GONE and collapses.
			if (item.cup < 0 || item.cup >= P.ACHIEVEMENTS_IMAGE.length)
				ivCup.setVisibility(View.INVISIBLE);
			else {
				ivCup.setVisibility(View.VISIBLE);
				ivCup.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[item.cup]);
			}
			if (item.medal < 0 || item.medal >= P.ACHIEVEMENTS_IMAGE.length)
				ivMedal.setVisibility(View.GONE);
			else {
				ivMedal.setVisibility(View.VISIBLE);
				ivMedal.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[item.medal]);
			}
			tvRankTitle.setText(item.level);

			// update userpic
			String src1 = "http://userpics.example:19210/upic/d" + "?id=" + item.userId + "&side=" + userpicSide + "&noborder=0";
			ImageLoaderToImageView l = new ImageLoaderToImageView(App.inst().getResources(), ivUserpic, defBitmap, -1000);
			// The header pair Cache-Control: max-age=0 goes with the request, asking HTTP caches
			// to revalidate rather than serve a stored userpic.
			ImageLoader.getImage(src1, App.inst().uiHandler(), l, "Cache-Control", "max-age=0");

			// The block appears only when the last message's author is this partner and its text
			// exists; otherwise it collapses.
			if (item.userId == item.lastUserId && item.lastText != null) {
				llLast.setVisibility(View.VISIBLE);
				tvLastText.setText(item.lastText);
				String d = item.lastTs;
				if (d != null && d.length() >= 8) {
					// yyyyMMdd... -> dd.MM.yyyy
					d = d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(0, 4);
				} else {
					// A null timestamp or one shorter than 8 characters leaves the date blank
					// instead of throwing on substring.
					d = "";
				}
				tvLastTs.setText(d);
			} else {
				llLast.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

}
