/*
 * Wraps the engine's basic bot for the Android UI. Each action callback is delayed by one second
 * on the handler's thread, and a decided check is sometimes turned into a bet or raise of twice
 * the minimum bet. act reads the big blind stored by joinedTable, so joinedTable must run first.
 */
package ru.telbemex.poker.game;

import android.os.Handler;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.galronor.poker.engine.Client;
import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.TableType;
import org.galronor.poker.engine.actions.Action;
import org.galronor.poker.engine.actions.BetAction;
import org.galronor.poker.engine.actions.CheckAction;
import org.galronor.poker.engine.actions.RaiseAction;
import org.galronor.poker.engine.bots.BasicBot;

import ru.telbemex.poker.ui.P;

public class AndroidBot extends BasicBot {

    /**
     * Created with no arguments, so it binds to the looper of the thread that builds the bot, and
     * posted callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private BigDecimal bigBlind;

    public AndroidBot(int tightness, int aggression) {
        super(tightness, aggression);
    }

    @Override
    protected void fireActionCallback(final Client.ActionCallback callback, final Action action) {
        // The action is already decided; only the engine's notification of it is deferred, by 1000
        // ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches BasicBot's implementation. An unqualified call
                // from inside the Runnable would resolve to this override and post again
                // endlessly.
                AndroidBot.super.fireActionCallback(callback, action);
            }
        }, 1000);
    }

    @Override
    public Action act(Player me, BigDecimal minBet, BigDecimal currentBet, Set<Action> allowedActions) {
        Action action = super.act(me, minBet, currentBet, allowedActions);
        if (action instanceof CheckAction) {
            // occasionally turn a check into a bet or raise
            if (P.rnd.nextInt(10) > 7) {
                // Reached when nextInt(10) gives 8 or 9, about one check in five. The stake is
                // twice minBet, e.g. minBet 20 gives 40.
                BigDecimal amount = minBet.multiply(BigDecimal.valueOf(2.0));
                BigDecimal rest = me.getCash().subtract(amount);
                // Goes all in if the bet would leave less than one big blind: cash 50, amount 40
                // and big blind 20 leave 10, so amount becomes 50.
                if (rest.compareTo(bigBlind) < 0) {
                    amount = me.getCash();
                }
                if (amount.compareTo(me.getCash()) <= 0) {
                    // BET is preferred when offered; if neither BET nor RAISE is allowed, the
                    // check stands.
                    if(allowedActions.contains(Action.BET)) {
                        action =  new BetAction(amount);
                    } else if (allowedActions.contains(Action.RAISE)) {
                        action = new RaiseAction(amount);
                    }
                }
            }
        }
        return action;
    }

    @Override
    public void joinedTable(TableType type, BigDecimal bigBlind, List<Player> players, Player me) {
        super.joinedTable(type, bigBlind, players, me);
        this.bigBlind = bigBlind;
    }
}
