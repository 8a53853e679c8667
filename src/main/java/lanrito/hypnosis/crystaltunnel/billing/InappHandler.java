/*
 * Connects to Play Billing on construction and tells the one PurchaseListener whether the full
 * version is owned. Two paths lead to onPurchasesUpdated: the startup query of earlier purchases,
 * and purchaseRequest's product lookup followed by Play's purchase flow, whose result Play
 * delivers there. onPurchasesUpdated looks for a purchased full version, acknowledges it if
 * needed, and reports the outcome through notifyListener. The listener can be set after
 * construction, so setup or purchase results that arrive before it is set are dropped.
 */
package lanrito.hypnosis.crystaltunnel.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Buys the full version, the app's one-time product, through Google Play Billing. Every result
 * reaches the listener as onPurchasesUpdated; without Play the request ends unpaid.
 */
public class InappHandler implements PurchasesUpdatedListener {
    /**
     * Matched against each purchase's product list.
     */
    private static final String FULL_VERSION = "crystaltunnel_full_version";
    private final BillingClient billingClient;
    private PurchaseListener purchaseListener;

    public InappHandler(Activity activity) {
        billingClient = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The connection is started only here; onBillingServiceDisconnected does nothing, so no
        // reconnect is attempted and later requests see isReady false.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Called whatever the setup's response code is.
                if (purchaseListener != null)
                    purchaseListener.onBillingClientSetupFinished();
                // Purchases made earlier, on this or another device, unlock as well.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP).build(),
                            (result, purchases) -> {
                                // An empty list is not passed on, so a user with no earlier
                                // purchase is not reported as a failed purchase.
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty())
                                    onPurchasesUpdated(result, purchases);
                            });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void SetPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    /**
     * Looks the full version up in Play and opens Play's purchase flow for it.
     */
    public void purchaseRequest(Activity activity) {
        // Before setup has finished the request fails at once instead of waiting for the
        // connection.
        if (!billingClient.isReady()) {
            notifyListener(false);
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(FULL_VERSION).setProductType(BillingClient.ProductType.INAPP).build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // An empty list means Play knows no product with this ID.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                notifyListener(false);
                return;
            }
            // Only one product was queried, so the first entry is the full version.
            ProductDetails productDetails = productDetailsList.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails).build()))
                    .build();
            // The callback may run off the main thread, so the flow is launched on the UI thread.
            activity.runOnUiThread(() -> billingClient.launchBillingFlow(activity, flowParams));
        });
    }

    /**
     * Play Billing delivers its results through onPurchasesUpdated, not through activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled flow or a billing error arrives here with a non-OK code and is reported as
        // false.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            notifyListener(false);
            return;
        }
        for (Purchase purchase : purchases) {
            // A pending purchase is skipped, so it reports false until Play delivers it again as
            // purchased.
            if (purchase.getProducts().contains(FULL_VERSION) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (purchase.isAcknowledged()) {
                    notifyListener(true);
                } else {
                    // Success is reported only after Play confirms the acknowledgement,
                    // asynchronously.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build(),
                            result -> notifyListener(result.getResponseCode() == BillingClient.BillingResponseCode.OK));
                }
                // Stops at the first matching purchase so the listener is told only once.
                return;
            }
        }
        // Reached when the list holds no purchased full version.
        notifyListener(false);
    }

    private void notifyListener(boolean success) {
        if (purchaseListener != null)
            purchaseListener.onPurchasesUpdated(success);
    }
}
