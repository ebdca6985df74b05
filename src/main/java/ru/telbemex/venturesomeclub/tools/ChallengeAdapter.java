/*
 * List adapter for ChallengeItem rows that alternates between two layouts: even positions use the
 * first and odd positions the second. Rows are reused through a ChallengeItemViewHolder stored as
 * each view's tag. removeByChallengeId deletes one matching item by its challenge id.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.telbemex.venturesomeclub.R;

public class ChallengeAdapter extends ArrayAdapter<ChallengeItem>
{
	private static final int[] LISTITEM_TYPES = 
	{ 
		R.layout.listitem1_challenge, 
		R.layout.listitem2_challenge
	};

	private LayoutInflater mInflater;
	
	public ChallengeAdapter(Context context, List<ChallengeItem> data)
	{
		super(context, 0, data);
		mInflater = LayoutInflater.from(context);
	}

	
	@Override
	public int getItemViewType(int position)
	{
		// position % 2 yields 0 or 1, which matches getViewTypeCount and indexes LISTITEM_TYPES.
		// The list only passes back a convertView of the same type, so a recycled row already has
		// the right layout.
		return position % 2;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ChallengeItemViewHolder holder;
		
		if ( convertView == null )
		{
			// With a null parent, the layout's root layout parameters are not applied to the row.
			convertView = mInflater.inflate(LISTITEM_TYPES[getItemViewType(position)], null, false);
			holder = new ChallengeItemViewHolder(convertView);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ChallengeItemViewHolder) convertView.getTag();
		}
		
		holder.update(getItem(position));
		
		return convertView;
	}
	
	public boolean removeByChallengeId(String challenge_id)
	{
		boolean found = false;

		if ( challenge_id != null )
		{
			// The search runs from the end and stops at the first match, so only the last item
			// with that id is removed. A null id removes nothing and returns false.
			for( int i = getCount() - 1 ; i >= 0; -- i )
			{
				ChallengeItem ci = getItem(i);
	
				if ( challenge_id.equals(ci.challengeId) )
				{
					remove(ci);
					found = true;
					break;
				}
			}
		}
		
		return found;
	}
}
