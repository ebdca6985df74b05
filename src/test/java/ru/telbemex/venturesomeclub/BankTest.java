/*
 * Exercises BankActivity opened from the lobby's balance: the product grid's titles and prices,
 * and a purchase through PurchaseDialogActivity that reports failure and leaves the balance as it
 * was. It also covers the ad entry, which credits chips at most once a day. Each test starts from
 * ClubRun.lobby() and opens the bank through openBank. The activities that get started are built
 * here from their recorded intents, and their results are handed back with receiveResult.
 */
package ru.telbemex.venturesomeclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The bank (lobby rlMoney): products with the store's prices, a purchase the store leaves unpaid, chips for an ad once a day. */
@RunWith(RobolectricTestRunner.class)
public class BankTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the lobby's balance and waits for the bank's products: the ad entry and the server's three. */
	private static GridView openBank(MainActivity main) {
		// Tapping rlMoney must start BankActivity for a result with request code 8; Robolectric
		// only records the start, so the activity is built here from that intent.
		main.findViewById(R.id.rlMoney).performClick();
		ShadowActivity.IntentForResult asked = ClubRun.started(main, BankActivity.class, 5000);
		assertEquals(8, asked.requestCode);
		BankActivity bank = Robolectric.buildActivity(BankActivity.class, asked.intent).setup().get();
		GridView grid = bank.findViewById(R.id.products);
		// Four entries are the ad entry at position 0 plus the server's three products, which load
		// asynchronously.
		assertTrue(ClubRun.waitFor(() -> grid.getAdapter().getCount() == 4, 10000));
		return grid;
	}

	@Test
	public void productsHaveStorePricesAndAnUnpaidPurchaseIsReportedFailed() throws Exception {
		MainActivity main = ClubRun.lobby();
		long balance = P.USERDATA.BALANCE;
		GridView grid = openBank(main);
		BankActivity bank = (BankActivity) grid.getContext();
		// Position 1 is the first server product, after the ad entry.
		View row = grid.getAdapter().getView(1, null, grid);
		assertEquals("1000 chips", text(row, R.id.title_product));
		assertEquals("99", text(row, R.id.price)); // 99000000 micros RUB from the billing stand-in

		grid.performItemClick(row, 1, 1);
		ShadowActivity.IntentForResult asked = ClubRun.started(bank, PurchaseDialogActivity.class, 5000);
		PurchaseDialogActivity dialog = Robolectric.buildActivity(PurchaseDialogActivity.class, asked.intent).setup().get();
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.buy_text).contains("1000 chips"));
		dialog.findViewById(R.id.buy).performClick();
		// The dialog's result code and data are passed to the bank as if the system returned them;
		// the bank must then toast msg_purchase_failed and leave P.USERDATA.BALANCE unchanged.
		shadowOf(bank).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		String failed = bank.getString(R.string.msg_purchase_failed);
		assertTrue(ClubRun.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(balance, P.USERDATA.BALANCE);
	}

	@Test
	public void chipsForAnAdOnceADay() throws Exception {
		MainActivity main = ClubRun.lobby();
		// yesterday's ad award does not count today
		App.inst().getConfig().edit().putString("ads_award_date",
				P.DATE_FORMAT.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L))).commit();
		// Read after the award date is moved back a day; the wait below needs both the global
		// balance to rise and the lobby's tvBalance to show it formatted by Tools.formatPoints.
		long before = P.USERDATA.BALANCE;
		GridView grid = openBank(main);
		View ad = grid.getAdapter().getView(0, null, grid);
		assertEquals(main.getString(R.string.ads_replenish_for_ads), text(ad, R.id.title_product));
		assertTrue(ad.isEnabled());

		grid.performItemClick(ad, 0, 0);
		TextView lobbyBalance = main.findViewById(R.id.tvBalance);
		assertTrue(ClubRun.waitFor(() -> P.USERDATA.BALANCE > before
				&& lobbyBalance.getText().toString().equals(Tools.formatPoints(P.USERDATA.BALANCE)), 10000));
		// After the award, the ad entry is built disabled.
		assertFalse(grid.getAdapter().getView(0, null, grid).isEnabled());

		ClubRun.waitFor(() -> false, 1500); // the ad's award and its click's may come in two pushes
		// The server's balance once both pushes have settled; a click on the disabled entry in a
		// newly opened bank must leave it exactly as it is.
		long credited = ClubRun.ask("auth.user_info").optLong("balance");
		grid = openBank(main);
		ad = grid.getAdapter().getView(0, null, grid);
		assertFalse(ad.isEnabled());
		grid.performItemClick(ad, 0, 0);
		ClubRun.waitFor(() -> false, 1500);
		assertEquals(credited, ClubRun.ask("auth.user_info").optLong("balance"));
	}
}
