/*
 * Runs an offline game in which the human sits at seat 0 and DummyPlayer opponents fill the
 * remaining seats. The judge and human player live in static fields, so a recreated activity
 * reuses them. A fresh start clears both, and onLoadFinish then builds a new game, while a
 * recreation only rebinds the player to the new instance. Every paint tick advances the judge, and
 * touches on the player's own cards submit turns. finish() returns the player's game_result in the
 * result intent.
 */
package ru.telbemex.nine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;

import ru.telbemex.nine.tools.BaseActivityGame;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.tools.ImageLoader;
import ru.telbemex.venturesomeclub.tools.TimerDialog;

public class LocalActivityGame extends BaseActivityGame {
    /**
     * Static so the game outlives a single activity instance; only a start without saved state
     * discards them.
     */
    static GameJudge judge;
    static HumanPlayer player;
    Intent  ret;
    @Override
    public void onCreate(Bundle sis) {
        if (sis == null) player = null;
        super.onCreate(sis);
        ret = new Intent();
        // The result is set once with the shared intent, so the extra added later in finish()
        // travels with it.
        setResult(RESULT_OK, ret);
        if (sis == null) {
            // Defaults to two players when the caller passes no count.
            int playersCount = getIntent().getIntExtra("players_count", 2);
            initTableData(playersCount, 0);
            // A null judge tells onLoadFinish to create a new game rather than rebind.
            judge = null;
        }
    }

    ImageLoader.OnImageLoadedCallback   iloilc = new ImageLoader.OnImageLoadedCallback() {
        @Override
        public void OnImageLoaded(Bitmap bitmap) {
            // A failed load (null bitmap) falls back to the default userpic; either way it is
            // cropped to a circle for seat 0.
            painter.setUserpic(0, Tools.getCircularBitmap(bitmap == null ? painter.bDefUserpic : bitmap));
        }
    };

    @Override
    public void onLoadFinish() {
        super.onLoadFinish();
        if(judge == null) {
            Intent intent = getIntent();
            String sOpponent = getString(R.string.opponent) + " ";
            painter.setUserTitle(0, ru.telbemex.venturesomeclub.P.USERDATA.TITLE);
            judge = new GameJudge(tableData.playersCount);
            // The stake comes from the "cashbet" extra, 0 if absent; HumanPlayer shows it as each
            // seat's gain or loss.
            player = new HumanPlayer(this, judge, intent.getLongExtra("cashbet", 0));
            judge.addPlayer(player);
            // Seats 1 to playersCount-1 get dummy players with the default userpic and a numbered
            // opponent title, e.g. seat 2 gets the opponent string followed by "2".
            for(int i=1; i<tableData.playersCount; i++) {
                judge.addPlayer(new DummyPlayer(judge));
                painter.setUserpic(i, painter.bDefUserpic);
                painter.setUserTitle(i, sOpponent + i);
            }
            // Started only after every seat is added, so the judge sees the full table.
            judge.start();

            // Requests seat 0's userpic at its scaled userpicSide with caching disabled; the
            // bitmap arrives in iloilc on the UI handler.
            String url = "http://userpics.example:19210/upic/d?id="+ru.telbemex.venturesomeclub.P.USERDATA.USER_ID+"&side="+ painter.playerSites[0].userpicSide +"&noborder=0";
            ImageLoader.getImage(url, App.inst().uiHandler(), iloilc, "Cache-Control", "max-age=0");

        }else {
            player.setActivity(this);
        }
    }

    TimerDialog.OnClickListener tdoclNineInterrupt = new TimerDialog.OnClickListener() {
        @Override
        public void OnClick(TimerDialog sender) {
            // Quitting a running game always reports -1, even if the player had been set as the
            // winner.
            player.game_result = -1;
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        if(player != null && player.gameStarted) new TimerDialog(this, getString(R.string.roundcancel_confirm_caption), getString(R.string.roundcancel_confirm_text), null, getString(R.string.roundcancel_confirm_btn_yes), tdoclNineInterrupt, getString(R.string.roundcancel_confirm_btn_no), TimerDialog.NO_ACTION, null, null, true, P.DEFAULT_DIALOG_DURATION);
        else super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean skip = false;
        // The painter returns -1 when the touch hits none of the player's cards.
        int cardNum = painter.calcPlayerCardsTouch(Math.round(event.getX()), Math.round(event.getY()));
        // Only a release over a card plays it, as seat 0, using the card value stored at that
        // index; the pause is set first so the move stays on screen.
        if(event.getAction() == MotionEvent.ACTION_UP && cardNum > -1) {
            skip = true;
            judge.setPause(P.AFTER_TURN_PAUSE);
            judge.playerTurn(0, tableData.playerCards[cardNum]);
        }
        // Consumed card touches skip the default handling.
        return skip ? true : super.onTouchEvent(event);
    }

    @Override
    public void onPaint() {
        super.onPaint();

        // The game advances from the paint loop: turn() then processPlayers() each frame, doing
        // nothing until onLoadFinish creates the judge.
        if(judge != null) {
            judge.turn();
            judge.processPlayers();
        }
    }

    @Override
    public void finish() {
        // player can still be null if the activity closes before loading finishes, in which case
        // no result extra is added.
        if (player != null) ret.putExtra("game_result", player.game_result);
        super.finish();
    }
}
