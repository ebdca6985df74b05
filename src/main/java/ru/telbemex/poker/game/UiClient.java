/*
 * Draws engine events on a TablePainter and collects the local player's move. Each Client callback
 * maps players to screen places through a copied roster and TableData, then animates cards,
 * updates seat info, shows annotations or asks the UiHandler for dialogs and messages. Most
 * callbacks do nothing while no painter is set. Only the callback form of act is supported: it
 * stores the callback and enables the allowed buttons, and doAction hands the chosen action to
 * that callback once.
 */
package ru.telbemex.poker.game;

import android.os.Handler;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.galronor.poker.engine.Card;
import org.galronor.poker.engine.Client;
import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.TableType;
import org.galronor.poker.engine.Winner;
import org.galronor.poker.engine.actions.Action;
import org.galronor.poker.engine.actions.BetAction;
import org.galronor.poker.engine.actions.BigBlindAction;
import org.galronor.poker.engine.actions.CallAction;
import org.galronor.poker.engine.actions.CheckAction;
import org.galronor.poker.engine.actions.FoldAction;
import org.galronor.poker.engine.actions.RaiseAction;
import org.galronor.poker.engine.actions.SmallBlindAction;

import ru.telbemex.poker.tools.Gfx;
import ru.telbemex.poker.tools.TableData;
import ru.telbemex.poker.ui.P;
import ru.telbemex.poker.ui.TablePainter;

public  class UiClient implements Client {

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this UiClient, and that thread must have one.
     */
    private final Handler handler = new Handler();

    protected TablePainter table;
    /**
     * Local copy of the roster; a player's index here is what getPlace feeds to
     * TableData.placeSrv2Cli.
     */
    private final List<Player> players = new ArrayList<Player>();
    /**
     * Set by joinedTable and act, and refreshed by playerUpdated for the same id.
     */
    private Player me;

    private final UiHandler uiHandler;
    private TableData tableData;

    public Player getPlayer() {
        return me;
    }

    public BigDecimal getCurrentBet() {
        return currentBet;
    }

    public BigDecimal getMinBet() {
        return minBet;
    }

    /**
     * currentBet and minBet hold the last values received by act and are null before the first
     * act.
     */
    private BigDecimal currentBet;

    private BigDecimal minBet;

    public UiClient(UiHandler handler, TableData tableData, TablePainter tablePainter) {
        this.uiHandler = handler;
        this.table = tablePainter;
        this.tableData = tableData;
    }

    /**
     * With null, most callbacks become no-ops, though playerUpdated still refreshes me.
     */
    public void setTable(TablePainter table) {
        this.table = table;
    }

    @Override public void cardDealt(Player player, Card card) {
        if (table != null) {
        	// Only the local player's card face is passed; every other seat gets null for the
        	// card.
        	int pos = getPlace(player);
                table.animCardPackPlayer(pos, isMe(player) ? card : null, 0);
        }
    }

    @Override public void messageReceived(String message) {
        if (table != null) {
            uiHandler.showGameMessage(message);
        }
    }

    @Override public void newPlayerJoined(Player player, List<Player> players) {
        if (table != null) {
            // The new roster is copied and the table redrawn, so seat mapping follows the new
            // order.
            this.players.clear();
            this.players.addAll(players);
            table.initTable();
        }
    }

    @Override public void joinedTable(TableType tableType, BigDecimal bigBlind, List<Player> players, Player me) {
        // Nothing is recorded when no painter is set, so later getPlace calls would search an
        // empty roster.
        if (table != null) {
            this.players.clear();
            this.players.addAll(players);
            this.me = me;
        }
    }

    @Override public void handStarted(Player dealer, BigDecimal bigBlind, List<Player> players) {
        if (table != null) {
        	table.initNewRound();
            runAnnotation(Gfx.ANNOTATION_START_HAND, null);
            // A null dealer is annotated at place -1.
            runAnnotation(Gfx.ANNOTATION_DEALER, dealer);
        }
    }

    @Override public void handEnd(List<Winner> winners) {
        if (table != null) {
            // The valuable cards are only joined into the log line. Each winner, in list order,
            // gets its info, its prize at its seat and a hand-winner annotation.
            for(Winner winner : winners) {
                List<Card> valCards;
                if (winner.getPlayer().getHandValue() == null) {
                    valCards = null;
                } else {
                    valCards = winner.getPlayer().getHandValue().getValuableCards();
                }

                StringBuilder sb = new StringBuilder();
                if (valCards != null) {
                    for(Card valCard : valCards) {
                        sb.append(valCard);
                        sb.append(' ');
                    }
                }

                Log.d("UiClient", "Add winner " + winner.getPlayer().getName() + ", with valuable cards: " + sb.toString());
                table.addWinnerInfo(winner.getPlayer());
                table.setPlayersPrize(getPlace(winner.getPlayer()), winner.getPrize());
                runAnnotation(Gfx.ANNOTATION_HAND_WINNER, winner.getPlayer());
            }
        }
    }

