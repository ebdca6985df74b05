/*
 * Extends the engine's Table with entry points the judge calls one step at a time: game and hand
 * start, each street's deal, one player decision per askPlayerBet, showdown and final rankings.
 * Betting progress is held in playersToAct and isBettingRoundInitialized. The first ask of a round
 * counts the players due to act, each decision callback replaces the count, and closing the round
 * resets both so the next round counts again. Game end is judged from active players with cash,
 * and final rankings put players with equal cash in one rank.
 */
package ru.telbemex.poker.game;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.Table;
import org.galronor.poker.engine.TableType;
import org.galronor.poker.engine.util.Callback;

public class GameTable extends Table {

    /**
     * Players still due to act this round, as reported by the engine; -1 once the round is closed.
     */
    private int playersToAct;
    /**
     * Set on the first ask of a round so the count is taken only once.
     */
    private boolean isBettingRoundInitialized = false;

    public GameTable(TableType tableType, BigDecimal bigBlind) {
        super(tableType, bigBlind);
    }

    @Override
    public void addPlayer(Player player) {
        super.addPlayer(player);
        // Each player in the list is told of the join and given the full player list.
        for (Player pl : players) {
            pl.getClient().newPlayerJoined(player, players);   
        }
    }

    public Player getPlayerById(String id) {
        for (Player player:players) {
            // id must not be null; returns null when no player matches.
            if (id.equals(player.getId())) return player;
        }
        return null;
    }

    public void start() {
        prepareGame();
    }
    
    public void startNextHand() {
        resetHand();
        rotateActor();
        postSmallBlind();
        rotateActor();
        postBigBlind();
    }

    public boolean hasActivePlayers() {
        return activePlayers.size() > 0;
    }

    /**
     * Counts active players and, among them, those with cash above zero, and returns true only
     * when both counts are at least two. E.g. three active players with two holding cash gives
     * true; with one holding cash it gives false.
     */
    public boolean hasPotentialPlayer() {
        int playersWithCash = 0;
        int activePlayers = 0;
        for (Player player : players) {
            if (player.isActive()) {
                activePlayers++;
                if (player.getCash().compareTo(BigDecimal.ZERO) > 0) {
                    playersWithCash++;
                }
            }
        }

        // Together with the next branch, this returns false whenever either count is 0 or 1.
        if (playersWithCash == 1 || activePlayers == 1) {
            //only one player with cash or only one active player remains
            return false;

        } else if (playersWithCash <= 1 || activePlayers <= 1) {
            //there's no more than one player, can't play without at least 1 opponent
            return false;

        } else {
            return true;
        }
    }

    /**
     *
     * @return {@code true} if betting round is not finished and {@link GameTable#isBettingRoundEnded}
     *          must be used to check the betting state
     */
    public boolean askPlayerBet(final Runnable callback) {
        if(!isBettingRoundInitialized){
            initBettingRound();
        }
        if(playersToAct > 0) {
            // Asks the engine for one decision. Its callback stores the new count before the
            // judge's callback reads it through checkBettingRoundEnded.
            doAskPlayerBet(playersToAct, new Callback<Integer>() {
                @Override
                public void onDone(Integer result) {
                    playersToAct = result;
                    if(callback != null) callback.run();
                }
            });
            return true;
        } else {
            // Nobody is due to act; the caller must close the round itself.
            return false;
        }
    }

    private void initBettingRound() {
        playersToAct = determineBettingPlayersCount();
        isBettingRoundInitialized = true;
    }

    @Override
    protected void endBettingRound() {
        // -1 keeps isBettingRoundEnded true until the next round is counted.
        playersToAct = -1;
        isBettingRoundInitialized = false;
        super.endBettingRound();
    }

    public boolean isBettingRoundEnded() {
        return playersToAct <= 0;
    }

    public boolean checkBettingRoundEnded() {
        // checks if betting round has ended and ends it so the game can proceed
        // to the next stage (e.g. deal river)

        boolean isEnded;
        // A round that was never initialized, or was already closed, counts as ended without
        // calling endBettingRound again.
        if (isBettingRoundInitialized) {
            if (isBettingRoundEnded()) {
                endBettingRound();
                isEnded = true;
            } else {
                isEnded = false;
            }
        } else {
            isEnded = true;
        }
        return isEnded;
    }
    

    public void dealFlop() {
        // Each street deals only at its expected board size (0 for flop, 3 for turn, 4 for river).
        // Otherwise it logs a warning and leaves the board unchanged.
        if(board.size() == 0) {
            dealCommunityCards("flop", 3);
        } else {
            System.out.format("WARN: try to deal flop with %d cards on table\n", board.size());
        }
    }

    public void dealTurn() {
        if(board.size() == 3) {
            dealCommunityCards("turn", 1);
        } else {
            System.out.format("WARN: try to deal turn with %d cards on table\n", board.size());
        }
    }
    
    public void dealRiver() {
        if(board.size() == 4) {
            dealCommunityCards("river", 1);
        } else {
            System.out.format("WARN: try to deal river with %d cards on table\n", board.size());
        }
    }

    public boolean hasWinner() {
        return activePlayers.size() == 1;
    }

    public void showdown() {
        doShowdown();
    }

    public void resetBet() {
        // The judge calls this after each betting round.
        bet = BigDecimal.ZERO;
    }
    
    public void notifyGameEnd() {
        updateFinalRankings();
        for (Player player : players) {
            player.getClient().gameEnd(finalRankings.toList());
        }
    }

    private void updateFinalRankings() {
        // Sorts a copy, so the order of players is left as it was.
        List<Player> rankedByCash = new ArrayList<Player>(players);
        Collections.sort(rankedByCash, Player.PLAYER_CASH_COMPARATOR);
        
        // Starts at zero, so the first player with cash above zero commits the open rank and opens
        // a new one. After that, a new rank starts only when a player's cash exceeds the current
        // rank value; any other player joins the current rank.
        BigDecimal rank = BigDecimal.ZERO;
        finalRankings.openRank();
        for (Player player : rankedByCash) {
            if(player.getCash().compareTo(rank) > 0) {
                finalRankings.commitRank();
                rank = player.getCash();
                finalRankings.openRank();
            } 
            finalRankings.addPlayerToCurrentRank(player);
        }
        // Closes the last open rank.
        finalRankings.commitRank();
    }
    
    public boolean checkGameEnded() {
        return !hasPotentialPlayer();
    }
    
    public void setIsPlayerActive(Player player, boolean active) {
        for (Player pl : players) {
            // Matches by id, not by reference.
            if (pl.getId().equals(player.getId())) {
                pl.setIsActive(active);

                // Checks the current actor, not only this player. If the actor is inactive, the
                // engine acts for them automatically.
                if (!getActor().isActive()) {
                    doAutoCheckFold();
                }
                
                return;
            }
        }
        // An id not found at the table is an error.
        throw new RuntimeException(String.format("GameJudge.setIsPlayerActive: can't find player with id %s", player.getId()));
    }
}
