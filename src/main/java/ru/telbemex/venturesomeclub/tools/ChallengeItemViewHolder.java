/*
 * Caches the three text views of a challenge row and fills them from a ChallengeItem: creator
 * title, joined players over table size, and the stake, which for poker is the cash with the blind
 * in parentheses.
 */
package ru.telbemex.venturesomeclub.tools;

import android.view.View;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.R;

public class ChallengeItemViewHolder {
	public TextView tvCreator;
	public TextView tvCnt;
	public TextView tvBet;
	
	public ChallengeItemViewHolder(View v) {
		tvCreator = (TextView)v.findViewById(R.id.tvCreator);
		tvCnt = (TextView)v.findViewById(R.id.tvCnt);
		tvBet = (TextView)v.findViewById(R.id.tvBet);
	}
	
	public void update(ChallengeItem item) {
		try {
			tvCreator.setText(item.creatorTitle);
			// With 2 players of status 2 at a 4-seat table this shows "2 / 4".
			tvCnt.setText("" + item.playersJoined + " / " + item.playersCount);
			if ("poker".equals(item.gameId)) {
				tvBet.setText("" + item.cash + " (" + item.blind + ")");
			} else {
				tvBet.setText("" + item.bet);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
}
