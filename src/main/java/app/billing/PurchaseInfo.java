package app.billing;

import com.android.billingclient.api.Purchase;

import q6.m_2;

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
         * selects purchase.c() over purchase.g(), mirroring BillingSupport.getPurchaseItems. An
         * empty list gives "" instead of null, and originalOrderId stays null here.
         */
        public final PurchaseInfo fromPurchase(Purchase purchase, boolean useProducts) {
            m_2.e(purchase, "purchase");
            PurchaseInfo purchaseInfo = new PurchaseInfo();
            purchaseInfo.setOrderId(purchase.b());
            if (useProducts) {
                purchaseInfo.setProductId(purchase.c().size() > 0 ? purchase.c().get(0) : "");
            } else {
                purchaseInfo.setProductId(purchase.g().size() > 0 ? purchase.g().get(0) : "");
            }
            purchaseInfo.setPurchaseToken(purchase.e());
            return purchaseInfo;
        }

        /**
         * The marker argument is ignored; this constructor only lets the static factory field
         * reach the private one.
         */
        public PurchaseInfoFactory(q6.g_2 defaultConstructorMarker) {
            this();
        }
    }
}
