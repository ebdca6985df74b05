/*
 * Adds a per-move countdown for online play. When a user move is prepared and a timeout is set,
 * the table painter starts a timer, and any player action clears it. Countdowns are held back from
 * each hand's start until a big blind action is seen, so blind posting starts no timer.
 */
package ru.telbemex.poker.game;

import java.math.BigDecimal;
import java.util.List;

import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.actions.Action;

import ru.telbemex.poker.tools.TableData;
import ru.telbemex.poker.ui.TablePainter;

public class OnlineUiClient extends UiClient {

    /**
     * Sentinel for no timer; setMoveTimeout(-1) has the same effect as disableMoveTimeout.
     */
    private static final long NO_TIMEOUT = -1;

    private long timeout = NO_TIMEOUT;
    private boolean isTimeoutBlocked = false;

    public OnlineUiClient(UiHandler handler, TableData tableData, TablePainter table) {
        super(handler, tableData, table);
    }

    @Override
    protected void onUserMovePrepared(Player userPlayer, int playerPosition) {
        super.onUserMovePrepared(userPlayer, playerPosition);
        if (timeout != NO_TIMEOUT && !isTimeoutBlocked) {
            // The timer runs from the current wall-clock time for the seat about to move.
            table.initTimeout(playerPosition, timeout, System.currentTimeMillis());
        }
    }

    public void disableMoveTimeout() {
        timeout = NO_TIMEOUT;
    }

    public void setMoveTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public void handStarted(Player dealer, BigDecimal bigBlind, List<Player> activePlayers) {
        super.handStarted(dealer, bigBlind, activePlayers);
        // Countdowns stay blocked until the big blind is posted.
        isTimeoutBlocked = true;
        table.clearTimeout();
    }

    @Override
    public void playerActed(Player player) {
        // Any action ends the running countdown before the base client handles it.
        table.clearTimeout();
        super.playerActed(player);
        if (player.getAction() == Action.BIG_BLIND) {
            isTimeoutBlocked  = false;
        }
    }
}
