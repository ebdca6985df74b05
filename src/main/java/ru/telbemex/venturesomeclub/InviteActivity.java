/*
 * Lets the user build a list of players to invite for one game and bet, starting from any invite
 * list passed in the intent. The available users come from the server page by page, filtered by
 * the text in etFilter. startSearch resets the list and asks for a user count. The count reply
 * initialises ebc, which then calls ebce.onLoadMore. That sends a user-list request, and its reply
 * hands the parsed items back through the stored lastLoadFinished callback. Taps move users
 * between the available and invited lists, and the Invite button returns the invited list as a
 * JSON string in the "invite" extra.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.EndlessBidirectionalController;
import ru.telbemex.venturesomeclub.tools.InviteAdapter;
import ru.telbemex.venturesomeclub.tools.InviteItem;
import ru.telbemex.venturesomeclub.tools.InviteItemViewHolder;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class InviteActivity extends WGSSecondaryActivity {

	/**
	 * Backing list for the endless available-users list; it is passed to ebc and cleared at the
	 * start of every search.
	 */
	ArrayList<InviteItem> aliiData				= new ArrayList<InviteItem>();
	/**
	 * Users chosen so far: seeded from the "invite" extra, shown by ia, changed by both item-click
	 * listeners and serialised by getInvitedStr.
	 */
	ArrayList<InviteItem> aliiInvited			= new ArrayList<InviteItem>();
	/**
	 * Index into P.GAMES.ID; it defaults to 0 when the extra is absent.
	 */
	int							num;
	long							bet;

	EditText					etFilter;
	EndlessBidirectionalController<InviteItem>	ebc;
	/**
	 * Filter sent with both server commands; null means no filter, and it always holds the trimmed
	 * form of the last search text.
	 */
	String						lastFilter				= null;

	InviteAdapter				ia;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		num = intent.getIntExtra("num", 0);
		bet = intent.getLongExtra("bet", 0);
		setContentView(R.layout.activity_invite_dialog);
		etFilter = (EditText) findViewById(R.id.etFilter);
		etFilter.addTextChangedListener(twFilter);

		ImageView iv = (ImageView) findViewById(R.id.ivCross);
		iv.setOnClickListener(oclClose);

		Button bInvite = (Button) findViewById(R.id.bInvite);
		bInvite.setOnClickListener(oclInvite);

		ListView lv = (ListView) findViewById(R.id.lvAvailable);
		lv.setEmptyView(findViewById(R.id.tvAvailableEmpty));
		lv.setOnItemClickListener(oiclAvailable);
		// The controller shares aliiData, shows the two progress views and calls back into ebce
		// for loading and for item views.
		ebc = new EndlessBidirectionalController<InviteItem>(this, lv,
			findViewById(R.id.pbLoadingTop),
			findViewById(R.id.pbLoadingBottom), ebce, 50, 100, aliiData);

		// Any failure while parsing the passed invite list stops the loop, keeping the items added
		// before it; a missing or bad extra therefore leaves the list short or empty.
		try {
			JSONArray ja = new JSONArray(intent.getStringExtra("invite"));
			for (int i = 0; i < ja.length(); i++) {
				aliiInvited.add(InviteItem.fromJson(ja.getJSONObject(i)));
			}
		} catch (Exception eig) {
		}
		ListView lvInvited = (ListView) findViewById(R.id.lvInvited);
		ia = new InviteAdapter(this, R.layout.listitem_invite_selected,
			aliiInvited);
		lvInvited.setAdapter(ia);
		lvInvited.setOnItemClickListener(oiclSelected);

		// The first search runs with no filter, so all available users are counted.
		startSearch(null);
	}

	/**
	 * Clears the old results and resets ebc before the new request, so stale rows are not shown
	 * while the count is loading. Blank text becomes null: "  ann " becomes "ann", and "   "
	 * becomes null.
	 */
	void startSearch(String newStr) {
		aliiData.clear();
		ebc.update(0);
		lastFilter = newStr == null ? null : newStr.trim();
		if ("".equals(lastFilter)) {
			lastFilter = null;
		}

		client.sendCommand("challenge.get_usercount", wgscChallengeGetUsercount,
			true, "title", lastFilter, "game_id", P.GAMES.ID[num], "bet", bet);
	}

	WGSCallback						wgscChallengeGetUsercount	= new WGSCallback() {

		@Override
		public void onMessage(JSONObject data) {
			try {
				int cnt = data.getInt("count");
				// A reply without an integer "count" throws, and the throw is ignored, so ebc is
				// not initialised and the list stays empty.
				ebc.init(cnt, 0);
			} catch (Exception ig) {
			}
		}
	};

	/**
	 * Only the most recent loadFinished callback is kept, and the next user-list reply completes
	 * whichever one was stored last.
	 */
	EndlessBidirectionalController.Callback	lastLoadFinished;

	EndlessBidirectionalController.Events	ebce					= new EndlessBidirectionalController.Events() {

																		@Override
																		public void onLoadMore(
																			EndlessBidirectionalController.Callback loadFinished,
																			int first,
																			int count) {
																			// Stored before the request is sent, so that
																			// wgscChallengeGetUserlist can complete this load
																			// when the reply arrives.
																			lastLoadFinished = loadFinished;
																			client.sendCommand(
																				"challenge.get_userlist",
																				wgscChallengeGetUserlist,
																				true,
																				"title",
																				lastFilter,
																				"game_id",
																				P.GAMES.ID[num],
																				"bet",
																				bet,
																				"first",
																				first,
																				"count",
																				count);
																		}

																		@Override
																		public View onGetView(
																			Adapter adapter,
																			int position,
																			View convertView,
																			ViewGroup parent) {
																			// Reuses convertView when the list offers one, and
																			// only inflates a new row otherwise.
																			View v = convertView;
																			if (v == null) {
																				v = LayoutInflater
																					.from(InviteActivity.this)
																					.inflate(
																						R.layout.listitem_invite_selected,
																						null);
																			}
																			onUpdateView(
																				adapter.getItem(position),
																				v);
																			return v;
																		}

																		@Override
																		public void onUpdateView(
																			Object _item,
																			View view) {
																			InviteItem item = (InviteItem) _item;
																			// The view holder is cached in the view's tag, so
																			// each recycled row builds it only once.
																			InviteItemViewHolder iivh = (InviteItemViewHolder) view
																				.getTag();
																			if (iivh == null) {
																				iivh = new InviteItemViewHolder(
																					view);
																				view.setTag(iivh);
																			}
																			iivh.update(item);
																		}

																		@Override
																		public int getItemViewType(
																			int position) {
																			return 0;
																		}

																		@Override
																		public int getViewTypeCount() {
																			return 1;
																		}

																	};

	WGSCallback						wgscChallengeGetUserlist	= new WGSCallback() {

		@Override
		public void onMessage(JSONObject data) {
			// Bad entries and null results are skipped one at a time; a missing "list" gives an
			// empty list, which is still passed on to the controller.
			ArrayList<InviteItem> alii = new ArrayList<InviteItem>();
			try {
				JSONArray jaList = data.getJSONArray("list");
				for (int i = 0; i < jaList.length(); i++) {
					try {
						InviteItem ii = InviteItem.fromJson(jaList
							.getJSONObject(i));
						if (ii != null) {
							alii.add(ii);
						}
					} catch (Exception igggg) {
					}
				}
			} catch (Exception iggg) {
			}

			try {
				lastLoadFinished.onLoadFinished(alii);
			} catch (Exception ggg) {
			}
			// The total comes from the reply's "count" when present; otherwise the controller's
			// current total, from getAllItemsCount, is passed back unchanged.
			ebc.update(data.optInt("count", ebc.getAllItemsCount()));
		}
	};

	AdapterView.OnItemClickListener	oiclAvailable			= new AdapterView.OnItemClickListener() {

																@Override
																public void onItemClick(
																	AdapterView<?> parent,
																	View view,
																	int position,
																	long id) {
																	// The tap is ignored if a user with the same id is
																	// already invited; otherwise a new InviteItem is
																	// built from userId, title and rankTitle and
																	// appended.
																	InviteItem ii = (InviteItem) parent
																		.getAdapter()
																		.getItem(
																			position);
																	if (ii instanceof InviteItem) {
																		for (InviteItem ii2 : aliiInvited) {
																			if (ii2
																				.getId() == ii
																				.getId()) {
																				return;
																			}
																		}

																		InviteItem iiNew = new InviteItem(
																			ii.userId,
																			ii.title,
																			ii.rankTitle);
																		aliiInvited
																			.add(iiNew);
																		ia
																			.notifyDataSetChanged();
																	}
																}

															};

	AdapterView.OnItemClickListener	oiclSelected			= new AdapterView.OnItemClickListener() {

																@Override
																public void onItemClick(
																	AdapterView<?> parent,
																	View view,
																	int position,
																	long id) {
																	// Removes by the tapped position, because the
																	// invited ListView is backed directly by
																	// aliiInvited; any failure is ignored.
																	try {
																		aliiInvited
																			.remove(position);
																		((InviteAdapter) parent
																			.getAdapter())
																			.notifyDataSetChanged();
																	} catch (Exception ig) {
																	}
																}
															};

	TextWatcher						twFilter				= new TextWatcher() {

																@Override
																public void onTextChanged(
																	CharSequence s,
																	int start,
																	int before,
																	int count) {
																}

																@Override
																public void beforeTextChanged(
																	CharSequence s,
																	int start,
																	int count,
																	int after) {
																}

																@Override
																public void afterTextChanged(
																	Editable s) {
																	// Compares the trimmed lastFilter with the raw text,
																	// so typing "ann " after "ann" still restarts the
																	// search, which trims it back to "ann".
																	if (!Tools
																		.objEquals(
																			lastFilter,
																			s
																				.toString())) {
																		startSearch(s
																			.toString());
																	}
																}
															};

	View.OnClickListener			oclClose				= new View.OnClickListener() {

																@Override
																public void onClick(
																	View v) {
																	// Closing returns no data, so the caller keeps its
																	// own invite list.
																	setResult(RESULT_CANCELED);
																	finish();
																}
															};

	View.OnClickListener			oclInvite				= new View.OnClickListener() {

																@Override
																public void onClick(
																	View v) {
																	// The result carries the full current invited list,
																	// not only the users added here.
																	Intent ret = new Intent();
																	ret.putExtra(
																		"invite",
																		getInvitedStr());
																	setResult(
																		RESULT_OK,
																		ret);
																	finish();
																}
															};

	/**
	 * Builds a JSON array with one object per invited user, holding the keys id, title and
	 * rank_title; an item that fails to serialise is skipped, and an empty list gives "[]".
	 */
	String getInvitedStr() {
		JSONArray ja = new JSONArray();
		for (InviteItem ii : aliiInvited) {
			try {
				ja.put(new JSONObject().put("id", ii.getId())
					.put("title", ii.title).put("rank_title", ii.rankTitle));
			} catch (Exception ig) {
			}
		}
		return ja.toString();
	}
}
