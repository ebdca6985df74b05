/*
 * Lists the users the player has private conversations with, paging them in from pm.get_users
 * through an EndlessBidirectionalController. Online status pushes flip flags on loaded entries,
 * and each pushed private message re-fetches only its sender's entry through wgscPmGetUsersList2.
 * Tapping an entry opens PmChatActivity with request code 11, and an OK result refreshes that
 * entry the same way. If the hosting activity was started with an oppose_user_id extra, the chat
 * with that user opens at once on first creation.
 */
package ru.telbemex.venturesomeclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.EndlessBidirectionalController;
import ru.telbemex.venturesomeclub.tools.PmItem;
import ru.telbemex.venturesomeclub.tools.PmItemViewHolder;

public class PmFragment extends Fragment
{
	ArrayList<PmItem> altiData = new ArrayList<PmItem>();
	ListView lvPm;
	/**
	 * Callback from the most recent onLoadMore, consumed by wgscPmGetUsersList; only the latest
	 * one is kept.
	 */
	EndlessBidirectionalController.Callback lastLoadFinished; 
	EndlessBidirectionalController<PmItem> ebc;
	
	private final static int[] LISTITEM_TYPES = new int[]
	{
		R.layout.listitem1_pm,
		R.layout.listitem2_pm,
	};

	WGSCallback wgscOnlineInfo = new WGSCallback()
	{
		@Override
		public void onMessage(JSONObject message)
		{
			// Counts real flag changes so the list is redrawn only when something changed. Ids of
			// users not loaded, and entries already in the reported state, are skipped.
			int listChangesCount = 0;
			try
			{

				if (message.has("online"))
				{
					JSONArray ja = message.getJSONArray("online");
					for (int i=0; i<ja.length(); ++i)
					{
						PmItem pmItem = ebc.getItemById(ja.getLong(i));
						if (pmItem != null && !pmItem.isOnline)
						{
							pmItem.isOnline = true;
							++listChangesCount;
						}
					}
				}

				if (message.has("offline"))
				{
					JSONArray ja = message.getJSONArray("offline");
					for (int i=0; i<ja.length(); ++i)
					{
						PmItem pmItem = ebc.getItemById(ja.getLong(i));
						if (pmItem != null && pmItem.isOnline)
						{
							pmItem.isOnline = false;
							++listChangesCount;
						}
					}
				}

				if (listChangesCount > 0)
					ebc.update();
			}
			catch (Exception e)
			{};
		}
	};

