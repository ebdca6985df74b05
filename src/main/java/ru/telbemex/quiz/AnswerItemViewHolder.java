/*
 * Caches the four views of one answer row and fills them from an AnswerItem in update. The
 * positive and negative colours are static fields shared by all holders, read from App resources
 * by the constructor while color_positive is still negative.
 */
package ru.telbemex.quiz;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;

public class AnswerItemViewHolder {
	public TextView tvTitle;
	public TextView tvAnswer;
	public TextView tvBalanceChange;
	ImageView ivUserpic;
	
	static int color_positive = -1;
	static int color_negative = -1;

	public AnswerItemViewHolder(View v) {
		ivUserpic = (ImageView)v.findViewById(R.id.ivUserpic);
		tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		tvAnswer = (TextView)v.findViewById(R.id.tvAnswer);
		tvBalanceChange = (TextView)v.findViewById(R.id.tvBalanceChange);
		if (color_positive < 0) {
			Resources res = App.inst().getResources(); 
			color_positive = res.getColor(R.color.quiz_answer_color_positive);
			color_negative = res.getColor(R.color.quiz_answer_color_negative);
		}
	}
	
	public void update(AnswerItem item) {
		tvTitle.setText(item.title);
		tvAnswer.setText(item.text);
		// Only a positive balance gets a plus sign and the positive colour, e.g. 5 gives " (+5)",
		// while -3 gives " (-3)" and 0 gives " (0)", both in the negative colour.
		String sBalance = (item.balance > 0 ? " (+" : " (") + item.balance + ")";
		tvBalanceChange.setText(sBalance);
		tvBalanceChange.setTextColor(item.balance > 0 ? color_positive : color_negative);
	}
	
}
