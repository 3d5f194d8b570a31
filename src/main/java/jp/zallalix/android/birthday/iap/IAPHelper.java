/*
 * Wraps a Play Billing client for one-time in-app products and reports every result through one
 * IAPHelperListener. The constructor builds the client with a purchase-update listener and starts
 * the connection, and a successful setup is signalled by onBillingSetupFinished. Callers then
 * query product details, owned purchases or history, and start a purchase with a ProductDetails
 * taken from onProductListResponse. New purchases arrive at the update listener, pass the state
 * and signature checks in acknowledgePurchase, and are reported through onPurchaseCompleted. Query
 * results arrive asynchronously and only on an OK response, and endConnection nulls the client, so
 * no other method may be called after it.
 */
package jp.zallalix.android.birthday.iap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class IAPHelper{

    private String TAG = "IAPHelper";
    private BillingClient mBillingClient;
    /**
     * Each callback checks this for null before use, so a null listener silently receives nothing.
     */
    private IAPHelperListener IAPHelperListener;
    private Context context;
    private List<String> skuList;

    /**
     * The only product id that getListsInAppDetail asks for.
     */
    public static final String REMOVEAD = "removeads";
    /**
     * Product id that isSignatureValid accepts without verification in debuggable builds.
     */
    public static final String TEST = "android.test.purchased";

    /**
     * Uses queryPurchasesAsync, so the list holds the purchases the user currently owns, not a
     * history. A non-OK response produces no callback.
     */
    public void getPurchasedItems()
    {


        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, list) -> {
                    if(result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        if(IAPHelperListener != null)
                        {
                            IAPHelperListener.onPurchasehistoryResponse(list);
                        }
                    }
                });

    }

    /**
     * Delivers purchase history records for in-app products as an untyped List, and only when the
     * response is OK.
     */
    public void getRecentryHistory()
    {


        mBillingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse
                            (BillingResult billingResult, List purchasesList) {

                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if(IAPHelperListener != null)
                            {
                                IAPHelperListener.onRecentryHistoryResponse(purchasesList);
                            }

                        }

                    }
                }
        );



    }



    public void getListsInAppDetail()
    {
        // Keyed by product id. Since one product is requested, the map holds at most one entry,
        // for example "removeads" mapped to its details. An OK response with an empty list still
        // delivers an empty map.
        final HashMap productDetailsHashMap = new HashMap<String, ProductDetails>();
        List<QueryProductDetailsParams.Product> param = new ArrayList<>();
        param.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(REMOVEAD)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(
                param).build();
        mBillingClient.queryProductDetailsAsync(params,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && productDetailsList != null) {
                            for(ProductDetails details : productDetailsList)
                            {
                                productDetailsHashMap.put(details.getProductId(), details);
                            }
                            if(IAPHelperListener != null)
                            {
                                IAPHelperListener.onProductListResponse(productDetailsHashMap);
                            }

                        }
                    }
                });
    }

    /**
     * Does nothing unless the client is ready. The context from the constructor must be an
     * Activity because of the cast below, and details should come from onProductListResponse.
     */
    public void launchBillingFLow(ProductDetails details)
    {
        if (mBillingClient.isReady()) {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)

                    .build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            BillingResult billingResult = mBillingClient.launchBillingFlow((Activity) context, billingFlowParams);

        }
    }

    public interface IAPHelperListener {
        void onBillingSetupFinished();
        void onPurchaseCompleted(Purchase purchase);
        void onProductListResponse(HashMap<String, ProductDetails> productDetails);
        void onPurchasehistoryResponse(List<Purchase> purchases);
        void onRecentryHistoryResponse(List purchase);

    }

    public IAPHelper(Context _context, IAPHelperListener listener, List<String> skuList){
        context = _context;
        IAPHelperListener = listener;

        this.skuList = Arrays.asList(REMOVEAD, TEST);

        // Every purchase update, including ones started by launchBillingFLow, goes to the listener
        // from getPurchaseUpdatedListener. The connection is started here, so queries should wait
        // for onBillingSetupFinished.
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener(getPurchaseUpdatedListener()).build();

        if(!mBillingClient.isReady())
        {
            Log.d(TAG, "BillingClient: Start connection...");
            startConnection();
        }
    }

    private void startConnection(){
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup reaches the listener; any other code is just logged.
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                   if(IAPHelperListener != null) {IAPHelperListener.onBillingSetupFinished();}
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected: ");
            }
        });
    }

    private PurchasesUpdatedListener getPurchaseUpdatedListener(){
        // On OK with a non-null list, each purchase is passed to acknowledgePurchase. A cancel is
        // only logged, a service disconnect restarts the connection, and any other code is
        // ignored.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {


            int responseCode = billingResult.getResponseCode();

            if(responseCode == BillingClient.BillingResponseCode.OK && purchases != null){
                for (Purchase purchase: purchases) {
                    acknowledgePurchase(purchase);
                }
            }else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
                Log.d(TAG, "user cancelled");
            }else if(responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
                Log.d(TAG, "service disconnected");
                startConnection();
            }
        };
        return purchasesUpdatedListener;
    }


    /**
     * Purchases that are not in the PURCHASED state, or that fail the signature check, are dropped
     * without any callback. An unacknowledged purchase is reported after the acknowledge reply,
     * and an already acknowledged one is reported at once.
     */
    public void acknowledgePurchase(final Purchase purchase){
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            if(isSignatureValid(purchase)) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // The reply's result code is not checked, so completion is reported
                            // for any response.
                            Log.d("purchase", "Purchase Acknowledged");
                            if(IAPHelperListener != null) {IAPHelperListener.onPurchaseCompleted(purchase);}
                        }
                    };
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                } else {
                    if(IAPHelperListener != null) {IAPHelperListener.onPurchaseCompleted(purchase);}
                }
            }
        }
    }

    /**
     * Makes the same state and signature checks as acknowledgePurchase but skips the acknowledged
     * test. The consume request is sent, and onPurchaseCompleted fires right away without waiting
     * for the consume reply, which is only logged.
     */
    public void consumePurchase(final Purchase purchase){
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            if(isSignatureValid(purchase)) {

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {

                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        Log.d("purchase", "Purchase Consumed");
                    }
                };


                mBillingClient.consumeAsync(consumeParams, listener);

                if(IAPHelperListener != null) {IAPHelperListener.onPurchaseCompleted(purchase);}
            }
        }
    }

    private boolean isSignatureValid(Purchase purchase){

        // Test purchases skip the signature check in debuggable builds
        String product = purchase.getProducts().get(0);
        // FLAG_DEBUGGABLE is one bit in the flags mask; a nonzero AND means the app is running as
        // a debuggable build.
        if(product.equals(TEST) && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            return true;
        }
        else {
            // Every other purchase is passed to Security.verifyPurchase with the key constant, the
            // purchase's original JSON and its signature, and that result decides validity.
            return Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature());
        }
    }

    public void endConnection(){
        // A client that is not ready is neither ended nor nulled.
        if(mBillingClient != null && mBillingClient.isReady()){
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
