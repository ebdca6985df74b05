/*
 * Shows a private conversation with one other user as an endlessly scrolling list of messages,
 * under a header for the local player and the opponent. On view creation it registers push
 * handlers for new messages and online status, marks the conversation read and asks for the
 * message count. That reply initialises the EndlessBidirectionalController, which then pages
 * messages in through onLoadMore and wgscPmGetMessages. Sending disables the input until the post
 * reply arrives, and sent or pushed messages are appended only when the list already shows its
 * end. Each reply carrying a user object refreshes the opponent header on the UI handler.
 */
package ru.telbemex.venturesomeclub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSClient;
import ru.telbemex.venturesomeclub.tools.EndlessBidirectionalController;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.ImageLoaderToImageView;
import ru.telbemex.venturesomeclub.tools.PmChatItem;
import ru.telbemex.venturesomeclub.tools.PmChatItemViewHolder;

public class PmChatFragment extends Fragment
{
	/**
	 * Returns null for an id of -1, so callers must check the result; any other id, including
	 * other negative ones, yields a fragment bound to that user.
	 */
	public static final PmChatFragment create(long opposeUserId)
	{
		PmChatFragment ret;
		if (opposeUserId==-1)
		{
			ret = null;
		}
		else
		{
			ret = new PmChatFragment();
			ret.opposeUserId = opposeUserId;
		}

		return ret;

	}