	EndlessBidirectionalController.Events ebce = new EndlessBidirectionalController.Events()
	{

		@Override
		public void onLoadMore(EndlessBidirectionalController.Callback loadFinished, int first, int count)
		{
			Log.d("app", "PmFragment onLoadMore(..., " + first + ", " + count + ")");
			lastLoadFinished = loadFinished;
			App.inst().client().sendCommand("pm.get_users", wgscPmGetUsersList, true, "first", first, "count", count);
		}

		@Override
		public View onGetView(Adapter adapter, int position, View convertView,
				ViewGroup parent)
		{
			View v = convertView;

			if (v == null)
			{
				// Inflation uses the same parity rule as getItemViewType, so recycled views match
				// their row's layout.
				v = LayoutInflater.from(getActivity()).inflate(LISTITEM_TYPES[getItemViewType(position)], null);
			}

			onUpdateView(adapter.getItem(position), v);

			return v;
		}

		@Override
		public void onUpdateView(Object _item, View view)
		{
			PmItem item = (PmItem) _item;

			PmItemViewHolder pivh = (PmItemViewHolder)view.getTag();

			if (pivh == null)
			{
				pivh = new PmItemViewHolder(view);
				view.setTag(pivh);
			}

			pivh.update(item);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Rows alternate layouts by position; e.g. position 5 gives 1 and uses listitem2_pm.
			return position % 2;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

	};

	WGSCallback wgscPmGetUsersList = new WGSCallback()
	{

		@Override
		public void onMessage(JSONObject data)
		{
			Log.d("app", "wgscPmGetUsersList data = " + data);
			ArrayList<PmItem> alpi = new ArrayList<PmItem>();
			try
			{
				// Malformed entries and null results are dropped; a missing list still delivers an
				// empty page.
				JSONArray jaList = data.getJSONArray("list");
				for (int i=0; i<jaList.length(); ++i)
				{
					try
					{
						PmItem pi = PmItem.fromJson(jaList.getJSONObject(i));
						if (pi != null)
							alpi.add(pi);
					}
					catch (Exception e)
					{}
				}
			}
			catch (Exception e)
			{}

			try
			{
				Log.d("app", "alpi.size = " + alpi.size());
				// Failures, such as no load having started, are swallowed so the total below is
				// still updated. The server count is used when present, otherwise the current
				// total.
				lastLoadFinished.onLoadFinished(alpi);
			} catch (Exception e)
			{
			}

			ebc.update(data.optInt("count", ebc.getAllItemsCount()));
		}
	};

	AdapterView.OnItemClickListener oiclPm = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			PmItem pi = (PmItem) parent.getAdapter().getItem(position);
			Intent intent = new Intent(getActivity(), PmChatActivity.class);
			intent.putExtra("oppose_user_id", pi.userId);
			startActivityForResult(intent, 11);
		}
	};

	WGSCallback wgscPmGetUsersList2 = new WGSCallback()
	{

		@Override
		public void onMessage(JSONObject data)
		{
			Log.d("app", "wgscPmGetUsersList2 data = " + data);
			try
			{
				JSONArray jaList = data.getJSONArray("list");
				for (int i=0; i<jaList.length(); ++i)
				{
					try
					{
						// Each parsed entry goes to ebc.updateItem instead of being delivered as a
						// page, so no load callback is involved.
						ebc.updateItem(PmItem.fromJson(jaList.getJSONObject(i)));
					}
					catch (Exception e)
					{}
				}
			}
			catch (Exception e)
			{}

			ebc.update(data.optInt("count", ebc.getAllItemsCount()));
		}
	};

	WGSCallback wgscPmMessage = new WGSCallback()
	{
		@Override
		public void onMessage(JSONObject message)
		{
			// refresh the list entry of the user who sent the message
			try
			{
				// Asks for a single user by user_id; a message without user_id throws and is
				// ignored.
				App.inst().client().sendCommand("pm.get_users", wgscPmGetUsersList2, true, "user_id", message.getLong("user_id"));
			}
			catch (Exception e) {}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("app", "PmFragment.onCreateView");
		View v = inflater.inflate(R.layout.fragment_pm, container, false);

		lvPm = (ListView)v.findViewById(R.id.lvPm);
		lvPm.setEmptyView(v.findViewById(R.id.tvPmEmpty));
		lvPm.setOnItemClickListener(oiclPm);

		ebc = new EndlessBidirectionalController<PmItem>(getActivity(), lvPm, v.findViewById(R.id.pbLoadingTop), v.findViewById(R.id.pbLoadingBottom), ebce, 50, 100, altiData);

		// Starts with a provisional total of 1 at position 0; the count field of each pm.get_users
		// reply then replaces the total through update.
		ebc.init(1, 0);


		// Registered here and removed in onDestroyView, matching the view's lifetime.
		App.inst().client().addServerCommand("online.info", wgscOnlineInfo);
		App.inst().client().addServerCommand("pm.message", wgscPmMessage);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Runs only on first creation, so recreating with saved state does not reopen the chat. A
		// missing extra or an id of -1 opens nothing.
		if (savedInstanceState == null)
		{
			Intent data = getActivity().getIntent();
			if (data != null && data.hasExtra("oppose_user_id"))
			{
				long oppose_user_id = data.getLongExtra("oppose_user_id", -1);
				if (oppose_user_id > -1)
				{
					Intent intent = new Intent(getActivity(), PmChatActivity.class);
					intent.putExtra("oppose_user_id", oppose_user_id);
					startActivityForResult(intent, 11);	
				}
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		App.inst().client().removeServerCommand("online.info", wgscOnlineInfo);
		App.inst().client().removeServerCommand("pm.message", wgscPmMessage);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only OK results of the chat request are handled; an entry not yet loaded is not
		// refreshed.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK)
		{
			long oppose_user_id = data.getLongExtra("oppose_user_id", -1);
			PmItem item = ebc.getItemById(oppose_user_id);
			if (item != null)
				App.inst().client().sendCommand("pm.get_users", wgscPmGetUsersList2, true, "user_id", item.userId);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
