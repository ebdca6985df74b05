/*
 * Gets product ids and titles through the app's WGS client. request sends the "iap.products_list"
 * command with a single Google Play source. The reply's "list" array is read twice, once for
 * "product_id" and once for "title", and both arrays are published to the base class listener.
 */
package ru.telbemex.venturesomeclub.purchases;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSClient;

public class WGSClientProductsIdsProvider extends ProductsIdsProvider
{
	private WGSCallback callback = new WGSCallback()
	{
		@Override
		public void onMessage(JSONObject message)
		{
			String[] ids = parseAnswer(message, "product_id");
			String[] titles = parseAnswer(message, "title");
			publishResults(ids, titles);
		}
	};

	private WGSClient getClient()
	{
		return App.inst().client();
	}
	
	private String[] parseAnswer(JSONObject message, String key)
	{
		String[] ss;
		
		try
		{
			// A reply without a "list" array throws here and produces null, which Products reports
			// as a load failure.
			JSONArray list = message.getJSONArray("list");
	
			ss = new String[list.length()];
			
			for( int i = 0 ; i < list.length(); ++ i )
			{
				JSONObject obj = list.getJSONObject(i);
				// getString throws when an entry lacks the key, so a single bad entry makes the
				// whole array null rather than leaving a gap.
				ss[i] = obj.getString(key);
			}
		}
		catch ( JSONException ex )
		{
			ex.printStackTrace();
			ss = null;
		}
		
		return ss;
	}
	
	@Override
	protected void request()
	{
		JSONArray source = getSources();
		
		getClient().sendCommand("iap.products_list", callback, true, "source", source);
	}

	private JSONArray getSources()
	{
		return new JSONArray().put("play_google_com");
	}

}
