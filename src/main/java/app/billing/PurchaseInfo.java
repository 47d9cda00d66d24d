package app.billing;

import com.android.billingclient.api.Purchase;

import kotlin.jvm.internal.Intrinsics;

public final class PurchaseInfo {
    /**
     * Shared stateless factory. PurchaseInfo itself has no fromPurchase.
     */
    public static final PurchaseInfoFactory factory = new PurchaseInfoFactory(null);
    private String orderId;
    private String originalOrderId;
    private String productId;
    private String purchaseToken;

    public final String getOrderId() {
        return this.orderId;
    }

    public final String getOriginalOrderId() {
        return this.originalOrderId;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getPurchaseToken() {
        return this.purchaseToken;
    }

    public final void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public final void setOriginalOrderId(String originalOrderId) {
        this.originalOrderId = originalOrderId;
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static final class PurchaseInfoFactory {
        private PurchaseInfoFactory() {
        }

        /**
         * Copies the order id, the purchase token and only the first product id. useProducts
         * selects purchase.getProducts() over purchase.getSkus(), mirroring BillingSupport.getPurchaseItems. An
         * empty list gives "" instead of null, and originalOrderId stays null here.
         */
        public final PurchaseInfo fromPurchase(Purchase purchase, boolean useProducts) {
            Intrinsics.checkNotNullParameter(purchase, "purchase");
            PurchaseInfo purchaseInfo = new PurchaseInfo();
            purchaseInfo.setOrderId(purchase.getOrderId());
            if (useProducts) {
                purchaseInfo.setProductId(purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : "");
            } else {
                purchaseInfo.setProductId(purchase.getSkus().size() > 0 ? purchase.getSkus().get(0) : "");
            }
            purchaseInfo.setPurchaseToken(purchase.getPurchaseToken());
            return purchaseInfo;
        }

        /**
         * The marker argument is ignored; this constructor only lets the static factory field
         * reach the private one.
         */
        public PurchaseInfoFactory(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
