/*
 * Screen that sells the remove-ads add-on through IAPHelper, which calls back into this activity
 * as its listener. onCreate hides the buy button and shows a loading message; once billing setup
 * finishes, the helper is asked for past purchases and then for product details. The
 * product-details callback stores the map keyed by product id and reveals the button, whose click
 * looks up the "removeads" entry and starts the billing flow. A completed or already acknowledged
 * purchase of "removeads" shows a success message and records the add-on flag in the default
 * shared preferences. Every view change is posted to the main-thread handler.
 */
package jp.zallalix.android.birthday;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.List;

import jp.zallalix.android.birthday.iap.IAPHelper;

public class AddonActivity extends AppCompatActivity implements IAPHelper.IAPHelperListener {
    private String TAG = "FirstFragment";
    IAPHelper iapHelper;
    /**
     * Replaced as a whole by onProductListResponse. Until then it is empty, so launch shows the
     * unavailable message instead of starting a purchase.
     */
    HashMap<String, ProductDetails> productDetailsHashMap = new HashMap<>();
    Button btnRemoveAds;
    TextView textRemoveAdsMessage;

    // ハンドラー
    Handler mHandler = new Handler(Looper.getMainLooper());

    private SharedPreferences pref;
    private String SETTINGS = "saved_settings";

    // createOptionsMenu、onOptionsItemSelectedメソッドは、親のActivityクラスの同名メソッドから引き継ぐことができる
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 自身のActivityで用意した引数itemのgetItemIdメソッドから、
        // メニューのボタンのIDを取得し、リソースファイルのIDと比較
        if (item.getItemId() == android.R.id.home) {
            // "return true;"でこの後の処理に進ませず、
            // finishで、この追加Activityを閉じる
            finish();
            return true;
        }
        // 該当するIDが存在しない場合は、
        // 親クラスの同名メソッド（super.onOptionsItemSelected）に任せる
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addon);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This activity is passed as the listener, so setup and purchase results arrive in the
        // callback methods below. The connection is closed in onDestroy.
        iapHelper = new IAPHelper(this,this,null);

        pref = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);

        // Removeads ボタン
        TextView textRemoveAds = findViewById(R.id.textRemoveAds);
        btnRemoveAds = findViewById(R.id.buttonRemoveAds);
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch("removeads");
            }
        });
        // Kept hidden until product details arrive, so the button cannot be pressed before there
        // is anything to buy.
        btnRemoveAds.setVisibility(View.INVISIBLE);
        textRemoveAdsMessage = findViewById(R.id.textRemoveAdsMessage);
        textRemoveAdsMessage.setText(R.string.textRemoveAdsLoading);
        textRemoveAdsMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the purchase for the product id in name. Both failure paths hide the button and
     * replace the text with textRemoveAdsMessage: an empty product map, or a map with no entry for
     * name.
     */
    private void launch(String name){
        if(!productDetailsHashMap.isEmpty()){
            ProductDetails productDetails = productDetailsHashMap.get(name);
            if(productDetails != null){
                iapHelper.launchBillingFLow(productDetails);
            }else{
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        btnRemoveAds.setVisibility(View.INVISIBLE);
                        textRemoveAdsMessage.setText(R.string.textRemoveAdsMessage);
                        textRemoveAdsMessage.setVisibility(View.VISIBLE);
                    }
                });
            }
        }else{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnRemoveAds.setVisibility(View.INVISIBLE);
                    textRemoveAdsMessage.setText(R.string.textRemoveAdsMessage);
                    textRemoveAdsMessage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onBillingSetupFinished() {
        // Asks for purchased items before product details. Results come back through
        // onPurchasehistoryResponse and onProductListResponse.
        iapHelper.getPurchasedItems();
        iapHelper.getListsInAppDetail();
    }

    @Override
    public void onProductListResponse(HashMap<String, ProductDetails> productDetailsList) {
        // The helper's map is kept by reference. The button is shown even when the map lacks a
        // "removeads" entry, and launch then handles that case.
        this.productDetailsHashMap = productDetailsList;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                btnRemoveAds.setVisibility(View.VISIBLE);
                textRemoveAdsMessage.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onRecentryHistoryResponse(List purchases) {

    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchases){
        // Only purchases in the PURCHASED state count, and pending ones are skipped. An
        // unacknowledged purchase is handed to acknowledgePurchase instead of being applied here.
        // An acknowledged one restores the success state.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    if(!purchase.isAcknowledged()){
                        iapHelper.acknowledgePurchase(purchase);
                    }else{
                        updatePurchase(purchase);
                    }
                }
            }
        }
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        updatePurchase(purchase);
    }

    /**
     * Applies only to purchases whose product list includes "removeads". Other products leave both
     * the screen and the preferences untouched.
     */
    private void updatePurchase(Purchase purchase){
        if (purchase.getProducts().contains("removeads")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnRemoveAds.setVisibility(View.INVISIBLE);
                    textRemoveAdsMessage.setVisibility(View.VISIBLE);
                    textRemoveAdsMessage.setText(getText(R.string.textRemoveAdsSuccess));
                }
            });

            // 広告非表示の購入状態を保存
            SharedPreferences prefChange = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefChange.edit();
            editor.putString("addon_nobanner","birt_noba_ok");
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection the helper opened so it does not outlive the activity.
        if(iapHelper != null){
            iapHelper.endConnection();
        }
    }
}
