/*
 * Builds a tiered ranking. Players go into an open rank, and each commit puts that rank at the
 * front, so ranks committed later come first. A player id is recorded on first add, so a player
 * placed in any rank is refused again, and an empty rank is never committed.
 */
package org.galronor.poker.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalRanking {

	private final List<List<Player>> rankings = new ArrayList<>();
	private final Set<String> rankedPlayersIds = new HashSet<>();
	private final List<Player> currentRankPlayers = new ArrayList<>();

	/**
	 * Commits pending players first, so opening a new rank never drops them.
	 */
	public void openRank() {
		commitRank();
		currentRankPlayers.clear();
	}

	public boolean commitRank() {
		boolean committed = false;

		if (currentRankPlayers.size() > 0) {
			// Newer ranks are inserted at the front of the list.
			rankings.add(0, Collections.unmodifiableList(new ArrayList<Player>(currentRankPlayers)));
			currentRankPlayers.clear();
			committed = true;
		}

		return committed;
	}

	/**
	 * For a repeated id this returns false and changes nothing; for example, adding A, committing
	 * and adding A again gives false.
	 */
	public boolean addPlayerToCurrentRank(Player player) {
		final boolean added;

		if (rankedPlayersIds.contains(player.getId())) {
			added = false;
		} else {
			currentRankPlayers.add(player);
			rankedPlayersIds.add(player.getId());
			added = true;
		}

		return added;
	}

	/**
	 * Gives a read-only view of the live list, so later commits show through it, while uncommitted
	 * players stay absent.
	 */
	public List<List<Player>> toList() {
		return Collections.unmodifiableList(rankings);
	}
}
