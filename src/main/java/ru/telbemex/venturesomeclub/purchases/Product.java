/*
 * Plain bean for one purchasable entry, with getters and setters that do no checks. The price is
 * kept twice: as whole cents and as the store's own text. Only getPrice derives a value, from the
 * cents. The fixed serialVersionUID keeps the serialized form readable while the fields stay
 * compatible.
 */
package ru.telbemex.venturesomeclub.purchases;

import java.io.Serializable;

import ru.telbemex.venturesomeclub.P;

/**
 * One entry of the bank: a store product or the ads entry. Serializable, since it travels as an
 * intent extra to PurchaseDialogActivity and back.
 */
public class Product implements Serializable
{
	/**
	 * Fixed by hand, so an edit that keeps the fields compatible does not break reading an
	 * instance that was written earlier.
	 */
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String title;
	private boolean hasPrecisePrice;
	private P.PAYMENTS.Currencies currency;
	private String priceAsText;
	/**
	 * Whole cents. There is no getter for it, so callers read the price through getPrice.
	 */
	private long priceCents;
	/**
	 * Starts true, so a product is offered until setEnabled(false) is called.
	 */
	private boolean enabled = true;
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public boolean hasPrecisePrice()
	{
		return hasPrecisePrice;
	}
	
	public void setHasPrecisePrice(boolean hasPrecisePrice)
	{
		this.hasPrecisePrice = hasPrecisePrice;
	}
	
	public P.PAYMENTS.Currencies getCurrency()
	{
		return currency;
	}
	
	public void setCurrency(P.PAYMENTS.Currencies currency)
	{
		this.currency = currency;
	}
	
	/**
	 * The store's formatted price; "" for the ads entry.
	 */
	public String getPriceAsText()
	{
		return priceAsText;
	}
	
	public void setPriceAsText(String priceAsText)
	{
		this.priceAsText = priceAsText;
	}
	
	public void setPriceCents(long priceCents)
	{
		this.priceCents = priceCents;
	}
	
	/**
	 * The price in whole units: 14999 cents give 149.99.
	 */
	public float getPrice()
	{
		// Dividing by the float 100f keeps the cents; dividing the long by an int 100 would drop
		// them.
		return priceCents / 100f;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
