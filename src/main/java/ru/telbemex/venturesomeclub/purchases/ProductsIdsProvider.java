/*
 * Base class for sources of product ids and titles. request stores the listener and then calls the
 * subclass's request, which later passes its answer to publishResults. publishResults forwards the
 * answer only while a listener is set.
 */
package ru.telbemex.venturesomeclub.purchases;

/**
 * Обеспечиват доступ к дополнительной информации о товарах.
 */
public abstract class ProductsIdsProvider
{
	interface Listener
	{
		public void onResult(String[] ids, String[] titles);
	}

	private Listener listener;
	
	public void request(Listener listener)
	{
		this.listener = listener;
		this.request();
	}
	
	protected abstract void request();

	protected final void publishResults(String[] result, String[] titles)
	{
		if ( listener != null )
		{
			listener.onResult(result, titles);
		}
	}

}
