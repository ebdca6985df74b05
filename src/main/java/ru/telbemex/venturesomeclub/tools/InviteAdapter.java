/*
 * Adapter over a list of InviteItem. getView inflates a row only when the list offers no recycled
 * one, makes an InviteItemViewHolder for it and stores the holder as the tag. It then refreshes
 * the holder from the item at that position. The list given to the constructor is ArrayAdapter's
 * backing data.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the picked players. Each row is inflated once from layoutResId and then recycled, with its
 * view holder kept in the view tag.
 */
public class InviteAdapter extends ArrayAdapter<InviteItem>
{
	private LayoutInflater mInflater;
	private int layoutResId;

	public InviteAdapter(Context context, int layoutResId, List<InviteItem> data)
	{
		super(context, layoutResId, data);
		this.layoutResId = layoutResId;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		InviteItemViewHolder holder;

		if ( convertView == null )
		{
			// parent supplies the layout params. false keeps the row detached, because the list
			// adds the row itself.
			convertView = mInflater.inflate(layoutResId, parent, false);
			holder = new InviteItemViewHolder(convertView);

			convertView.setTag(holder);
		}
		else
		{
			// A recycled row always carries the holder that was set when it was inflated.
			holder = (InviteItemViewHolder) convertView.getTag();
		}

		holder.update(getItem(position));

		return convertView;
	}
}
