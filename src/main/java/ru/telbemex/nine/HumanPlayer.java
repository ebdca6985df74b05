/*
 * Connects the game judge's callbacks for the local player's seat to the activity's painter and
 * dialogs. When the judge offers a turn, it highlights the playable cards, shows a "your turn"
 * note and plays a sound. Move and pass annotations become seat messages, and played cards are
 * animated onto the table. At game end it fills a summary view with names and won or lost amounts
 * and shows it in a dialog whose button closes the activity. The activity reads game_result and
 * gameStarted.
 */
package ru.telbemex.nine;

import android.view.View;
import android.widget.TextView;

import ru.telbemex.nine.tools.Gfx;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.tools.TimerDialog;

public class HumanPlayer extends GamePlayer {
    LocalActivityGame lag;
    /**
     * Stays -1 unless seat 0 wins, which sets it to 1. The activity copies it into its result
     * intent in finish().
     */
    public int game_result = -1;
    /**
     * True only between gameStartGame and gameEndGame; the back button asks for confirmation only
     * while it is set.
     */
    public boolean gameStarted = false;

    /**
     * Goes through lag at click time, so it closes whichever activity setActivity bound last.
     */
    TimerDialog.OnClickListener tdoclExit = new TimerDialog.OnClickListener() {
        @Override
        public void OnClick(TimerDialog sender) {
            lag.finish();
        }
    };
    long bet;

    public HumanPlayer(LocalActivityGame la, GameJudge j, long bet) {
        super(j);
        setActivity(la);
        this.bet = bet;
    }

    /**
     * Rebinding lets the statically held player keep drawing into a recreated activity instead of
     * the destroyed one.
     */
    public void setActivity(LocalActivityGame la) {
        lag = la;
    }

    @Override
    public void judgeOffersTurn(int[]    possibleCards) {
        super.judgeOffersTurn(possibleCards);
        // The player's own turn always writes to message slot 0, matching its seat in the judge.
        lag.painter.selectedPlayerNum = playerNum;
        lag.painter.markPlayerPossibleCards(possibleCards);
        lag.painter.playerMsgs[0].message(App.resourceStr("nine_ann_your_turn", R.string.nine_ann_def), false);
        lag.painter.gfx.sound(Gfx.SOUND_YOURTURN);
    }

    @Override
    public void judgeAnnotation(int place, int kind) {
        super.judgeAnnotation(place, kind);
        String msg = null;
        if(kind == GameJudge.ANNOTATION_MOVE) {
            lag.painter.selectedPlayerNum = place;
            msg = App.resourceStr("nine_ann_move",  R.string.nine_ann_def);
        }
        if(kind == GameJudge.ANNOTATION_PASS) {
            // A pass gets the same AFTER_TURN_PAUSE delay as a human move, so the pass message
            // stays visible before play continues.
            judge.setPause(P.AFTER_TURN_PAUSE);
            msg = App.resourceStr("nine_ann_pass",  R.string.nine_ann_def);
        }
        // Only move and pass annotations produce a message; other kinds only reach the superclass.
        if(msg != null) lag.painter.playerMsgs[place].message(msg,   false);
    }

    @Override
    public void gameStartGame(int[] playerCards) {
        super.gameStartGame(playerCards);
        gameStarted = true;
        lag.painter.table.setPlayerCards(playerCards);
    }

    @Override
    public void gameEndGame(int[] playerPoints, int winnerPlace) {
        super.gameEndGame(playerPoints, winnerPlace);
        gameStarted = false;
        lag.painter.winnerPlace = winnerPlace;
        if(winnerPlace == 0) game_result = 1;

        // Four fixed rows of ids; rows at or beyond playersCount are filled with empty text.
        int[] pln = new int[] { R.id.tvP1name, R.id.tvP2name, R.id.tvP3name, R.id.tvP4name, };
        int[] plp = new int[] { R.id.tvP1pts, R.id.tvP2pts, R.id.tvP3pts, R.id.tvP4pts, };

        View vSum = lag.getLayoutInflater().inflate(R.layout.nine_game_summary, null);
        // Any failure while filling the summary is swallowed, so the dialog still appears with
        // whatever rows were set.
        try {
            TextView tvre = (TextView) vSum.findViewById(R.id.tvRoundEndText);
            tvre.setVisibility(View.INVISIBLE);
            long awd;
            for(int i=0; i<pln.length; i++) {
                TextView tv;
                tv = (TextView) vSum.findViewById(pln[i]);
                tv.setText(i < lag.tableData.playersCount ? lag.painter.sUserTitles[i] : "");
                // The winner shows +bet and every other seat -bet; with bet 100 and winnerPlace 2,
                // seat 2 shows "100" and the rest show "-100".
                awd = i == winnerPlace ? bet : -bet;
                tv = (TextView) vSum.findViewById(plp[i]);
                tv.setText(i < lag.tableData.playersCount ? awd + "" : "");
            }
        } catch (Exception e) {

        }

        new TimerDialog(lag, lag.getString(R.string.roundend_caption), null, vSum, lag.getString(R.string.gameend_exit_btn), tdoclExit, -1L);
    }

    @Override
    public void gamePlayerTurns(int playerNum, int card) {
        super.gamePlayerTurns(playerNum, card);
        // The highlight is cleared before the card animates, so no stale playable marks remain
        // after any seat's move.
        lag.painter.markPlayerPossibleCards(null);
        lag.painter.animCardPlayerToTable(playerNum, card);
    }

}
