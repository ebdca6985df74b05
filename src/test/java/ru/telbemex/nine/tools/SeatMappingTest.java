/*
 * Checks both TableData classes' seat rotation in both directions as plain JUnit, with no Android
 * runtime.
 */
package ru.telbemex.nine.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The online screens turn the table so that the user's server seat is their seat 0, the others following round it. */
public class SeatMappingTest {
	@Test
	public void serverSeatsTurnToScreenSeatsAndBack() {
		// The expected arrays put server seat 1 of four at screen seat 0 for nine, so server seat
		// 0 becomes screen seat 3, and server seat 2 of three at screen seat 0 for poker.
		TableData nine = new TableData(4, 1);
		ru.telbemex.poker.tools.TableData poker = new ru.telbemex.poker.tools.TableData(3, 2);
		int[] nineCli = { 3, 0, 1, 2 }, pokerCli = { 1, 2, 0 };
		for (int srv = 0; srv < 4; srv++) {
			assertEquals(nineCli[srv], nine.placeSrv2Cli(srv));
			assertEquals(srv, nine.placeCli2Srv(nineCli[srv]));
		}
		for (int srv = 0; srv < 3; srv++) {
			assertEquals(pokerCli[srv], poker.placeSrv2Cli(srv));
			assertEquals(srv, poker.placeCli2Srv(pokerCli[srv]));
		}
		// a seat the table does not have is none (-1), not an error
		assertEquals(-1, nine.placeSrv2Cli(4));
		assertEquals(-1, poker.placeCli2Srv(-1));
	}
}
