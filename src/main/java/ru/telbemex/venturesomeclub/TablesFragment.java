/*
 * Lists the open challenges for one game, picked by the index num from the fragment arguments, and
 * lets the user sort them by bet, create a table, join a challenge or start a training game.
 * Tapping a row sends "challenge.join"; status 0 opens ChallengeProgressActivity with the tapped
 * item's fields, and statuses 1301 to 1303 drop that row from the list. Training runs in three
 * steps: the training button opens CreateChallengeDialogActivity with request code 2, that result
 * sends "training.open", and its success reply opens the game's training activity with request
 * code 4. When request code 4 returns, "training.close" is sent with the saved training id and the
 * game result. A "location.info" server command updates static online counters; it is registered
 * in onCreateView and removed in onDestroyView.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.tools.AirPushHolder;
import ru.telbemex.venturesomeclub.tools.ChallengeAdapter;
import ru.telbemex.venturesomeclub.tools.ChallengeCreator;
import ru.telbemex.venturesomeclub.tools.ChallengeItem;
import ru.telbemex.venturesomeclub.tools.TimerDialog;

/* 
 * экран выбора стола
 */
public class TablesFragment extends Fragment {
	
	final boolean singleMode = !"root".equals("poker");		
	
	/**
	 * Index into the per-game arrays, read from the "num" argument in onCreateView; the click
	 * listeners and callbacks all rely on it being set there.
	 */
	int num;
	ListView lvChallenges;
	
	ChallengeCreator challengeCreator;
	Intent challengeCreateData = null;
	
