package ru.telbemex.quiz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.telbemex.poker.R;

/**
 * Lists the available quizzes. Rows are inflated from listitem_quiz once and then recycled, with
 * the QuizItemViewHolder kept in the view tag.
 */
public class QuizAdapter extends ArrayAdapter<QuizItem> {
	private LayoutInflater mInflater;
	
	// constructors
	public QuizAdapter(Context context, List<QuizItem> data) {
		super(context, 0, data); // '0' is the layoutResourceId and is safe to use because we override getView()
		this.mInflater = LayoutInflater.from(context);		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuizItemViewHolder holder = null;

		// Check to see if we can reuse convertView
		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.listitem_quiz, parent, false);
			holder = new QuizItemViewHolder(convertView);
			convertView.setTag(holder);
		} else { // Convert view has already been inflated, recycle view and holder instead
			// The tag is always set right after inflation above.
			holder = (QuizItemViewHolder)convertView.getTag();
		}
		
		// Update view holder values
		holder.update(getItem(position));
		
		// Return the recycled, or inflated, view
		return convertView;		
	}

}
