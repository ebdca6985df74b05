/*
 * Describes an entry in a purchase list: either a folder, or an item with a product id. Each entry
 * has a source, a title and a handler that is called on purchase. The constructor used fixes
 * isFolder, and the folder constructor leaves product_id null.
 */
package ru.telbemex.venturesomeclub.purchases;

public class PurchaseItem
{
	public static interface PurchaseHandler
	{
		void onPurchaseRequest(PurchaseItem item);
	}
	
	public boolean isFolder;
	public String source;
	public String title;
	public String product_id = null; 
	PurchaseHandler purchaseHandler;
	
	public PurchaseItem(String product_id, String source, String title, PurchaseHandler purchaseHandler)
	{
		isFolder = false;
		this.product_id = product_id;
		this.title = title;
		this.source = source;
		this.purchaseHandler = purchaseHandler;
	}
	
	public PurchaseItem(String source, String title, PurchaseHandler purchaseHandler)
	{
		isFolder = true;
		this.title = title;
		this.source = source;
		this.purchaseHandler = purchaseHandler;
	}
	
	public void requestPurchase()
	{
		// instanceof is false for null, so nothing happens without a handler. Any exception thrown
		// by the handler is caught and ignored, so the caller gets no sign that it happened.
		if ( purchaseHandler instanceof PurchaseHandler )
		{
			try
			{
				purchaseHandler.onPurchaseRequest(this);
			}
			catch( Exception e )
			{
				
			}
		}
	}
	
	@Override
	public String toString()
	{
		if ( isFolder )
		{
			// For example, a folder prints as "PurchaseItem { Folder: title (source) }", while an
			// item also shows " / product_id" after the source.
			return getClass().getSimpleName() + " { Folder: " + title + " (" + source + ") }";
		}
		
		return getClass().getSimpleName() + " { Item: " + title + " (" + source + " / " + product_id + ") }";
	}
}
