/*
 * Wraps a Play Billing feature check and uses it to read the product ids of a Purchase through
 * either the newer getProducts() or the older getSkus() accessor. The single shared instance holds
 * no state.
 */
package app.billing;

import app.logging.BillingErrorType;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.tordevo.android.app.spon.billing.logging.BillingException;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class BillingSupport {
    public static final BillingSupport instance = new BillingSupport();

    private BillingSupport() {
    }

    /**
     * Default-argument bridge: bit 2 of objectIndex forces logUnsupported to true, whatever value
     * was passed. getPurchaseItems calls it with false and mask 2, so unsupported results are
     * always logged there.
     */
    public static boolean isFeatureSupported$default(BillingSupport billingSupport, BillingClient billingClient, boolean logUnsupported, int objectIndex, Object obj) {
        if ((objectIndex & 2) != 0) {
            logUnsupported = true;
        }
        return billingSupport.isFeatureSupported(billingClient, logUnsupported);
    }

    public final List getPurchaseItems(BillingClient billingClient, Purchase purchase) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(purchase, "purchase");
        // Each call queries the client again; nothing is cached.
        if (isFeatureSupported$default(this, billingClient, false, 2, null)) {
            List products = purchase.getProducts();
            Intrinsics.checkNotNullExpressionValue(products, "getProducts(...)");
            return products;
        }
        // Reached for any response code other than 0, not only -2.
        ArrayList sku = purchase.getSkus();
        Intrinsics.checkNotNullExpressionValue(sku, "getSkus(...)");
        return sku;
    }

    public final boolean isFeatureSupported(BillingClient billingClient, boolean logUnsupported) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        // -2 = FEATURE_NOT_SUPPORTED, 0 = OK
        int bt = billingClient.isFeatureSupported("fff").getResponseCode();
        // Only -2 is reported to Crashlytics, and only when logUnsupported is set; other non-zero
        // codes just return false.
        if (bt == -2 && logUnsupported) {
            FirebaseCrashlytics.getInstance().recordException(new BillingException(BillingErrorType.BILLING_API_V5_NOT_SUPPORTED_ERROR.getMessage()));
        }
        return bt == 0;
    }
}
