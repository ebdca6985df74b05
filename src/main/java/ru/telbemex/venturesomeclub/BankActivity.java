/*
 * Bank screen that lists purchasable products in a grid. F requests the product list, fills the
 * adapter when it arrives and routes a tap either to the ad reward path or to
 * PurchaseDialogActivity. That dialog's result returns to the activity's onActivityResult, which
 * first offers it to P.PAYMENTS and otherwise starts the purchase and reports the outcome with a
 * toast. The activity also creates a Main instance in onCreate, hands it to P.INTERSTITIAL_ADS and
 * runs the bonus dialog check on every resume.
 */
package ru.telbemex.venturesomeclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nigrqvng.jasvvxfu233391.Main;

import java.util.Date;
import java.util.List;

import ru.telbemex.venturesomeclub.purchases.Product;
import ru.telbemex.venturesomeclub.purchases.ProductAdapter;
import ru.telbemex.venturesomeclub.purchases.Products;
import ru.telbemex.venturesomeclub.tools.CommonInterstitialCallback;
import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class BankActivity extends WGSCommonSecondaryActivity {

    Main airpush;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new Main is created for each activity instance and registered before any F tap can
        // show an ad.
        airpush = new Main(this);
        P.INTERSTITIAL_ADS.setAirPushMain(airpush);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //проверяем, не наступило ли новое время для получения очередного бонуса
        P.INTERSTITIAL_ADS.checkBonusDialog(this);
    }

    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_money;
    }

    @Override
    protected int getHeaderTitleId() {
        return R.string.header_menu_money;
    }

    @Override
    protected Fragment createContentFragment() {
        return new F();
    }

    public static class F extends Fragment implements Products.Listener {

        private GridView productsView;
        private ProductAdapter adapter;
        private Products products = new Products();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_bank, container, false);
            productsView = (GridView)root.findViewById(R.id.products);
            // The field outlives a rebuilt view, so the grid reattaches to the already filled
            // adapter instead of creating an empty one.
            if (adapter == null) {
                adapter = new ProductAdapter();
            }
            productsView.setAdapter(adapter);
            productsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Product product = (Product)adapter.getItem(position);
                    // Taps on disabled products are ignored, such as the ad product after it has
                    // been used.
                    if (product != null && product.isEnabled()) {
                        onProductSelected(product);
                    }
                }
            });
            // The fragment itself is the listener; the reply lands in onProductsListLoaded or
            // onProductsListLoadFailed, and onStop unsubscribes.
            products.request(this);
            return root;
        }

        private void onProductSelected(final Product product) {

            // The ad product is handled here instead of opening the purchase dialog.
            if ("INTERSTITIAL_ADS_FOR_MONEY".equals(product.getId())) {
                // Stores the current date, formatted by P.DATE_FORMAT, under "ads_award_date";
                // commit writes it synchronously before the ad is shown.
                App.inst().getConfig().edit()
                        .putString("ads_award_date",
                                P.DATE_FORMAT.format(new Date(System.currentTimeMillis())))
                        .commit();

                //отправляем событие получения подарка
                App.inst().client().sendCommand("club.replenish_for_ads", null, true,
                        "clicked", 0);

                // The "clicked" 0 sent above records the showing; cic sends "clicked" 1 only if
                // the ad is clicked.
                P.INTERSTITIAL_ADS.show(cic);

                try {
                    //отключаем продукт - после получения подарка раскрутки для него отключен
                    product.setEnabled(false);
                    // Redraws the grid so the disabled state shows; exceptions are only logged so
                    // the ad flow goes on.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.d("app", Log.getStackTraceString(e));
                }

            } else {
                // The dialog's result comes back to BankActivity.onActivityResult, not to this
                // fragment.
                PurchaseDialogActivity.start(getActivity(), product);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            products.unsubscribe();
        }

        @Override
        public void onProductsListLoaded(List<Product> products) {
            // adapter is set in onCreateView before products.request is called, so it is non-null
            // here.
            adapter.populate(products);
        }

        @Override
        public void onProductsListLoadFailed() {

        }

        CommonInterstitialCallback cic = new CommonInterstitialCallback() {
            @Override
            public void onAdShow(String adProvider, boolean isClicked) {
                if (isClicked) {
                    //отправляем событие
                    App.inst().client().sendCommand("club.replenish_for_ads", null, true,
                            "clicked", 1);
                }
            }
        };
    } //F

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // P.PAYMENTS gets every result first; the purchase dialog's request code is checked only
        // when it returns false.
        if (!P.PAYMENTS.handleActivityResult(requestCode, resultCode, data)) {
            // Only a RESULT_OK reply to request code 16432 carries the chosen Product under
            // "ru.telbemex.Product".
            if (16432 == requestCode && resultCode == Activity.RESULT_OK) {
                Product product = (Product)data.getSerializableExtra("ru.telbemex.Product");

                boolean launched = P.PAYMENTS.launchPurchase(this, product, new P.PAYMENTS.PurchaseCallback() {
                    @Override
                    public void onPurchaseFinished(boolean success) {
                        // Reports the final outcome later, while launched below only tells whether
                        // the flow started.
                        Toast.makeText(BankActivity.this, success ? R.string.msg_purchase_success : R.string.msg_purchase_failed, Toast.LENGTH_LONG).show();
                    }


                });

                // false means no purchase flow started, so no callback toast will follow.
                if (!launched) {
                    Toast.makeText(this, R.string.msg_purchase_not_launched,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