	View.OnClickListener oclSortAsc = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sets the sort order and then refreshes the list for this game's id, so the new order
			// shows at once.
			P.CHALLENGES.sortOrder = P.CHALLENGES.sortBetAsc;
			P.CHALLENGES.updateDataSet(P.GAMES.ID[num]);
		}
	};
	
	View.OnClickListener oclSortDesc = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			P.CHALLENGES.sortOrder = P.CHALLENGES.sortBetDesc;
			P.CHALLENGES.updateDataSet(P.GAMES.ID[num]);
		}
	};
	
	View.OnClickListener oclCreateTable = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Whatever this dialog returns comes back through onActivityResult, which offers it to
			// challengeCreator before any other branch.
			challengeCreator.startChallengeDialog(null);
		}
	};
	
	View.OnClickListener oclTraining = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Training starts only when this game's start type is 0; any other value makes the
			// button do nothing. The request code 2 matches the training branch of
			// onActivityResult.
			if (P.GAMES.GAME_START_TYPE[num] == 0) {
				Intent in = new Intent(getActivity(), CreateChallengeDialogActivity.class);
				in.putExtra("mode", "training");
				in.putExtra("num", num);
				Tools.parentFragmentOf(TablesFragment.this).startActivityForResult(in, 2);
			}
		}
	};

	TextView tvOnline;
	TextView tvClubMembers;
	
	/**
	 * Static, so the last counts outlive a recreated fragment and setOnlineMembers can show them
	 * in onCreateView before the next "location.info" arrives.
	 */
	static long lastOnline = 0;
	static long lastClubMembers = 0;
	
	/**
	 * The row being joined; wgscChallengeJoin reads it when the reply comes, so a second tap
	 * before then replaces the item whose fields are sent on.
	 */
	ChallengeItem ciJoin = null;
	
	AdapterView.OnItemClickListener oiclChallenge = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ciJoin = ((ChallengeAdapter)parent.getAdapter()).getItem(position);			
			App.inst().client().sendCommand("challenge.join", wgscChallengeJoin, true,							
					"challenge_id", ciJoin.challengeId
					);
		}
	};

	WGSCallback wgscChallengeJoin = new WGSCallback() {
		@Override
		public void onMessage(final JSONObject message) {
			try {
				int status = message.getInt("status");						
				if(status==0) {
					Intent intent = new Intent(getActivity(), ChallengeProgressActivity.class);					
					intent.putExtra("challenge_id", message.getString("challenge_id"));
					intent.putExtra("game_id", ciJoin.gameId);
					intent.putExtra("gt", ciJoin.gt);
					intent.putExtra("till", ciJoin.till);
					intent.putExtra("players_count", ciJoin.playersCount);
					// Bet, cash and blind are cast so they are stored as long extras.
					intent.putExtra("bet", (long)ciJoin.bet);
					intent.putExtra("cash", (long)ciJoin.cash);
					intent.putExtra("blind", (long)ciJoin.blind);
					intent.putExtra("suitable", ciJoin.suitable);					
					startActivity(intent);
				} else {
					// For these three statuses the row is removed on the UI thread, and the list
					// is refreshed only if a row with that challenge_id was found. For any nonzero
					// status, a dialog appears only when getServerStatus returns a message.
					if(status==1301 || status==1302 || status==1303) {						
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ChallengeAdapter ca = (ChallengeAdapter)lvChallenges.getAdapter();
								if (ca.removeByChallengeId(message.optString("challenge_id"))) {
									ca.notifyDataSetChanged();
								}					
							}
						});						
					}
					String errMsg = P.TOOLS.getServerStatus(getActivity(), status);
					if(errMsg!=null)
						new TimerDialog(getActivity(), 
							getString(R.string.information_cap), errMsg, null, 
							getString(R.string.ok_time_btn), TimerDialog.NO_ACTION, TimerDialog.DEFAULT_DURATION);
				}
			} catch (Exception e) {
			}
		}
	};
	
	final WGSCallback wgscLocationInfo = new WGSCallback() {
		@Override
		public void onMessage(final JSONObject message) {
			
			// Counts update only in singleMode; a missing "cnt" or "club_users_cnt" field gives 0.
			if (singleMode)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						lastOnline = message.optLong("cnt", 0);
						lastClubMembers = message.optLong("club_users_cnt", 0);
					} catch (Exception e) {
					}
					setOnlineMembers();
				}
			});
			
		}
	};
	
	/**
	 * Set in onActivityResult just before "training.open" is sent. The callback below gets cashbet
	 * through its constructor, but it reads blind from this field when the reply arrives.
	 */
	long cashbet, blind;
	/**
	 * Callback for "training.open" that carries the settings chosen in the dialog, so they reach
	 * the training activity only after the server accepts.
	 */
	class WGSCallbackTrainingOpen implements WGSCallback {
		
		int gt;
		int players_count; 
		int till;
		long cashbet;
		
		public WGSCallbackTrainingOpen(int gt, int players_count, int till, long cashbet) {
			this.gt = gt;
			this.players_count = players_count; 
			this.till = till;
			this.cashbet = cashbet;
		}
		
		@Override
		public void onMessage(final JSONObject message) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (message.getInt("status") == 0) {
							// Saved for the "training.close" sent when request code 4 returns;
							// onSaveInstanceState keeps it across recreation.
							last_training_id = message.getString("training_id");
							
							Intent in = new Intent(getActivity(), P.GAMES.TRAINING_CLASSES[num]);
							in.putExtra("gt", gt);
							in.putExtra("players_count", players_count);
							in.putExtra("till", till);
							in.putExtra("cashbet", cashbet);
							// The same amount goes under both "cashbet" and "cash".
							in.putExtra("cash", cashbet);
							in.putExtra("blind", blind);
							Tools.parentFragmentOf(TablesFragment.this).startActivityForResult(in, 4);
						}
					} catch (Exception e) {
					}
				}
			});
		}
	};
	
	String last_training_id;

	/**
	 * Builds the fragment with the game index in its arguments. onCreateView reads "num" from
	 * them, so creating the fragment any other way leaves getArguments() null.
	 */
	public static final TablesFragment create(int num) {
		TablesFragment ret = new TablesFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		ret.setArguments(args);
		return ret;
	}
	
	/**
	 * The open training's id is kept over a recreation of the host, so the training.close sent
	 * when request code 4 returns still names it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			last_training_id = savedInstanceState.getString("training_id");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("training_id", last_training_id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read here rather than in onCreate, so num is set just before every listener below is
		// attached.
		num = getArguments().getInt("num");
		
		challengeCreator = new ChallengeCreator(this, num);
		
		View v = inflater.inflate(R.layout.fragment_tables, container, false);
		
		tvOnline = (TextView)v.findViewById(R.id.tvOnline);
		tvClubMembers = (TextView)v.findViewById(R.id.tvClubMembers);
		
		LinearLayout ll = (LinearLayout)v.findViewById(R.id.llGame);
		ll.setVisibility(singleMode ? View.VISIBLE : View.GONE);
		
		LinearLayout ll1 = (LinearLayout)v.findViewById(R.id.llStat);
		ll1.setVisibility(!singleMode ? View.GONE : View.VISIBLE);
		
		if (singleMode) {
			ImageView iv = (ImageView)v.findViewById(R.id.ivGameLogo);
			iv.setBackgroundResource(P.GAMES.LOGO[num]);
			TextView tv = (TextView)v.findViewById(R.id.tvGameTitle);
			tv.setText(P.GAMES.TITLE[num]);
		}
		
		lvChallenges = (ListView)v.findViewById(R.id.lvChallenges);
		lvChallenges.setEmptyView(v.findViewById(R.id.tvEmpty));
		lvChallenges.setOnItemClickListener(oiclChallenge);
		
		// The adapter and this game's id go into static fields so the list can be refreshed from
		// outside; onDestroyView clears both again.
		ChallengeAdapter ca = new ChallengeAdapter(getActivity(), P.CHALLENGES.requestChallengesList(P.GAMES.ID[num]));
		lvChallenges.setAdapter(ca);
		P.CHALLENGES.lastAdapter = ca;
		P.CHALLENGES.lastGameId = P.GAMES.ID[num];
		P.CHALLENGES.updateDataSet(P.GAMES.ID[num]);
						
		ImageView iv = (ImageView)v.findViewById(R.id.ivBetAsc);
		iv.setOnClickListener(oclSortAsc);
		
		iv = (ImageView)v.findViewById(R.id.ivBetDesc);
		iv.setOnClickListener(oclSortDesc);
		
		Button b = (Button)v.findViewById(R.id.bCreateTable);
		b.setOnClickListener(oclCreateTable);
		
		b = (Button)v.findViewById(R.id.bTraining);
		b.setOnClickListener(oclTraining);
		
		// Paired with removeServerCommand in onDestroyView, so the callback never outlives the
		// view it writes to.
		App.inst().client().addServerCommand("location.info", wgscLocationInfo);
		setOnlineMembers();
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		P.CHALLENGES.lastAdapter = null;
		P.CHALLENGES.lastGameId = null;
		App.inst().client().removeServerCommand("location.info", wgscLocationInfo);
		challengeCreator = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		Log.d("app", "TablesFragment onActivityResult("+requestCode+", "+resultCode+", "+data+")");

		// challengeCreator gets the first chance; when it handles the result, the training
		// branches are skipped.
		if (challengeCreator.processActivityResult(requestCode, resultCode, data)) {
			/*NOOP*/
		} else 
		if(requestCode ==2 && resultCode == Activity.RESULT_OK ) { 				// CreateChallengeDialogActivity - дополнительный параметры тренинга
			if ("training".equals(data.getStringExtra("mode"))) {					// только для тренинга
				Log.d("app", "gameRoom.num = "+num+", P.GAMES.TRAINING_CLASSES[gameRoom.num] = "+P.GAMES.TRAINING_CLASSES[num]);
				if (P.GAMES.TRAINING_CLASSES[num] != null){							// есть активити конкретной игры ?
					cashbet = (num == 3)? data.getLongExtra("cash", 0) : data.getLongExtra("bet", 0);	// для игры 3 ставка в поле cash, а не bet
					blind = data.getLongExtra("blind", 0);
					App.inst().client().sendCommand("training.open", 
							new WGSCallbackTrainingOpen(
									data.getIntExtra("gt", 0), 
									data.getIntExtra("players_count", 0), 
									data.getIntExtra("till", 0),
									cashbet),
							true, 
							"game_id", P.GAMES.ID[num], 
							"gt", data.getIntExtra("gt", 0), 
							"bet", cashbet);			
				}
			}
		} else if(requestCode ==4 ) { 												// вызов активити тренинга, получает результат
			try {
				// Both a missing result intent and a missing "game_result" extra give -1.
				int game_result = (data == null) ? -1 : data.getIntExtra("game_result", -1);
				Log.d("app", "game_result = "+game_result);
				App.inst().client().sendCommand("training.close", null, true, 
						"training_id", last_training_id,
						"result", game_result
						);
				
				// The host activity is cast to AirPushHolder; if that or the ad call throws, the
				// exception is only logged, and "training.close" has already been sent.
				P.INTERSTITIAL_ADS.setAirPushMain(((AirPushHolder)getActivity()).getAirPush());
				P.INTERSTITIAL_ADS.show(null);
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Writes the cached static counts into the two text views, only when singleMode is set.
	 */
	private void setOnlineMembers() {
		if (singleMode) {
			try{
				tvOnline.setText(""+lastOnline);
				tvClubMembers.setText(""+lastClubMembers);
			} catch (Exception e) {
			}
		}
	}
}
