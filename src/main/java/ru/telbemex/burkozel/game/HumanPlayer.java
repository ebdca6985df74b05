/*
 * Relays game events from a GameJudge to a TablePainter3 screen for the local player; each
 * overridden callback first runs the GamePlayer base behaviour and then updates table state,
 * starts card animations or plays sounds. Dealing, trump reveal, moves and trick pickups become
 * animations, and annotations update the highlighted player and the per-place messages. At the end
 * of each round it fills a summary view and shows a TimerDialog whose button either resets the
 * table and asks the judge for the next round or, after the last round, finishes the activity.
 * gameStarted is true between gameStartRound and the following gameEndRound.
 */
package ru.telbemex.burkozel.game;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ru.telbemex.cardgames.tools.AnnotationAnim;
import ru.telbemex.cardgames.tools.SCard;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.tools.TimerDialog;

public class HumanPlayer extends GamePlayer {
    TablePainter3 table;
    Activity ga;
    static final int GS_WAITING = 0;
    static final int GS_GAME = 1;
    static final int GS_GAMEEND = 2;
    /**
     * Starts at -1 and is only ever set to 1, in gameEndRound, when the session is over and place
     * 0 has the lowest score; nothing shown sets it back.
     */
    public int game_result = -1;
    public boolean gameStarted = false;
    long bet;

    public HumanPlayer(Activity activity, GameJudge judge, TablePainter3 paintTable, long bet) {
        super(judge);
        this.ga = activity;
        this.table = paintTable;
        this.bet = bet;
        Log.d("app", "HumanPlayer(..., ..., ..., " + bet + ")");
    }

    @Override
    public void judgeInit(int playerNum) {
        super.judgeInit(playerNum);
        table.initTable(false);
    }

    @Override
    public void judgeOffersTurn(int turnNum, int combinationId) {
        super.judgeOffersTurn(turnNum, combinationId);
        table.initPlayerMove(turnNum, combinationId);
    }

    @Override
    public void judgeAnnotation(int place, int kind) {
        super.judgeAnnotation(place, kind);
        // Only a move annotation changes the highlighted current player; every kind still updates
        // the message below.
        if (kind == P.GFX.ANNOTATION_MOVE) {
            table.currentPlayerSelected = place;
        }
        // Places without a message slot are skipped. The text is the same for every kind: it is
        // looked up by the key burkozel_ann_move, with burkozel_ann_def as the fallback resource.
        if (table.playerMsgs[place] != null) {
            table.playerMsgs[place].message(App.resourceStr("burkozel_ann_move", R.string.burkozel_ann_def), false);
        }
    }

    @Override
    public void gameStartRound(int round) {
        super.gameStartRound(round);
        gameStarted = true;
    }

    /**
     * Holds isLast from the most recent gameEndRound.
     */
    boolean isGameEnded = false;

    TimerDialog.OnClickListener tdoclNextRound = new TimerDialog.OnClickListener() {
        public void OnClick(TimerDialog sender) {
            // The table is reset before the judge is asked for the next round under this player's
            // number.
            table.initTable(true);
            judge.playerNextRound(playerNum);
        }
    };

    TimerDialog.OnClickListener tdoclExit = new TimerDialog.OnClickListener() {
        public void OnClick(TimerDialog sender) {
            ga.finish();
        }
    };

