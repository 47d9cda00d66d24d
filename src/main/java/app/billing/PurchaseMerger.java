/*
 * Concatenates two lists of Play Billing purchases into one new ArrayList: every native purchase
 * first, then every abopool purchase, each in its original order. A null list counts as empty and
 * duplicates are kept. So (null, null) returns an empty list, and a purchase present in both lists
 * appears twice.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PurchaseMerger {
    public static final PurchaseMerger instance = new PurchaseMerger();

    private PurchaseMerger() {
    }

    /**
     * The inputs are never modified, and each call returns a fresh list the caller can change
     * freely.
     */
    public final ArrayList<Purchase> mergePurchases(List<? extends Purchase> nativePurchases, List<? extends Purchase> abopoolPurchases) {
        ArrayList<Purchase> googlePurchases = new ArrayList<>();
        if (nativePurchases != null) {
            Iterator<? extends Purchase> iterator = nativePurchases.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                Purchase purchase = (Purchase) obj;
                googlePurchases.add(purchase);
            }
        }
        if (abopoolPurchases != null) {
            Iterator<? extends Purchase> iterator2 = abopoolPurchases.iterator();
            while (iterator2.hasNext()) {
                Object obj2 = iterator2.next();
                Purchase purchase2 = (Purchase) obj2;
                googlePurchases.add(purchase2);
            }
        }
        return googlePurchases;
    }
}
