/*
 * Names the table's betting limit; NO_LIMIT is the only one, and Table passes it to the clients in
 * joinedTable.
 */
package org.galronor.poker.engine;

/**
 * Betting limit of a table.
 */
public enum TableType {
	NO_LIMIT
}
