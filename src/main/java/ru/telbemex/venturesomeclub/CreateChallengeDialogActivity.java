/*
 * Collects the settings for a new game table and returns them to the caller as result extras.
 * Spinners are filled in onCreate and setGame from per-game and per-user tables, chosen by the
 * training mode. For poker the cash spinner drives the blind spinner through updateBlindOnCash.
 * The invite button opens InviteActivity with request code 5, and its JSON result is kept in a
 * static string. The start button validates the seat count, builds the result Intent and finishes.
 */
package ru.telbemex.venturesomeclub;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

import ru.telbemex.venturesomeclub.tools.TimerDialog;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class CreateChallengeDialogActivity extends WGSSecondaryActivity {
	int num;

	Spinner spGT;
	Spinner spTill;
	Spinner spPlrCount;
	Spinner spBet;
	Spinner spCash;
	Spinner spBlind;
	
	Switch swCall;
	
	TextView tvInvitedList;
	
	TableRow trGT, trTill, trPlrCount, trBet, trCash, trBlind, trCall;
	
	boolean isTraining;
    String mode;
    /**
     * Static, so the open-call switch keeps its last state across dialog instances; onCreate
     * restores it and oclStart stores it.
     */
    static boolean bCall = true;

	ArrayList<CharSequence> lcsBlindList;
	
	View.OnClickListener oclClose = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Each cash change rebuilds the blind list for that cash index, so the blind position never
	 * points into the previous cash level's row.
	 */
	AdapterView.OnItemSelectedListener oislCash = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateBlindOnCash(position);
			spBlind.setSelection(0);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	};

	/**
	 * The bet sent to InviteActivity comes from the cash spinner for poker and from the bet
	 * spinner otherwise, always from the user tables. Request code 5 is the one onActivityResult
	 * accepts.
	 */
	View.OnClickListener oclInvite = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long bet;

            if("poker".equals(P.GAMES.ID[num])) {
                bet = P.USERDATA.CASH_VALUES[spCash.getSelectedItemPosition()];
            } else {
                bet = P.USERDATA.BETS[spBet.getSelectedItemPosition()];
            }

            Intent intent = new Intent(CreateChallengeDialogActivity.this, InviteActivity.class);
            intent.putExtra("num", num);
            intent.putExtra("bet", bet);

            // An empty string means nothing has been invited, so no invite extra is sent in that
            // case.
            if(!"".equals(sInviteJson)) {
                intent.putExtra("invite", sInviteJson);
            }

            startActivityForResult(intent, 5);
		}
	};
	
	View.OnClickListener oclStart = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            try {
                String er = null;

                // Stored before validation, so the switch state is remembered even when the check
                // below rejects the start.
                bCall = swCall.isChecked();

                JSONArray ja = null;
                // An empty or malformed string leaves ja null, and invited_cnt becomes 0.
                try { ja = new JSONArray(sInviteJson); } catch (Exception e) { }

                int invited_cnt = ja==null ? 0 : ja.length();
                // PLAYER_COUNTS[num] is indexed by spinner position because setGame fills
                // spPlrCount in the same order. For example, choosing 4 players with the switch
                // off needs at least 3 invited entries (players_cnt-1).
                int players_cnt = P.GAMES.PLAYER_COUNTS[num][spPlrCount.getSelectedItemPosition()];

                // Without open call, the invited players must fill all seats
                if(!isTraining && !bCall && invited_cnt < players_cnt-1) {
                    er = getString(R.string.create_challenge_err1);
                }

                if(er == null) {
                    JSONArray jaInvite = new JSONArray();
                    if(invited_cnt > 0) {
                        for(int i=0; i<ja.length(); i++) {
                            // Only each invited object's "id" is forwarded. An entry without it
                            // throws into the outer catch, which only logs, so the dialog stays
                            // open.
                            jaInvite.put(ja.getJSONObject(i).getLong("id"));
                        }
                    }
                    Intent ret = new Intent();

                    ret.putExtra("game_id", P.GAMES.ID[num]);
                    ret.putExtra("gt", spGT.getSelectedItemPosition());
                    ret.putExtra("players_count", players_cnt);

                    if ("poker".equals(P.GAMES.ID[num])) {
                        ret.putExtra("cash", (isTraining?P.GAMES.TRAINING_CASH_VALUES:P.USERDATA.CASH_VALUES)[spCash.getSelectedItemPosition()]);
                        // Blinds are a two-level table: the row is the cash position and the
                        // column is the blind position, matching the list updateBlindOnCash built
                        // for that row.
                        ret.putExtra("blind", (isTraining?P.GAMES.TRAINING_BLINDS:P.USERDATA.BLINDS)[spCash.getSelectedItemPosition()][spBlind.getSelectedItemPosition()]);
                    } else {
                        // The cast widens the int bet so the extra is stored as a long.
                        ret.putExtra("bet", (long) (isTraining ? P.GAMES.TRAINING_BETS : P.USERDATA.BETS)[spBet.getSelectedItemPosition()]);
                    }

                    // till is 0 when setGame hid the row because this game has no play-till table.
                    ret.putExtra("till", trTill.getVisibility()==View.VISIBLE?P.GAMES.PLAYTILL_TABLE[num][spTill.getSelectedItemPosition()]:0);
                    // Training results carry neither an invite list nor the suitable flag.
                    if (!isTraining) {
                        ret.putExtra("invite", jaInvite.toString());
                        ret.putExtra("suitable", bCall ? 1 : 0);
                    }

                    ret.putExtra("mode", mode);

                    setResult(RESULT_OK, ret);
                    finish();
                } else {
                    new TimerDialog(
                            CreateChallengeDialogActivity.this,
                            getString(R.string.create_challenge_err),
                            er,
                            null,
                            getString(R.string.ok_time_btn),
                            TimerDialog.NO_ACTION,
                            null,
                            null,
                            null,
                            null,
                            true, TimerDialog.DEFAULT_DURATION
                    );
                }
            }
            catch (Exception e) {
                Log.d("app", Log.getStackTraceString(e));
                // Logs both positions because an out-of-range cash or blind index is one way to
                // reach this catch.
                Log.d("app", "spCash.getSelectedItemPosition() = " + spCash.getSelectedItemPosition() + ", spBlind.getSelectedItemPosition() = " + spBlind.getSelectedItemPosition());
            }
		}
	};

    /**
     * Static, so it survives recreation. onCreate reloads it from the intent only when
     * savedInstanceState is null, so a recreated dialog keeps the list picked earlier.
     */
    static String sInviteJson = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		num = intent.getIntExtra("num", 0);
		mode = intent.getStringExtra("mode");
		// Any mode other than "training", including a missing extra, counts as non-training.
		isTraining = "training".equals(mode);
        if(savedInstanceState == null) {
            sInviteJson = intent.getStringExtra("invite");
            if (sInviteJson == null) {
                sInviteJson = "";
            }
        }

		setContentView(R.layout.activity_create_challenge_dialog);

		ImageView iv = (ImageView)findViewById(R.id.ivCross);
		iv.setOnClickListener(oclClose);
		
		spGT = (Spinner)findViewById(R.id.spGT);
		spTill = (Spinner)findViewById(R.id.spTill);
		spPlrCount = (Spinner)findViewById(R.id.spPlrCount);
		spBet = (Spinner)findViewById(R.id.spBet);

        trBet       = (TableRow)findViewById(R.id.trBet);

        ArrayList<CharSequence> lcsBetList = new ArrayList<CharSequence>();
        for(int bet : isTraining ? P.GAMES.TRAINING_BETS : P.USERDATA.BETS) {
            lcsBetList.add("" + bet);
        }
        ArrayAdapter<CharSequence> spBetAdapter = prepareAdapter(lcsBetList);
        spBet.setAdapter(spBetAdapter);
        // Training opens on the game's default price index; otherwise the first bet is selected.
        spBet.setSelection( isTraining ? P.GAMES.TRAINING_DEFAULT_PRICE_ID[num] : 0 );

		trGT        = (TableRow)findViewById(R.id.trGT);
		trTill      = (TableRow)findViewById(R.id.trTill);
		trPlrCount  = (TableRow)findViewById(R.id.trPlrCount);

		trCall = (TableRow)findViewById(R.id.trCall);
		trBlind = (TableRow)findViewById(R.id.trBlind);

		spBlind = (Spinner)findViewById(R.id.spBlind);
		
		// Starts empty. The adapter holds this same list, so updateBlindOnCash can refill it in
		// place.
		lcsBlindList = new ArrayList<CharSequence>();
		ArrayAdapter<CharSequence> spBlindAdapter = prepareAdapter(lcsBlindList);
		spBlind.setAdapter(spBlindAdapter);

		trCash        = (TableRow)findViewById(R.id.trCash);
		spCash = (Spinner)findViewById(R.id.spCash);

        ArrayList<CharSequence> lcsCashList = new ArrayList<CharSequence>();
        for(long value : isTraining?P.GAMES.TRAINING_CASH_VALUES:P.USERDATA.CASH_VALUES) {
            lcsCashList.add("" + value);
        }
        ArrayAdapter<CharSequence> spCashAdapter = prepareAdapter(lcsCashList);
        spCash.setAdapter(spCashAdapter);
        spCash.setSelection(isTraining?P.GAMES.TRAINING_DEFAULT_PRICE_ID[num]:0);
		// The spinner reports its current selection once laid out, which fills the blind list for
		// the first time.
		spCash.setOnItemSelectedListener(oislCash);

		swCall = (Switch)findViewById(R.id.swCall);
		swCall.setChecked(bCall);
		
		tvInvitedList = (TextView)findViewById(R.id.tvInvitedList);
		tvInvitedList.setVisibility(isTraining ? View.GONE : View.VISIBLE);
		// Shows the titles of any invite list passed in, or the empty-invite text.
		setInviteJsonStr(sInviteJson);

        Button bInvite = (Button)findViewById(R.id.bInvite);
        bInvite.setOnClickListener(oclInvite);
		bInvite.setVisibility(isTraining ? View.GONE : View.VISIBLE);

        Button bStart = (Button)findViewById(R.id.bStart);
        bStart.setOnClickListener(oclStart);
		
		setGame(num);
	}
	
	/**
	 * Game index 3 shows cash and blind rows instead of the bet row. oclStart and oclInvite pick
	 * values by comparing the game id with "poker", so both checks must select the same game for
	 * the read values to match the visible rows.
	 */
	void setGame(int num) {
		// The row is hidden for a single game type, but the adapter is still filled, so position 0
		// is reported.
		trGT.setVisibility(P.GAMES.GAMETYPE_COUNTS[num]>1 ? View.VISIBLE : View.GONE);
		if(P.GAMES.GAMETYPE_COUNTS[num]>0) {
			List<String> ls = Arrays.asList( getResources().getStringArray(P.GAMES.GAMETYPE_ITEMS_ARRAY_ID[num]) );
			CharSequence[] cslist = ls.toArray(new CharSequence[ls.size()]);
			List<CharSequence> alcs = Arrays.asList(cslist);
			ArrayAdapter<CharSequence> adapter = prepareAdapter(alcs);
			spGT.setAdapter(adapter);
			spGT.setSelection(0);
		}

		trTill.setVisibility(P.GAMES.PLAYTILL_TABLE[num].length>0 ? View.VISIBLE : View.GONE);
		if(P.GAMES.PLAYTILL_TABLE[num].length>0) {
            ArrayList<CharSequence> lcsTillsList = new ArrayList<CharSequence>();
            for(int intill : P.GAMES.PLAYTILL_TABLE[num]) {
                lcsTillsList.add("" + intill);
            }
	    	ArrayAdapter<CharSequence> adapter = prepareAdapter(lcsTillsList);
			spTill.setAdapter(adapter);
			spTill.setSelection(0);
		}
		
		ArrayList<CharSequence> lcsPlrCountsList = new ArrayList<CharSequence>();
		for(int intpc : P.GAMES.PLAYER_COUNTS[num]) {
			lcsPlrCountsList.add("" + intpc);
		}
		ArrayAdapter<CharSequence> adapter = prepareAdapter(lcsPlrCountsList);
		spPlrCount.setAdapter(adapter);
		spPlrCount.setSelection(0);

        trBet.setVisibility(num==3?View.GONE:View.VISIBLE);
        trCash.setVisibility(num==3?View.VISIBLE:View.GONE);
		trBlind.setVisibility(num==3?View.VISIBLE:View.GONE);
		trCall.setVisibility(isTraining?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Clears and refills the list backing spBlind's adapter, then notifies it, instead of creating
	 * a new adapter.
	 */
	void updateBlindOnCash(int pos) {
		lcsBlindList.clear();
		for(long intb : isTraining?P.GAMES.TRAINING_BLINDS[pos]:P.USERDATA.BLINDS[pos]) {
			lcsBlindList.add("" + intb);
		}
		((ArrayAdapter)spBlind.getAdapter()).notifyDataSetChanged();
		spBlind.setSelection(0);
	}
	
	/**
	 * Every spinner in this dialog uses the same item and dropdown layouts.
	 */
	ArrayAdapter<CharSequence> prepareAdapter(List<CharSequence> objects) {
    	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item, R.id.spinner_item_text, objects);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
    	return adapter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result from the invite screen first clears the list. A missing or unparsable
		// extra leaves it empty, and other result codes keep the previous list.
		if(requestCode == 5 && resultCode == RESULT_OK) {
			sInviteJson = "";
			if(data != null && data.hasExtra("invite")) {
                if(setInviteJsonStr(data.getStringExtra("invite"))) {
                    sInviteJson = data.getStringExtra("invite");
                }
			}
		}
	}

    /**
     * Sets the empty-invite text first, so a parse failure leaves it showing and returns false.
     * For example, [{"title":"A"},{"title":"B"}] shows "A, B", while an empty array shows an empty
     * text and returns true.
     */
    boolean setInviteJsonStr(String sjson) {
        tvInvitedList.setText(R.string.invite_empty);
        boolean result = false;
        try {
            JSONArray ja = new JSONArray(sjson);
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<ja.length(); i++) {
				if(sb.length()>0) sb.append(", ");
				sb.append(ja.getJSONObject(i).getString("title"));
            }
            tvInvitedList.setText(sb.toString());
            result = true;
        } catch (Exception e) { }
        return result;
    }
}
