/*
 * Chains two asynchronous lookups. The ids provider first supplies product ids with titles, then
 * the details provider turns them into Product objects, and the outcome goes to the Listener
 * passed to request. A null or empty result at either step is reported as a load failure.
 * unsubscribe clears the listener so that late answers from either step are dropped; the requests
 * themselves keep running.
 */
package ru.telbemex.venturesomeclub.purchases;

import java.util.List;

import ru.telbemex.venturesomeclub.P;

/**
 * Обеспечивает связь между идентификаторами товаров,
 * названиями и их свойствами.
 */
public class Products
{
	private Listener listener;
	private final ProductsIdsProvider.Listener idsListener = new ProductsIdsProvider.Listener()
	{
		@Override
		public void onResult(String[] ids, String[] titles)
		{
			// A null listener means the caller has unsubscribed, so the ids are not forwarded and
			// the details query never starts.
			if ( listener != null )
			{
				if ( ids == null || ids.length == 0 )
				{
					listener.onProductsListLoadFailed();
					return;
				}
				
				requestDetails(ids, titles);
			}
		}
	};
	
	private final ProductDetailsProvider.Listener productsListener = new ProductDetailsProvider.Listener()
	{
		@Override
		public void onProductsDetailsLoaded(List<Product> products)
		{
			if ( listener != null )
			{
				if ( products == null || products.size() == 0 )
				{
					listener.onProductsListLoadFailed();
					return;
				}
				
				listener.onProductsListLoaded(products);
			}
		}
		
		@Override
		public void onProductsDetailsLoadFailed()
		{
			if ( listener != null )
			{
				listener.onProductsListLoadFailed();
			}
		}
		
	};
	
	/**
	 * Both providers are read from shared static fields when the instance is created; later
	 * changes to those fields do not affect this instance.
	 */
	private ProductsIdsProvider idsProvider = P.PAYMENTS.idsProvider;
	private ProductDetailsProvider productsProvider = P.PAYMENTS.productProvider;
	
	public void request(Listener listener)
	{
		// A second call replaces the listener. Because the inner callbacks are shared, answers to
		// an earlier request also reach the new listener.
		this.listener = listener;
		request();
	}
	
	private void request()
	{
		this.idsProvider.request(idsListener);
	}
	
	private void requestDetails(String[] ids, String[] titles)
	{
		productsProvider.requestDetails(ids, titles, productsListener);
	}
	
	public void unsubscribe()
	{
		this.listener = null;
	}

	public interface Listener
	{
		public void onProductsListLoaded(List<Product> products);
		
		public void onProductsListLoadFailed();
	}

}