    @Override
    public void gameEndRound(int[] playerPoints, boolean isLast) {
        super.gameEndRound(playerPoints, isLast);
        gameStarted = false;
        isGameEnded = isLast;

        //найдем проигравшего и победителя
        int minResultPlace = -1;
        int maxResultPlace = -1;
        // Ties are broken in opposite directions: the strict < keeps the first lowest place as
        // loser-of-points, and the >= keeps the last highest place. For example, points {30, 12,
        // 45} give minResultPlace 1 and maxResultPlace 2.
        for (int i=0; i<table.playerCount; i++) {
            if ((minResultPlace < 0) || (playerPoints[i] < playerPoints[minResultPlace])) minResultPlace = i;
            if ((maxResultPlace < 0) || (playerPoints[i] >= playerPoints[maxResultPlace])) maxResultPlace = i;
        }
        if (isLast) {
            //игрок на месте 0 с наименьшими очками выиграл партию
            if (minResultPlace == 0) {
                game_result = 1;
            }

        }

        Log.d("app", "minResultPlace = " + minResultPlace + ", maxResultPlace = " + maxResultPlace + ", game_result = " + game_result);

       //подготовка результатов
        int[] pln = new int[]{
                R.id.tvP1name,
                R.id.tvP2name,
                R.id.tvP3name,
                R.id.tvP4name};

        int[] pla = new int[]{
                R.id.tvP1award,
                R.id.tvP2award,
                R.id.tvP3award,
                R.id.tvP4award};
        int[] plp = new int[]{
                R.id.tvP1pts,
                R.id.tvP2pts,
                R.id.tvP3pts,
                R.id.tvP4pts};

        final View vSum = ga.getLayoutInflater().inflate(R.layout.burkozel_game_summary, null);
        // The loop always covers four rows, whatever the player count. Any exception, for example
        // from an index past the end of playerPoints, ends the filling silently and the dialog is
        // still shown with the rows filled so far.
        try {
            for (int i=0; i<pln.length; i++) {
                table.setPlaceResult(i, Integer.toString(playerPoints[i]));
                TextView tv = (TextView)vSum.findViewById(pln[i]);
                // Rows beyond table.playerCount are shown blank, with "-" in the award column.
                tv.setText(i<table.playerCount?table.sPlaceTitles[i]:"");

                // Exactly one place, the one with the fewest points, is shown as +bet, and every
                // other place as -bet; with bet 100 and three players that is one "100" and two
                // "-100".
                long paward = (i == minResultPlace)?bet:-bet;
                tv = (TextView)vSum.findViewById(pla[i]);
                tv.setText(i<table.playerCount?(""+paward):"-");
                tv = (TextView)vSum.findViewById(plp[i]);
                tv.setText(i<table.playerCount?(""+playerPoints[i]):"");
            }
        } catch (Exception e) {}
        TextView tvre = (TextView)vSum.findViewById(R.id.tvRoundEndText);
        tvre.setVisibility(View.INVISIBLE);

        // The last round offers only an exit button that finishes the activity; any other round
        // shows the summary text and a button that starts the next round.
        if (isLast) {
            //игровая сессия окончена
            new TimerDialog(ga,
                    ga.getString(R.string.gameend_caption),
                    null,
                    vSum,
                    ga.getString(R.string.gameend_exit_btn),
                    tdoclExit,
                    -1L);
        } else {
            //только окончен раунд игры
            new TimerDialog(ga,
                    ga.getString(R.string.roundend_caption),
                    ga.getString(R.string.roundend_summary_text),
                    vSum,
                    ga.getString(R.string.ok_time_btn),
                    tdoclNextRound,
                    -1L);
        }
    }

    @Override
    public void gameDeal(int playerNum, int card) {
        super.gameDeal(playerNum, card);
        // The current pack size is passed along with the dealt card's suit and value, which
        // GameJudge extracts from the card code.
        table.animCardPackPlayer(playerNum, GameJudge.cardSuit(card), GameJudge.cardValue(card), table.packCardsCount);
    }

    @Override
    public void gameTrumpReveal(int card) {
        super.gameTrumpReveal(card);
        // The trump is stored before place 0's hand is rebuilt, so the rebuild sees the new trump.
        table.trump = new SCard(GameJudge.cardSuit(card), GameJudge.cardValue(card), table.pack);
        table.rebuildPlayerHand(0);

        AnnotationAnim anim = new AnnotationAnim(
                -1,
                table.pack.getCardBySuitValue(table.trump.suit,
                        table.trump.value),
                table.screenWidth / 2,
                table.screenHeight / 2,
                -1,
                1
        );
        int anim_slot = table.animGetSlot();
        // When animGetSlot finds no free slot, the reveal animation is dropped, but the list is
        // still re-sorted and the sound still plays.
        if (anim_slot > -1) {
            table.anim[anim_slot] = anim;
        }
        table.animSortByOrder();
        table.sound(table.SOUND_REVEAL);
    }

    @Override
    public void gamePlayerTurns(int playerNum, int turn, int[] cards) {
        super.gamePlayerTurns(playerNum, turn, cards);
        table.turnNum = turn;

        table.toggleCombOff();
        table.resetDelay(0);

        // A null or empty card list only updates the turn number and resets combinations and
        // delay; otherwise each card is animated with its index within the move.
        if ((cards != null) && (cards.length > 0)) {
            for (int i=0; i < cards.length; i++) {
                table.animCardPlayerTable(
                        playerNum,
                        GameJudge.cardSuit(cards[i]),
                        GameJudge.cardValue(cards[i]),
                        turn,
                        i
                );
            }
        }
    }

    @Override
    public void gamePlayerGets(int playerNum) {
        super.gamePlayerGets(playerNum);
        // Cards are animated from the table to the player before the table card positions are
        // rebuilt without them.
        table.animCardTablePlayer(playerNum);
        table.resetDelay(0);
        table.buildTableCardPos(false);
        table.sound(table.SOUND_GET);
    }
}