    @Override public void gameEnd(List<List<Player>> finalRankings) {
        if (table != null) {
            uiHandler.showGameEndDialog(finalRankings);
        }
    }

    /**
     * A null player gives place -1. YOURTURN first marks its place as selected. Instant
     * annotations play no sound and take no duration, and only the local player's turn plays a
     * sound.
     */
    private void runAnnotation(int annotationId, Player annotatedPlayer) {
        int annotationPlace = -1;
        if (annotatedPlayer != null) {
            annotationPlace = getPlace(annotatedPlayer);
        }

        if (annotationId == Gfx.ANNOTATION_YOURTURN) {
            onUserMovePrepared(annotatedPlayer, annotationPlace);
        }
        int duration = defineAnnotationLength(annotationId);
        if (duration == P.ANNOTATION_DURATION_INSTANT) {
            table.setAnnotationInstant(annotationPlace, annotationId);
        } else {
            if (isMe(annotatedPlayer) && annotationId == Gfx.ANNOTATION_YOURTURN) {
                table.gfx.sound(Gfx.SOUND_YOURTURN);
                table.setAnnotation(annotationPlace, annotationId, duration);
            } else {
                // place 10 is shown without a player place
                if (annotationPlace == 10) {
                    annotationPlace = -1;
                }
                table.setAnnotation(annotationPlace, annotationId, duration);
            }
        }
    }

    protected void onUserMovePrepared(Player player, int place) {
        table.selectedPlayerNum = place;
    }

    // duration in ms; 100 marks an instant annotation
    private int defineAnnotationLength(int annotationId) {
        // WINNER lasts indefinitely and HAND_WINNER uses its own length. Ids from FOLD through
        // SMALL_BLIND inclusive are instant, except YOURTURN, and every other id gets the default
        // duration.
        return annotationId == Gfx.ANNOTATION_WINNER ? P.ANNOTATION_DURATION_INFINITE
                : annotationId == Gfx.ANNOTATION_HAND_WINNER ? P.ANNOTATION_DURATION_HAND_WINNER
                : annotationId >= Gfx.ANNOTATION_FOLD && annotationId <= Gfx.ANNOTATION_SMALL_BLIND && annotationId != Gfx.ANNOTATION_YOURTURN ? P.ANNOTATION_DURATION_INSTANT : P.ANNOTATION_DURATION;
    }

    /**
     * False while me is not yet set by joinedTable or act.
     */
    private boolean isMe(Player player) {
        return player != null && me != null && me.getId().equals(player.getId());
    }

    /**
     * Finds the player's index in the roster by id and maps it through TableData when that is
     * present. For example, the third entry is index 2 and is returned unchanged when there is no
     * TableData. A player not in the roster throws.
     */
    private int getPlace(Player player) {
        int i = 0;
        for (Player pl : players) {
            if (pl.getId().equals(player.getId())) {
                if (tableData != null) {
                    return tableData.placeSrv2Cli(i);
                } else {
                    return i;
                }
            }
            i++;
        }
        throw new RuntimeException("unknown player");
    }

    /**
     * Buttons are switched off first, and then the turn annotation marks whoever acts; the sound
     * plays only when that player is the local one.
     */
    @Override public void actorRotated(Player actor) {
        if (table != null) {
        	disableUser();
            runAnnotation(Gfx.ANNOTATION_YOURTURN, actor);
            updatePlayerInfo(actor);
        }
    }

    @Override public void playerUpdated(Player player) {
        // me is refreshed even without a painter, so isMe and getPlayer reflect the latest copy.
        if (isMe(player)) {
            this.me = player;
        }

        if (table != null) {
            updatePlayerInfoAndCards(player);
        }
    }

    private void updatePlayerInfoAndCards(Player player) {
        int place = getPlace(player);
        table.updatePlayerInfo(place, player.getCash(), player.getBet());
        table.updatePlayerCards(place, player.getCards());
    }

    private void updatePlayerInfo(Player player) {
        int place = getPlace(player);
        table.updatePlayerInfo(place, player.getCash(), player.getBet());
    }

