package ru.telbemex.quiz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.telbemex.poker.R;

/**
 * Lists the attempts on the current question. Each row is inflated once and then recycled, with
 * its view holder kept in the view tag.
 */
public class AnswerAdapter extends ArrayAdapter<AnswerItem> {
	private LayoutInflater mInflater;
	
	// constructors
	public AnswerAdapter(Context context, List<AnswerItem> data) {
		super(context, 0, data); // '0' is the layoutResourceId and is safe to use because we override getView()
		this.mInflater = LayoutInflater.from(context);		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnswerItemViewHolder holder = null;

		// Check to see if we can reuse convertView
		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.listitem_quiz_answer, parent, false);
			holder = new AnswerItemViewHolder(convertView);
			convertView.setTag(holder);
		} else { // Convert view has already been inflated, recycle view and holder instead
			// The tag is always set right after inflation above, so a recycled view carries its
			// holder.
			holder = (AnswerItemViewHolder)convertView.getTag();
		}
		
		// Update view holder values
		holder.update(getItem(position));
		
		// Return the recycled, or inflated, view
		return convertView;		
	}

}
