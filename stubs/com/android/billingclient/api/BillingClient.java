// Stand-in for Google Play Billing's BillingClient, which is not served: there is no store here,
// so every connection, query and flow answers BILLING_UNAVAILABLE and no purchase is ever reported.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int OK = 0;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final BillingResult UNAVAILABLE =
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).build();

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Calls the listener at once on the calling thread, unlike the real client, which reports
     * setup later and asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(UNAVAILABLE);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(UNAVAILABLE, null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(UNAVAILABLE, null);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return UNAVAILABLE;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(UNAVAILABLE);
    }

    public static final class Builder {
        private Builder() {
        }

        /**
         * The listener is dropped here, unlike in the real builder, which keeps it for purchase
         * updates.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
