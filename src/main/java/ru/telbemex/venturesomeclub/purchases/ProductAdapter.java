/*
 * Binds Product objects to rows of the product_item layout on top of the generic Adapter. Each row
 * shows the title plus one of two prices: a numeric price with a currency icon when the product
 * has a precise price in a known currency, or the store's price text otherwise. Every view in the
 * row follows the product's enabled flag.
 */
package ru.telbemex.venturesomeclub.purchases;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import ru.telbemex.venturesomeclub.P;
import ru.telbemex.venturesomeclub.R;
import ru.telbemex.venturesomeclub.tools.Adapter;

public class ProductAdapter extends Adapter<Product, ProductAdapter.Holder>
{
	/**
	 * Holds the four child views, which bindViewToHolder looks up once per inflated row so a
	 * recycled row needs no new lookups.
	 */
	class Holder extends ViewHolder
	{		
		ImageView productIcon;
		TextView productTitle;
		TextView price;
		ImageView currencyIcon;
	}
	
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the list view attaches the returned row itself.
		return inflater.inflate(R.layout.product_item, parent, false);
	}
	
	@Override
	public Holder createHolder(int viewType)
	{
		return new Holder();
	}
	
	@Override
	public void bindViewToHolder(View view, Holder holder, int viewType)
	{
		holder.currencyIcon = holder.findViewById(R.id.icon_currency);
		holder.price = holder.findViewById(R.id.price);
		holder.productIcon = holder.findViewById(R.id.icon_product);
		holder.productTitle = holder.findViewById(R.id.title_product);
	}
	
	@Override
	public void bindHolderToObject(Holder holder, Product product, int viewType)
	{
		holder.productTitle.setText(product.getTitle());
		
		// Both checks are needed before getCurrencyResId. That method knows only RUB and USD and
		// throws for any other currency.
		if ( product.hasPrecisePrice() && product.getCurrency() != P.PAYMENTS.Currencies.UNKNOWN )
		{
			holder.currencyIcon.setVisibility(View.VISIBLE);
			holder.currencyIcon.setBackgroundResource(getCurrencyResId(product.getCurrency()));
			holder.price.setText(formatPrice(product.getPrice()));
		}
		else
		{
			holder.currencyIcon.setVisibility(View.GONE);
			holder.price.setText(product.getPriceAsText());
		}
		
		// Enabled is set on the row and on each child separately because setEnabled on a parent
		// view does not propagate to its children.
		holder.view.setEnabled(product.isEnabled());
		holder.currencyIcon.setEnabled(product.isEnabled());
		holder.price.setEnabled(product.isEnabled());
		holder.productIcon.setEnabled(product.isEnabled());
		holder.productTitle.setEnabled(product.isEnabled());
	}
	
	/**
	 * "#.##" prints at most two fraction digits and drops trailing zeros: 129.9f becomes "129.9",
	 * and 130.0f becomes "130".
	 */
	private static final DecimalFormat priceFormatter = new DecimalFormat("#.##");
	
	private String formatPrice(float f)
	{
		return priceFormatter.format(f);
	}

	/**
	 * Picks the drawable for a currency and throws a RuntimeException for anything other than RUB
	 * or USD.
	 */
	private int getCurrencyResId(P.PAYMENTS.Currencies currency)
	{
		int resId;
		
		if ( currency == P.PAYMENTS.Currencies.RUB )
		{
			resId = R.drawable.icon_ruble;
		}
		else if ( currency == P.PAYMENTS.Currencies.USD )
		{
			resId = R.drawable.icon_usdollar;
		}
		else
		{
			throw new RuntimeException("no correspondent resource for currency");
		}
		
		return resId;
	}
}
