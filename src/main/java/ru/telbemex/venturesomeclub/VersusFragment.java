/*
 * Shows a list of versus entries loaded from the game server in chunks, with each row bound
 * through VersusItemViewHolder. The EndlessBidirectionalController calls onLoadMore, which sends
 * club.get_versus_list. The reply callback parses the items and passes them back through the
 * stored loadFinished callback. While the view exists, online.info pushes flip isOnline on items
 * already loaded and then refresh the list. Tapping a row opens a menu to view the profile, send a
 * message or, when the chosen game is playable, start a challenge through ChallengeCreator, which
 * also receives activity results.
 */
package ru.telbemex.venturesomeclub;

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
import ru.telbemex.venturesomeclub.tools.ChallengeCreator;
import ru.telbemex.venturesomeclub.tools.EndlessBidirectionalController;
import ru.telbemex.venturesomeclub.tools.VersusItem;
import ru.telbemex.venturesomeclub.tools.VersusItemViewHolder;
import ru.telbemex.venturesomeclub.tools.ViewProfileOrCreateChallengeMenu;

public class VersusFragment extends Fragment {
	/**
	 * Index into the P.GAMES tables; -1 means no game is chosen, which both removes game_type from
	 * requests and rules out challenges.
	 */
	int num;
	/**
	 * A static factory is used because fragments are recreated through the no-arg constructor, so
	 * num cannot be a constructor argument.
	 */
	public static final VersusFragment create(int num) {
		VersusFragment ret = new VersusFragment();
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

	/**
	 * Layout per view type: getItemViewType returns position % 2, so rows alternate between these
	 * two layouts.
	 */
	private static final int[] LISTITEM_TYPES = {
		R.layout.listitem1_versus,
		R.layout.listitem2_versus
	};
	
	boolean canOfferChallenge;
	/**
	 * Handed to ebc in its constructor; nothing else in this fragment reads it.
	 */
	ArrayList<VersusItem> altiData = new ArrayList<VersusItem>();
	EndlessBidirectionalController<VersusItem> ebc;
	ListView lvVersus;

	ChallengeCreator challengeCreator = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("app", "VersusFragment.onCreateView");
		
		// Example: num = -1 gives false without indexing the array, because && short-circuits; num
		// = 2 gives true only if PLAY_CLASSES[2] is set.
		canOfferChallenge = num > -1 && P.GAMES.PLAY_CLASSES[num] != null;
		
		if (canOfferChallenge) {
			challengeCreator = new ChallengeCreator(this, num);
		}

		View v = inflater.inflate(R.layout.fragment_versus, container, false);

		lvVersus = (ListView) v.findViewById(R.id.lvVersus);
		lvVersus.setEmptyView(v.findViewById(R.id.tvVersusEmpty));
		lvVersus.setOnItemClickListener(oiclVersus);

		ebc = new EndlessBidirectionalController<VersusItem>(
			getActivity(), lvVersus, 
			v.findViewById(R.id.pbLoadingTop), v.findViewById(R.id.pbLoadingBottom),
			ebce,
			50, 100,
			altiData
		);
		ebc.init(1, 0);
		
		// Registered after ebc exists because the handler looks items up through ebc;
		// onDestroyView removes it so pushes stop once the view is gone.
		App.inst().client().addServerCommand("online.info", wgscOnlineInfo);
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		App.inst().client().removeServerCommand("online.info", wgscOnlineInfo);
		
		// While this is null, onCreateChallenge and onActivityResult do nothing, until the next
		// onCreateView builds a new creator.
		challengeCreator = null;
	}

	WGSCallback wgscOnlineInfo = new WGSCallback() {
		@Override
		public void onMessage(JSONObject message) {
			// Counts only real state changes, so a push naming users who are not loaded or are
			// already in that state triggers no refresh.
			int listChangesCount = 0;
			
			// Any JSON error ends processing quietly; changes already made stay, but update is
			// skipped.
			try {
				if (message.has("online")) {
					JSONArray ja = message.getJSONArray("online");
					for (int i = 0; i < ja.length(); i++) {
						VersusItem versusItem = ebc.getItemById(ja.getLong(i)); 
						if (versusItem != null && !versusItem.isOnline) {
							versusItem.isOnline = true;
							listChangesCount++;
						}
					}					
				}

				if (message.has("offline")) {
					JSONArray ja = message.getJSONArray("offline");
					for (int i = 0; i < ja.length(); i++) {
						VersusItem versusItem = ebc.getItemById(ja.getLong(i)); 
						if (versusItem != null && versusItem.isOnline) {
							versusItem.isOnline = false;
							listChangesCount++;
						}
					}					
				}
				
				if (listChangesCount > 0) {
					ebc.update();
				}
			} catch (Exception ex) {
			}
		}
	};
	
