/*
 * Automatic player that answers each judge offer by queuing one reply, then sends queued replies
 * to the judge from process(), so they reach the judge only when process() runs, not from inside
 * the offer.
 */
package ru.telbemex.durak.game;

import java.util.LinkedList;

public class DummyPlayer extends GamePlayer {

	LinkedList<_msg> queue = new LinkedList<DummyPlayer._msg>();
	
	public DummyPlayer(GameJudge judge) {
		super(judge);
	}

	@Override
	public void judgeOffersTurn(int turnKind, int[] possibleCards,
			boolean canGet, boolean canPass, boolean canEnd) {
		// Preference order: first offered card, then take, pass, end; if nothing is allowed, no
		// reply is queued.
		if (possibleCards != null && possibleCards.length > 0) {
			queue.add(new _msg(0, possibleCards[0], 0)); // playerTurn(playerNum, card)
		} else if (canGet) {
			queue.add(new _msg(1, 0, 0)); // playerGet(playerNum)
		} else if (canPass) {
			queue.add(new _msg(2, 0, 0)); // playerPass(playerNum)
		} else if (canEnd) {
			queue.add(new _msg(3, 0, 0)); // playerEnds(playerNum)
		}
	}

	@Override
	public void judgeOffersDecide() {
		// Always chooses to defend when asked to decide.
		queue.add(new _msg(4, 0, 0)); // playerDecide(1)
	}
	
	@Override
	public void process() {
		// Handles at most one queued reply per call, oldest first; an empty queue does nothing.
		_msg msg = queue.poll();
		if (msg != null) {
			if (msg.what == 0) {
				judge.playerTurn(playerNum, msg.arg1);
			} else if (msg.what == 1) {
				judge.playerGet(playerNum);
			} else if (msg.what == 2) {
				judge.playerPass(playerNum);
			} else if (msg.what == 3) {
				judge.playerEnds(playerNum);
			} else if (msg.what == 4) {
				judge.playerDecide(GameJudge.TK_DEFEND);
			}
		}
	}


	/**
	 * what is the action code 0 to 4 read by process(); arg1 carries the card for code 0.
	 */
	class _msg {
		int what;
		int arg1;
		int arg2;

		public _msg(int what, int arg1, int arg2) {
			this.what = what;
			this.arg1 = arg1;
			this.arg2 = arg2;
		}
	}
}
