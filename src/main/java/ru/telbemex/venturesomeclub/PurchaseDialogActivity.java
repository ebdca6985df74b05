/*
 * Shows a purchase confirmation for one Product passed in EXTRA_PRODUCT and returns the choice to
 * the caller. start launches it for a result with RequestCode_Purchase. The buy button returns
 * RESULT_OK with the product under the same extra, and the cross returns RESULT_CANCELED.
 */
package ru.telbemex.venturesomeclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ru.telbemex.venturesomeclub.purchases.Product;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class PurchaseDialogActivity extends WGSSecondaryActivity
{
	public final static int RequestCode_Purchase = 16432;
	public final static String EXTRA_PRODUCT = "ru.telbemex.Product";
	
	private TextView textView;
	private Product currentProduct = null;
	
	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		
		setContentView(R.layout.activity_purchase_dialog);
		
		findViewById(R.id.ivCross).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		findViewById(R.id.buy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.putExtra(EXTRA_PRODUCT, currentProduct);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		textView = (TextView)findViewById(R.id.buy_text);
		
		// Must be read before updateView, which dereferences the product and fails if the extra is
		// absent.
		currentProduct = (Product) getIntent().getSerializableExtra(EXTRA_PRODUCT);
		updateView();
	}
	
	private void updateView()
	{
		final String format = getString(R.string.buy_message_format);
		// The mask drops the alpha byte, so e.g. 0xFFFF8800 becomes "ff8800". The format receives
		// the title, colour and price in that order.
		final String color = Integer.toHexString(getResources().getColor(R.color.text_hl) & 0x00FFFFFF);
		final String buyText = String.format(format, currentProduct.getTitle(), color, currentProduct.getPriceAsText());
		
		textView.setText(Html.fromHtml(buyText));
	}
	
	public static void start(Activity activity, Product product)
	{
		Intent intent = new Intent(activity, PurchaseDialogActivity.class);
		intent.putExtra(EXTRA_PRODUCT, product);
		activity.startActivityForResult(intent, RequestCode_Purchase);
	}
}