	/**
	 * Overwritten on every onLoadMore and used by the next list reply, so each reply finishes
	 * whichever load was requested last.
	 */
	EndlessBidirectionalController.Callback lastLoadFinished;
	EndlessBidirectionalController.Events ebce = new EndlessBidirectionalController.Events() {

		@Override
		public void onLoadMore(EndlessBidirectionalController.Callback loadFinished, int first, int count) {
			Log.d("app", "VersusFragment onLoadMore(..., "+first+", "+count+")");
			lastLoadFinished = loadFinished; 
			App.inst().client().sendCommand(
				"club.get_versus_list", 
				wgscGetVersusList, 
				true, 
				"game_type",
				num > -1 ? P.GAMES.ID[num] : null, // no game chosen: sent without game_type
				"first",
				first,
				"count",
				count
			);
		}

		@Override
		public View onGetView(Adapter adapter, int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Example: position 0 inflates listitem1_versus, position 1 listitem2_versus,
				// position 2 listitem1_versus again.
				v = LayoutInflater.from(getActivity()).inflate(LISTITEM_TYPES[getItemViewType(position)], null);
			}
			onUpdateView(adapter.getItem(position), v);
			
			return v;
		}

		@Override
		public void onUpdateView(Object itemObj, View view) {
			VersusItem item = (VersusItem) itemObj;
			// The holder is stored in the view tag on first bind, so recycled rows reuse it.
			VersusItemViewHolder vivh = (VersusItemViewHolder) view.getTag();
			
			if (vivh == null) {
				vivh = new VersusItemViewHolder(view);
				view.setTag(vivh);
			}
			
			vivh.update(item);
		}

		@Override
		public int getItemViewType(int position) {
			return position % 2;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
	};
	
	WGSCallback wgscGetVersusList = new WGSCallback() {
		@Override
		public void onMessage(JSONObject data) {
			Log.d("app", "wgscPmGetUsersList data = "+ data);

			// Entries that throw or parse to null are skipped, so one bad row does not drop the
			// whole reply; if "list" is missing, an empty list is delivered.
			ArrayList<VersusItem> alvi = new ArrayList<VersusItem>();
			try {
				JSONArray jaList = data.getJSONArray("list");
				for (int i = 0; i < jaList.length(); i++) {
					try {
						VersusItem vi = VersusItem.fromJson(jaList.getJSONObject(i));
						if (vi != null) {
							alvi.add(vi);
						}
					} catch (Exception ex) { 
					}
				}
			} catch (Exception ex) { 
			}

			try {
				Log.d("app", "alvi.size = " + alvi.size());
				// Errors from the finish callback are swallowed, so the count update below still
				// runs.
				lastLoadFinished.onLoadFinished(alvi);
			} catch (Exception ex) {
			}

			// Uses the server's "count" when present; otherwise it passes the controller's current
			// total unchanged.
			ebc.update(data.optInt("count", ebc.getAllItemsCount()));
		}
	};

	AdapterView.OnItemClickListener oiclVersus = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
			VersusItem vi = (VersusItem) parent.getAdapter().getItem(position);
			ViewProfileOrCreateChallengeMenu.show(
				VersusFragment.this, 
				vi.userId,
				vi.title,
				vi.isOnline,
				canOfferChallenge,
				vpoccmsl
			);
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
			// Null when the game cannot be played or after the view was destroyed.
			if (challengeCreator != null) {
				challengeCreator.startChallengeDialog(jaInvite);
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("app", "VersusFragment onActivityResult("+requestCode+", "+resultCode+", "+data+")");
		// Results are forwarded only while a creator exists, so they are dropped when no game is
		// playable or after onDestroyView.
		if (challengeCreator != null) {
			challengeCreator.processActivityResult(requestCode, resultCode, data);
		}
	}
}