    /**
     * Each card goes to the table position of its index, and animCardPackTable reports whether it
     * placed the card. When any card was placed, instant annotations are cleared after 700 ms plus
     * 200 ms per placed card, so three newly placed cards give 1300 ms.
     */
    @Override public void boardUpdated(List<Card> cards, BigDecimal bet, BigDecimal pot) {
        if (table != null) {
            int cardPos = 0;
            table.resetDelay(0);
            int cardWasPlaced = 0;
            for (Card card : cards) {
                if (table.animCardPackTable(cardPos, card, cardPos)) {
                    cardWasPlaced++;
                }
                cardPos++;
            }
            table.setPot(pot, bet);
            if (cardWasPlaced > 0) {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        table.cleanInstantAnnotations();
                    }
                }, 700L +  cardWasPlaced * 200L);
            }
        }
    }

    @Override public void playerActed(Player player) {
        if (table != null) {
            // Clears the selected seat before the result is shown.
            table.selectedPlayerNum = -1;
            if (isMe(player)) {
                disableUser();
            }

            updatePlayerInfo(player);

            // Run annotation
            Action action = player.getAction();
            // Only the listed action classes get an annotation. Any other class leaves annotation
            // at -1, so nothing is shown, and a fold also disables that seat on the painter.
            if (action != null) {
                int annotation = -1;
                if (action instanceof BetAction) {
                    annotation = Gfx.ANNOTATION_BET;
                } else if (action instanceof RaiseAction) {
                    annotation = Gfx.ANNOTATION_RAISE;
                } else if (action instanceof CallAction) {
                    annotation = Gfx.ANNOTATION_CALL;
                } else if (action instanceof CheckAction) {
                    annotation = Gfx.ANNOTATION_CHECK;
                } else if (action instanceof FoldAction) {
                    annotation = Gfx.ANNOTATION_FOLD;
                    int place = getPlace(player);
                    table.disablePlayer(place);
                } else if (action instanceof BigBlindAction) {
                    annotation = Gfx.ANNOTATION_BIG_BLIND;
                } else if (action instanceof SmallBlindAction) {
                    annotation = Gfx.ANNOTATION_SMALL_BLIND;
                }
                if (annotation >= 0) {
                    runAnnotation(annotation, player);
                }
            }
        }
    }

    /**
     * Only the callback form is supported, and this one always throws.
     */
    @Override public Action act(Player me, BigDecimal minBet, BigDecimal currentBet, Set<Action> allowedActions) {
        throw new RuntimeException("UiClient.act method must be called in async manner");
    }

    private ActionCallback currentCallback;

    /**
     * Each call sets all five buttons, so an action missing from allowedActions is switched off.
     * Membership is tested against the shared Action constants using Action equality.
     */
    @Override public void act(Player me, BigDecimal minBet, BigDecimal currentBet, Set<Action> allowedActions, ActionCallback callback) {
        if (table != null) {
            table.playerMove = true;
            this.currentCallback = callback;
            this.me = me;
            this.minBet = minBet;
            this.currentBet = currentBet;

            toggleButtonForAction(Gfx.BUTTON_BET, allowedActions, Action.BET);
            toggleButtonForAction(Gfx.BUTTON_RAISE, allowedActions, Action.RAISE);
            toggleButtonForAction(Gfx.BUTTON_FOLD, allowedActions, Action.FOLD);
            toggleButtonForAction(Gfx.BUTTON_CALL, allowedActions, Action.CALL);
            toggleButtonForAction(Gfx.BUTTON_CHECK, allowedActions, Action.CHECK);
        }
    }

    private void toggleButtonForAction(int button, Set<Action> allowedActions, Action action) {
        boolean isAllowed = allowedActions.contains(action);
        table.toggleButton(button, isAllowed);
    }


    /**
     * Delivers the move to the callback from the last act and then clears it, so a second call
     * before the next act throws. If the callback itself throws, it stays set.
     */
    public void doAction(Action action) {
        if (currentCallback == null) {
            throw new RuntimeException("can't perform players action without callback");
        } else {
            currentCallback.onPlayerAction(action);
            currentCallback = null;
        }
    }

    /**
     * Uses table without a null check, so the painter must be set before this is called.
     */
    public void disableUser() {
    	table.playerMove = false;
        // -1 switches all player buttons off
        table.toggleButton(-1, false);        
    }

         /**
          * Requests the client makes on its host for the end-of-game dialog and for game messages.
          */
         public static interface UiHandler {

        void showGameEndDialog(List<List<Player>> finalRankings);

        void showGameMessage(String message);
    }
}