	WGSClient client;
	/**
	 * Id of the other participant, set only through create; it filters pushed messages and status
	 * updates and picks the left or right bubble layout.
	 */
	long opposeUserId;
	int userpic_wh;
	Bitmap defBitmap;
	EditText etMessage;
	Button bSend;
	ListView lv;
	ImageView
		ivPlayerUserpic, ivPlayerCup, ivPlayerMedal,
		ivOpposeUserpic, ivOpposeCup, ivOpposeMedal, ivOpposeStatus;
	TextView tvPlayerTitle, tvOpposeTitle;
	EndlessBidirectionalController<PmChatItem> ebc;
	ArrayList<PmChatItem> alciData = new ArrayList<PmChatItem>();
	WGSCallback wgscOnlineInfo = new WGSCallback()
	{
		@Override
		public void onMessage(JSONObject message)
		{
			try
			{

				// The online list is checked before the offline list, so an id found in both ends
				// up with the offline icon. Other users' ids are ignored, and any JSON error drops
				// the whole update silently.
				if (message.has("online"))
				{
					JSONArray ja = message.getJSONArray("online");
					for (int i=0; i<ja.length(); ++i)
					{
						if (ja.getLong(i) == opposeUserId)
						{

							ivOpposeStatus.setImageResource(R.drawable.status_online);
							break;
						}
					}
				}

				if (message.has("offline"))
				{
					JSONArray ja = message.getJSONArray("offline");
					for (int i=0; i<ja.length(); ++i)
					{
						if (ja.getLong(i) == opposeUserId)
						{

							ivOpposeStatus.setImageResource(R.drawable.status_offline);
							break;
						}
					}
				}
			}
			catch (Exception e)
			{};
		}
	};
	// index 1 is used for messages written by the opponent
	int[] ITEM_VIEW_TYPES = new int[]
	{
		R.layout.listitem_pmchat_left,
		R.layout.listitem_pmchat_right,
	};
	/**
	 * Callback handed over by the latest onLoadMore; only one is held, so the next get_messages
	 * reply is delivered to whichever load asked last.
	 */
	EndlessBidirectionalController.Callback lastLoadFinished;
	EndlessBidirectionalController.Events ebce = new EndlessBidirectionalController.Events()
	{

		@Override
		public void onLoadMore(EndlessBidirectionalController.Callback loadFinished, int first, int count)
		{
			lastLoadFinished = loadFinished;
			// The reply arrives in wgscPmGetMessages, which passes the parsed page to
			// lastLoadFinished.
			client.sendCommand("pm.get_messages", wgscPmGetMessages, true, "user_id", opposeUserId, "first", first, "count", count);
		}

		@Override
		public View onGetView(Adapter adapter, int position, View convertView,
				ViewGroup parent)
		{
			View v = convertView;
			PmChatItem item = (PmChatItem) adapter.getItem(position);
			
			// A layout is inflated only when there is no view to reuse. Reuse stays correct
			// because getItemViewType applies the same opponent test, so the list recycles only
			// views of the matching layout.
			if (v == null)
				v = LayoutInflater.from(getActivity()).inflate(ITEM_VIEW_TYPES[item.userId == opposeUserId ? 1 : 0], null);

			onUpdateView(item, v);

			return v;
		}

		@Override
		public void onUpdateView(Object _item, View view)
		{
			PmChatItem item = (PmChatItem)_item;

			// The holder is created once per inflated view and cached in its tag, so recycled
			// views reuse it.
			PmChatItemViewHolder civh = (PmChatItemViewHolder)view.getTag();
			
			if (civh == null)
			{
				civh = new PmChatItemViewHolder(view);
				view.setTag(civh);
			}

			civh.update(item);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Reads alciData directly, the same list the controller was built with, so position
			// must index into the loaded items.
			return alciData.get(position).userId == opposeUserId ? 1 : 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

	};

	WGSCallback wgscPmGetMessagesCount = new WGSCallback()
	{
		@Override
		public void onMessage(JSONObject data)
		{
			refreshUser(data);
			try
			{
				int cnt = data.getInt("count");

				// The second argument is the index of the last message; e.g. a count of 120 gives
				// init(120, 119). A reply without count throws, and init is never called.
				ebc.init(cnt, cnt-1);
			}
			catch (Exception e)
			{
			}
		}
	};

	WGSCallback wgscPmGetMessages = new WGSCallback()
	{

		@Override
		public void onMessage(JSONObject data)
		{
			Log.d("app", "wgscPmGetMessages data = " + data);
			refreshUser(data);
			ArrayList<PmChatItem> alci = new ArrayList<PmChatItem>();
			try
			{
				// Entries that fail to parse or parse to null are skipped, so a page can be
				// shorter than requested; a missing list still delivers an empty page.
				JSONArray jaList = data.getJSONArray("list");
				for (int i=0; i<jaList.length(); ++i)
				{
					try
					{
						PmChatItem ci = PmChatItem.fromJSON(jaList.getJSONObject(i));
						if (ci != null)
							alci.add(ci);
					}
					catch (Exception e)
					{}
				}
			}
			catch (Exception e)
			{}
			// Any failure here, such as no load having been started yet, is swallowed so that the
			// total below is still updated.
			try
				{lastLoadFinished.onLoadFinished(alci);}
			catch (Exception e)
				{}

			// Uses the server total when present, otherwise keeps the current total.
			ebc.update(data.optInt("count", ebc.getAllItemsCount()));
		}
	};

	View.OnClickListener oclSend = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Captured before the field is overwritten with the sending notice below.
			String text = etMessage.getText().toString();
			
			// Whitespace-only input is ignored. Otherwise the input and button stay disabled until
			// wgscPmPostMessage runs, and the untrimmed text is sent.
			if (text.trim().length() > 0)
			{
				etMessage.setText(R.string.pm_message_sending);
				etMessage.setEnabled(false);
				bSend.setEnabled(false);
				client.sendCommand("pm.post_message", wgscPmPostMessage, true, "user_id", opposeUserId, "text", text);
			}
		}
	};

	WGSCallback wgscPmPostMessage = new WGSCallback()
	{
		@Override
		public void onMessage(final JSONObject message)
		{
			ebc.postOnIdle(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						etMessage.setEnabled(true);
						bSend.setEnabled(true);
						etMessage.setText("");

						int lastItem = ebc.getAllItemsCount();
						// The total grows by one whether or not the item is shown; e.g. with 120
						// messages the total becomes 121 and the new message sits at index 120.
						ebc.update(lastItem+1);

						// The message is appended only when the loaded window already reaches the
						// end, and pointTo then moves to its index; otherwise it is left for
						// paging to fetch.
						if (ebc.isEndOfList())
						{
							ebc.appendToEnd(PmChatItem.fromJSON(message.getJSONObject("user_message")));
							ebc.pointTo(lastItem);
						}

						client.sendCommand("pm.mark_read", null, true, "user_id", opposeUserId);
					}
					catch (Exception e)
					{
						// Failures after the first three statements, such as a reply without
						// user_message, are only logged; the input is already re-enabled by then.
						Log.d("app", Log.getStackTraceString(e));
					}
				}
			});
		}
	};

	WGSCallback wgscPmMessage = new WGSCallback()
	{
		@Override
		public void onMessage(JSONObject message)
		{
			// Only messages from the current opponent are handled; a message without user_id reads
			// as -1, which create never binds to. Unlike the post reply, this runs without
			// postOnIdle.
			if (message.optLong("user_id", -1) == opposeUserId)
			{
				int lastItem = ebc.getAllItemsCount();
				ebc.update(lastItem+1);

				if (ebc.isEndOfList())
				{
					ebc.appendToEnd(PmChatItem.fromJSON(message));
					ebc.pointTo(lastItem);
				}

				client.sendCommand("pm.mark_read", null, true, "user_id", opposeUserId);
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		client = App.inst().client();
		// Avatar side in pixels, used both to scale the default picture and as the side requested
		// for each userpic.
		userpic_wh = getResources().getDimensionPixelSize(R.dimen.listitem_top_userpic_wh);
		defBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.def_userpic), userpic_wh, userpic_wh, true);	
		View v = inflater.inflate(R.layout.fragment_pm_chat, null, false);

		etMessage = (EditText)v.findViewById(R.id.etMessage);
		bSend = (Button)v.findViewById(R.id.bSend);
		bSend.setOnClickListener(oclSend);

		ivPlayerUserpic = (ImageView)v.findViewById(R.id.ivPlayerUserpic);
		ivPlayerCup = (ImageView)v.findViewById(R.id.ivPlayerCup);
		ivPlayerMedal = (ImageView)v.findViewById(R.id.ivPlayerMedal);
		tvPlayerTitle = (TextView)v.findViewById(R.id.tvPlayerTitle);

		lv = (ListView)v.findViewById(R.id.lv);
		lv.setEmptyView(v.findViewById(R.id.tvEmpty));
		// Built before any request is sent, because the count reply calls ebc.init.
		ebc = new EndlessBidirectionalController<PmChatItem>(getActivity(), lv, v.findViewById(R.id.pbLoadingTop), v.findViewById(R.id.pbLoadingBottom), ebce, 50, 100, alciData);

		ivOpposeUserpic = (ImageView)v.findViewById(R.id.ivOpposeUserpic);
		ivOpposeCup = (ImageView)v.findViewById(R.id.ivOpposeCup);
		ivOpposeMedal = (ImageView)v.findViewById(R.id.ivOpposeMedal);
		ivOpposeStatus = (ImageView)v.findViewById(R.id.ivOpposeStatus);
		tvOpposeTitle = (TextView)v.findViewById(R.id.tvOpposeTitle);

		setCupMedal(P.USERDATA.CUP, P.USERDATA.MEDAL, ivPlayerCup, ivPlayerMedal);
		tvPlayerTitle.setText(P.USERDATA.TITLE);
		ImageLoader.getImage(
			"http://images.example:19210/upic/d?id=" + P.USERDATA.USER_ID + "&side=" + userpic_wh + "&noborder=0",
			App.inst().uiHandler(),
			new ImageLoaderToImageView(App.inst().getResources(), ivPlayerUserpic, defBitmap, -1000),
			"Cache-Control","max-age=0"
		);	


		// -2 and -1 are the hidden values of setCupMedal, so the opponent shows no cup, no medal
		// and an empty title until refreshUser fills them.
		setCupMedal(-2, -1, ivOpposeCup, ivOpposeMedal);
		tvOpposeTitle.setText("");
		ImageLoader.getImage(
			"http://images.example:19210/upic/d?id=" + opposeUserId + "&side=" + userpic_wh + "&noborder=0",
			App.inst().uiHandler(),
			new ImageLoaderToImageView(App.inst().getResources(), ivOpposeUserpic, defBitmap, -1000),
			"Cache-Control","max-age=0"
		);	

		// Registered here and removed in onDestroyView, so pushes reach this fragment only while
		// its view exists.
		client.addServerCommand("pm.message", wgscPmMessage);
		client.addServerCommand("online.info", wgscOnlineInfo);

		// The count request goes last; its reply starts the controller, which then pages messages
		// in through onLoadMore.
		client.sendCommand("pm.mark_read", null, true, "user_id", opposeUserId);
		client.sendCommand("pm.get_messages", wgscPmGetMessagesCount, true, "user_id", opposeUserId, "option", "count");

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		client.removeServerCommand("pm.message", wgscPmMessage);
		client.removeServerCommand("online.info", wgscOnlineInfo);
	}

	/**
	 * A cup of -2 makes the cup INVISIBLE, keeping its space, while a medal of -1 makes the medal
	 * GONE so it takes none. Any other value indexes P.ACHIEVEMENTS_IMAGE and must be within its
	 * range.
	 */
	void setCupMedal(int cup, int medal, ImageView ivCup, ImageView ivMedal)
	{
		if (cup==-2)
		{
			ivCup.setVisibility(View.INVISIBLE);
		}
		else
		{
			ivCup.setVisibility(View.VISIBLE);
			ivCup.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[cup]);	
		}

		if (medal==-1)
		{
			ivMedal.setVisibility(View.GONE);
		}
		else
		{
			ivMedal.setVisibility(View.VISIBLE);
			ivMedal.setBackgroundResource(P.ACHIEVEMENTS_IMAGE[medal]);	
		}
	}

	/**
	 * Does nothing when the reply has no user object. The view work is posted to the UI handler.
	 * There, a missing user_title throws and skips the cup, medal and status updates too, while a
	 * missing cup, medal or online falls back to hidden, hidden and offline.
	 */
	void refreshUser(JSONObject data)
	{
		try
		{
			final JSONObject user = data.getJSONObject("user");

			App.inst().uiHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						tvOpposeTitle.setText(user.getString("user_title"));

						setCupMedal(user.optInt("cup", -2), user.optInt("medal", -1), ivOpposeCup, ivOpposeMedal);

						ivOpposeStatus.setImageResource(user.optBoolean("online", false) ? R.drawable.status_online : R.drawable.status_offline);
					}
					catch (Exception e){};
				}
			});

		}
		catch (Exception e){};
	}

}
