/*
 * Contract for fetching product details asynchronously for parallel id and title arrays, with the
 * answer delivered through the Listener's loaded or failed callback.
 */
package ru.telbemex.venturesomeclub.purchases;

import java.util.List;

public interface ProductDetailsProvider
{
	public void requestDetails(String[] ids, String[] titles, Listener callback);
	
	public interface Listener
	{
		public void onProductsDetailsLoaded(List<Product> products);
		
		public void onProductsDetailsLoadFailed();
	}
}
