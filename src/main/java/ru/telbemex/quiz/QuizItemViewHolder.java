/*
 * Holds the title, bet, bank and player-count views of one quiz row; update writes a QuizItem into
 * them, the ints as decimal text, with cnt shown as the player count.
 */
package ru.telbemex.quiz;

import android.view.View;
import android.widget.TextView;

import ru.telbemex.poker.R;

public class QuizItemViewHolder {
	public TextView tvTitle;
	public TextView tvBet;
	public TextView tvBank;
	public TextView tvPlayers;
	public QuizItemViewHolder(View v) {
		tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		tvBet = (TextView)v.findViewById(R.id.tvBet);
		tvBank = (TextView)v.findViewById(R.id.tvBank);
		tvPlayers = (TextView)v.findViewById(R.id.tvPlayers);
	}
	public void update(QuizItem qi) {
		tvTitle.setText(qi.quiz_title);
		tvBet.setText(""+qi.bet);
		tvBank.setText(""+qi.bank);
		tvPlayers.setText(""+qi.cnt);
	}
}
