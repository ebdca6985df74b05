/*
 * Shows a ranked club list for one game type, selected by the index num, or for all types when num
 * is negative. The list pages in both directions around the player's own place. onCreateView asks
 * for the total count, and that reply starts the paging controller. The controller then asks for
 * pages through onLoadMore. Each club.ranks reply is handed to the callback saved in
 * lastLoadFinished. Server online.info pushes flip the rows' online flags, and tapping a row opens
 * a menu to view the profile, send a message or, when allowed, create a challenge.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.ChallengeCreator;
import ru.telbemex.venturesomeclub.tools.EndlessBidirectionalController;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.ImageLoaderToImageView;
import ru.telbemex.venturesomeclub.tools.TopItem;
import ru.telbemex.venturesomeclub.tools.TopItemViewHolder;
import ru.telbemex.venturesomeclub.tools.ViewProfileOrCreateChallengeMenu;

public class TopFragment extends Fragment {
	final private static int LISTITEM_TYPES[] = { R.layout.listitem1_top,
			R.layout.listitem2_top };

	int num;
	boolean canOfferChallenge;
	TextView tvPlayerPlace;
	ImageView ivPlayerUserpic;

	ListView lvTop;
	EndlessBidirectionalController<TopItem> ebc;
	ArrayList<TopItem> altiData = new ArrayList<TopItem>();
	ChallengeCreator challengeCreator = null;

	/**
	 * Use this factory so num is set before the fragment is shown.
	 */
	public final static TopFragment create(int num) {
		TopFragment ret = new TopFragment();
		ret.num = num;
		return ret;
	}

	/**
	 * A fragment that the system recreates is built without create(), so num comes back from the
	 * saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			num = savedInstanceState.getInt("num");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("num", num);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Challenges are offered only for a non-negative num whose play-class entry is set. Only
		// then is a ChallengeCreator built.
		canOfferChallenge = (num > -1 && P.GAMES.PLAY_CLASSES[num] != null);
		if (canOfferChallenge)
			challengeCreator = new ChallengeCreator(this, num);

		View v = inflater.inflate(R.layout.fragment_top, container, false);

		tvPlayerPlace = (TextView) v.findViewById(R.id.tvPlayerPlace);
		ivPlayerUserpic = (ImageView) v.findViewById(R.id.ivPlayerUserpic);

		lvTop = (ListView) v.findViewById(R.id.lvTop);
		lvTop.setEmptyView(v.findViewById(R.id.tvEmpty));
		lvTop.setOnItemClickListener(oiclTop);
		// The controller shares altiData as its backing list. The numbers 50 and 100 are passed as
		// its paging parameters.
		ebc = new EndlessBidirectionalController<TopItem>(getActivity(),
				lvTop, v.findViewById(R.id.pbLoadingTop), v
						.findViewById(R.id.pbLoadingBottom), ebce, 50, 100,
				altiData);
		// The count reply is what calls ebc.init, so the list does not start paging before it
		// arrives. With no game chosen (negative num) both requests go without game_type.
		App.inst()
				.client()
				.sendCommand("club.ranks_count", wgscClubRanks_count, true,
						"game_type", num > -1 ? P.GAMES.ID[num] : null);
		// Registered here and removed in onDestroyView, so pushes stop once the view is gone.
		App.inst().client().addServerCommand("online.info", wgscOnlineInfo);

		int top_player_userpic_wh = getResources().getDimensionPixelSize(
				R.dimen.top_player_userpic_wh);
		// The default userpic is scaled to the square size from resources and shown until the
		// download arrives.
		final Bitmap defBitmap = Bitmap.createScaledBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.def_userpic),
				top_player_userpic_wh, top_player_userpic_wh, true);
		ImageLoader.getImage("http://userpics.example:19210/upic/d?id="
				+ P.USERDATA.USER_ID + "&side=" + top_player_userpic_wh
				+ "&noborder=0", App.inst().uiHandler(),
				new ImageLoaderToImageView(App.inst().getResources(),
						ivPlayerUserpic, defBitmap, -1000), "Cache-Control",
				"max-age=0");

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		App.inst().client().removeServerCommand("online.info", wgscOnlineInfo);
		challengeCreator = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("app", "TopFragment onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		// The creator is null when challenges are not offered or after the view is destroyed, so
		// such results are dropped.
		if (challengeCreator != null) {
			challengeCreator.processActivityResult(requestCode, resultCode, data);
		}
	}

	WGSCallback wgscClubRanks_count = new WGSCallback() {
		@Override
		public void onMessage(JSONObject message) {
			Log.d("app", "wgscClubRanks_count message = " + message);
			try {
				int count = message.getInt("count");
				int pos = 0;
				// The player's rank is shown only when the list is non-empty and the reply
				// includes the player. Otherwise the place text is cleared and paging starts at
				// position 0.
				if (count > 0 && message.has("player")) {
					pos = message.getJSONObject("player").getInt("rank");
					final int rank = pos;
					// The rank text is posted to run when the controller is idle rather than set
					// right away.
					ebc.postOnIdle(new Runnable() {
						@Override
						public void run() {
							tvPlayerPlace.setText("" + rank);
						}
					});
				} else
					tvPlayerPlace.setText("");
				ebc.init(count, pos);
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		}
	};

	WGSCallback wgscOnlineInfo = new WGSCallback() {
		@Override
		public void onMessage(JSONObject message) {
			// Counts only rows whose flag actually changes, so the list is refreshed once and only
			// when needed.
			int listChangesCount = 0;
			try {
				if (message.has("online")) {
					JSONArray ja = message.getJSONArray("online");
					for (int i = 0; i < ja.length(); i++) {
						TopItem topItem = ebc.getItemById(ja.getLong(i));
						if (topItem != null && !topItem.isOnline) {
							topItem.isOnline = true;
							listChangesCount++;
						}
					}
				}
				if (message.has("offline")) {
					JSONArray ja = message.getJSONArray("offline");
					for (int i = 0; i < ja.length(); i++) {
						TopItem topItem = ebc.getItemById(ja.getLong(i));
						if (topItem != null && topItem.isOnline) {
							topItem.isOnline = false;
							listChangesCount++;
						}
					}
				}
				if (listChangesCount > 0)
					ebc.update();
			} catch (Exception e) {
			}
		}
	};

	EndlessBidirectionalController.Events ebce = new EndlessBidirectionalController.Events() {
		@Override
		public void onLoadMore(EndlessBidirectionalController.Callback loadFinished, int first, int count) {
			// Only the latest callback is kept, and the next club.ranks reply is delivered to it.
			lastLoadFinished = loadFinished;
			Log.d("app",
					"client.sendCommand(\"club.ranks\", wgscClubRanks, true, \"type\", \"location\", \"first\", "
							+ first + ", \"count\", " + count + ");");
			App.inst()
					.client()
					.sendCommand("club.ranks", wgscClubRanks, true,
							"game_type", num > -1 ? P.GAMES.ID[num] : null, "first", first,
							"count", count);
		}

		@Override
		public View onGetView(Adapter adapter, int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(
						LISTITEM_TYPES[getItemViewType(position)], null);
			}
			onUpdateView(adapter.getItem(position), v);
			return v;
		}

		@Override
		public void onUpdateView(Object _item, View view) {
			TopItem item = (TopItem) _item;
			// The view holder is cached in the view's tag, so recycled rows skip the lookups.
			TopItemViewHolder tivh = (TopItemViewHolder) view.getTag();
			if (tivh == null) {
				tivh = new TopItemViewHolder(view);
				view.setTag(tivh);
			}
			tivh.update(item);
		}

		@Override
		public int getItemViewType(int position) {
			// Even and odd positions alternate between the two layouts in LISTITEM_TYPES. This
			// needs getViewTypeCount to stay 2.
			return position % 2;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	};

	EndlessBidirectionalController.Callback lastLoadFinished;

	WGSCallback wgscClubRanks = new WGSCallback() {
		@Override
		public void onMessage(JSONObject data) {
			Log.d("app", "wgscClubRanks data = " + data);
			ArrayList<TopItem> alti = new ArrayList<TopItem>();
			try {
				JSONArray jaList = data.getJSONArray("top");
				// Entries that fail to parse or give null are skipped. The rest of the page is
				// still delivered.
				for (int i = 0; i < jaList.length(); i++) {
					try {
						TopItem ti = TopItem.fromJson(jaList.getJSONObject(i));
						if (ti != null)
							alti.add(ti);
					} catch (Exception e2) {
					}
				}
			} catch (Exception e1) {
			}
			try {
				Log.d("app", "alti.size = " + alti.size());
				lastLoadFinished.onLoadFinished(alti);
			} catch (Exception e2) {
			}
			// The reply's count updates the total. Without it the controller keeps its current
			// total.
			ebc.update(data.optInt("count", ebc.getAllItemsCount()));
		}
	};

	AdapterView.OnItemClickListener oiclTop = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			TopItem ti = (TopItem) parent.getAdapter().getItem(position);
			// challengeCreator may be null here, so onCreateChallenge checks it before use.
			ViewProfileOrCreateChallengeMenu.show(TopFragment.this, ti.userId,
					ti.title, ti.isOnline, canOfferChallenge, vpoccmsl);
		}
	};

	ViewProfileOrCreateChallengeMenu.SelectListener vpoccmsl = new ViewProfileOrCreateChallengeMenu.SelectListener() {
		@Override
		public void onViewProfile(long userId) {
			try {
				AccountActivity.start(getActivity(), userId);
			} catch (Exception ex) {
			}
		}

		@Override
		public void onSendMessage(long userId) {
			Intent intent = new Intent(getActivity(), PmActivity.class);
			intent.putExtra("oppose_user_id", userId);
			startActivity(intent);
		}

		@Override
		public void onCreateChallenge(JSONArray jaInvite) {
			if (challengeCreator != null)
				challengeCreator.startChallengeDialog(jaInvite);
		}
	};
}
