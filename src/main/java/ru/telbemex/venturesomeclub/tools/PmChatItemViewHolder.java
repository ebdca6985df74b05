/*
 * Binds a PmChatItem's text and a reformatted timestamp to the two TextViews of a chat row.
 */
package ru.telbemex.venturesomeclub.tools;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.R;

public class PmChatItemViewHolder {
	TextView tvTs;
	TextView tvText;

	public PmChatItemViewHolder(View v) {
		tvTs = (TextView) v.findViewById(R.id.tvTs);
		tvText = (TextView) v.findViewById(R.id.tvText);
	}

	public void update(PmChatItem item) {
		try {
			tvText.setText(item.text);
			String t = item.ts;
			// Expects ts to start with yyyyMMddHHmm and shows it as HH:mm dd.MM.yyyy. A shorter or
			// null ts throws, which is logged, and the text set above stays.
			tvTs.setText(t.substring(8, 10) + ":" + t.substring(10, 12) + " " + t.substring(6, 8) + "."
					+ t.substring(4, 6) + "." + t.substring(0, 4));
		} catch (Exception e) {
			Log.d("app", Log.getStackTraceString(e));
		}
	}
}
