/*
 * Generic BaseAdapter that keeps items in a list and implements the view-holder pattern. When no
 * recycled view is passed, getView builds a new row: createView inflates it, createHolder makes a
 * holder, bindViewToHolder looks up the child views once, and the holder is stored as the view's
 * tag. On every call, new or recycled, the holder gets the current position and bindHolderToObject
 * fills it from the item. populate replaces the contents and refreshes the list.
 */
package ru.telbemex.venturesomeclub.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Adapter<TObject, THolder extends Adapter.ViewHolder> extends BaseAdapter
{
	protected List<TObject> objects = new ArrayList<TObject>();
	
	/**
	 * This is the live list, so changes made through it are not shown until notifyDataSetChanged
	 * is called.
	 */
	public List<TObject> getObjects()
	{
		return objects;
	}
	
	public abstract View createView(LayoutInflater inflater, ViewGroup parent, int viewType);
	
	public static class ViewHolder
	{
		public View view;
		public int position;
		
		@SuppressWarnings("unchecked")
		public <T extends View> T findViewById(int id)
		{
			// view is set by getView before bindViewToHolder runs, so lookups are valid from that
			// point on.
			assert view != null;
			return (T) view.findViewById(id);
		}
		
		public void bind()
		{
		}
	}
	
	public abstract THolder createHolder(int viewType);
	
	public abstract void bindViewToHolder(View view, THolder holder, int viewType);
	
	public abstract void bindHolderToObject(THolder holder, TObject object, int viewType);
	
	public void populate(Collection<TObject> newObjects)
	{
		// Clearing first means that passing null simply empties the adapter.
		objects.clear();
		
		if ( newObjects != null )
		{
			objects.addAll(newObjects);
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return objects.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return objects.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Ids come from hashCode, so equal items share an id and uniqueness is not guaranteed.
		return objects.get(position).hashCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int viewType = getItemViewType(position);
		TObject object = objects.get(position);
		THolder holder;
		
		if ( convertView == null )
		{
			convertView = createView(LayoutInflater.from(parent.getContext()), parent, viewType);
			holder = createHolder(viewType);
			holder.view = convertView;
			bindViewToHolder(convertView, holder, viewType);
			convertView.setTag(holder);
		}
		
		// The tag is the holder created above or by an earlier call, so every convertView must
		// come from this adapter.
		holder = (THolder)convertView.getTag();
		holder.position = position;
		bindHolderToObject(holder, object, viewType);
		
		return convertView;
	}
}
