// Stand-in for the Play Billing library (com.android.billingclient), which no registry here serves.
// It plays a store where nothing was bought: the "removeads" product is offered, no purchase is
// owned, and a purchase flow is cancelled. Every answer arrives later on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The in-app products that the store offers. */
    static final List<String> CATALOGUE = Arrays.asList("removeads");

    /** The user's purchases in the store. Empty: nothing here puts one in, only tests do. */
    public static final List<Purchase> OWNED_PURCHASES = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, while the library's build throws when no
         * purchases-updated listener is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The connection always succeeds here on the next looper turn, and no Play service is
     * contacted.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Product details come from the fixed CATALOGUE instead of a query to Google Play.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (CATALOGUE.contains(product.productId) && ProductType.INAPP.equals(product.productType)) {
                details.add(new ProductDetails(product.productId));
            }
        }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>(OWNED_PURCHASES);
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<Purchase> history = new ArrayList<>(OWNED_PURCHASES);
        handler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), history));
    }

    /** The flow is shown as started; the user then leaves it without buying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // No purchase screen is shown, unlike the library, which opens the Play purchase dialog.
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    /**
     * Acknowledging only marks the matching purchase in the static list, with no call to Play.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (int i = 0; i < OWNED_PURCHASES.size(); i++) {
            Purchase purchase = OWNED_PURCHASES.get(i);
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    OWNED_PURCHASES.set(i, new Purchase(json.toString(), purchase.getSignature()));
                    code = BillingResponseCode.OK;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        BillingResult billingResult = result(code);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed = OWNED_PURCHASES.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        BillingResult billingResult = result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        handler.post(() -> listener.onConsumeResponse(billingResult, params.purchaseToken));
    }
}
