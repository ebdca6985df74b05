/*
 * Describes a move by a display name, a verb for table messages and an optional amount. Table
 * tells moves apart with instanceof, so a client may answer with a new BetAction or RaiseAction
 * that carries an amount. Sets of allowed moves hold the shared constants, and since equals is not
 * overridden, they are matched by identity.
 */
package org.galronor.poker.engine.actions;

import java.math.BigDecimal;

/**
 * A player's move. The constants are the moves without an amount, each an instance of its own
 * subclass; they are compared by identity.
 */
public abstract class Action {

	public static final Action BET = new BetAction(null);
	public static final Action RAISE = new RaiseAction(null);
	public static final Action CALL = new CallAction();
	public static final Action CHECK = new CheckAction();
	public static final Action FOLD = new FoldAction();
	public static final Action BIG_BLIND = new BigBlindAction();
	public static final Action SMALL_BLIND = new SmallBlindAction();

	private final String name;
	private final String verb;
	private final BigDecimal amount;

	public Action(String name, String verb) {
		this(name, verb, null);
	}

	/**
	 * Only subclasses set an amount; the public constructor always leaves it null.
	 */
	protected Action(String name, String verb, BigDecimal amount) {
		this.name = name;
		this.verb = verb;
		this.amount = amount;
	}

	public String getName() {
		return name;
	}

	public String getVerb() {
		return verb;
	}

	/**
	 * Null for moves without an amount.
	 */
	public BigDecimal getAmount() {
		return amount;
	}
}
