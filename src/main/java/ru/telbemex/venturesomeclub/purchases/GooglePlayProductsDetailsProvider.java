/*
 * Loads purchasable product details from the Google Play billing helper and turns them into
 * Product objects for a ProductDetailsProvider listener. requestDetails starts an asynchronous
 * inventory query for the given ids. On success, parseDetails builds a list that always starts
 * with a fixed ad-reward entry. That entry is followed by one Product for each in-app SKU found,
 * with price and currency filled in by createProduct, updatePrice and getCurrency. If the helper
 * is missing or the query fails, the listener gets onProductsDetailsLoadFailed instead.
 */
package ru.telbemex.venturesomeclub.purchases;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.telbemex.iap.play.IabHelper;
import ru.telbemex.iap.play.IabResult;
import ru.telbemex.iap.play.Inventory;
import ru.telbemex.iap.play.SkuDetails;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;

public class GooglePlayProductsDetailsProvider implements ProductDetailsProvider
{
	@Override
	public void requestDetails(final String[] ids, final String[] titles, final Listener callback)
	{
		// The helper comes from a shared static field; when it is not set, failure is reported at
		// once and no query is made.
		IabHelper iabHelper = P.PLAY_MARKET.iabHelper;
		
		if ( iabHelper == null )
		{
			callback.onProductsDetailsLoadFailed();
			return;
		}
		
		// The answer arrives later through the anonymous listener, so the callback is invoked
		// asynchronously and never before this method returns to the query.
		iabHelper.queryInventoryAsync(true, Arrays.asList(ids), new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{
				if ( result.isFailure() )
				{
					callback.onProductsDetailsLoadFailed();
				}
				else
				{
					List<Product> details = parseDetails(ids, titles, inv);
					callback.onProductsDetailsLoaded(details);
				}
			}
			
		});
	}
	
	private List<Product> parseDetails(String[] ids, String[] titles, Inventory inv)
	{
		List<Product> res = new ArrayList<Product>(ids.length);
		
		// Today's date is formatted with the shared format so it can be compared as a string with
		// the stored "ads_award_date" below.
		String dNow = P.DATE_FORMAT.format(new Date(System.currentTimeMillis()));
		Product p;
		p = new Product();
		p.setId("INTERSTITIAL_ADS_FOR_MONEY");
		p.setTitle(App.inst().getString(R.string.ads_replenish_for_ads));
		p.setHasPrecisePrice(false);
		p.setCurrency(P.PAYMENTS.Currencies.UNKNOWN);
		p.setPriceAsText("");
		// The ad-reward entry is disabled only when the stored award date equals today's formatted
		// date; otherwise it is enabled.
		p.setEnabled(!dNow.equals(App.inst().getConfig().getString("ads_award_date", "")));
		res.add(p);
		
		int ct = 0;
		
		for( String id : ids )
		{
			// Titles are matched to ids by position, so titles must be at least as long as ids; a
			// title is consumed even for a skipped id, which keeps later positions aligned.
			String ctitle = titles[ct++];
			
			SkuDetails details = inv.getSkuDetails(id);
			
			// Only ids found in the inventory whose type is "inapp" become products; ids of any
			// other type, and ids Play does not know, are skipped.
			if ( details == null || !"inapp".equals(details.getType()) )
			{
				continue;
			}
			
			Product p2 = createProduct(id, ctitle, details);
			
			if ( p2 == null )
			{
				continue;
			}
			
			res.add(p2);
		}
		
		// Callers get a read-only view of the list.
		return Collections.unmodifiableList(res);
	}
	
	private Product createProduct(String id, String title, SkuDetails details)
	{
		Product p = new Product();
		
		p.setId(id);
		p.setTitle(title);

		updatePrice(p, details);
		
		p.setCurrency(getCurrency(details));
		p.setPriceAsText(details.getPrice());
		
		return p;
	}
	
	private void updatePrice(Product p, SkuDetails details)
	{
		// A null amount means no exact price is known, so only the store's price text will be
		// shown.
		Long priceInMicros = details.getPriceAmountMicros();
		
		if ( priceInMicros == null )
		{
			p.setHasPrecisePrice(false);
		}
		else
		{
			p.setHasPrecisePrice(true);
			// Micros are millionths of a unit, so dividing by 10000 gives hundredths: 129990000 /
			// 10000 = 12999 cents, that is 129.99; any remainder is truncated.
			p.setPriceCents(priceInMicros / 10000);
		}
		
	}
	
	private P.PAYMENTS.Currencies getCurrency(SkuDetails details)
	{
		String currencyCode = details.getPriceCurrencyCode();
		
		P.PAYMENTS.Currencies res;
		
		// Only "RUB" is recognised. Every other code, including USD, maps to UNKNOWN, which makes
		// ProductAdapter show the text price instead of the numeric one.
		if ( "RUB".equals(currencyCode) )
		{
			res = P.PAYMENTS.Currencies.RUB;
		}
		else
		{
			res = P.PAYMENTS.Currencies.UNKNOWN;
		}
		
		return res;
	}

}
