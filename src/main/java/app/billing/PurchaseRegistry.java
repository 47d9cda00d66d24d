package app.billing;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Process-wide purchase list. Every method synchronizes on the single instance, and the list stays
 * null until the first add or set.
 */
public final class PurchaseRegistry {
   public static final PurchaseRegistry INSTANCE = new PurchaseRegistry();
   private static List purchases;

   private PurchaseRegistry() {
   }

   public final synchronized void addPurchase(PurchaseInfo purchase) {
      Intrinsics.checkNotNullParameter(purchase, "purchase");
      if (purchases == null) {
         purchases = (List)(new ArrayList());
      }

      List current = purchases;
      Intrinsics.checkNotNull(current);
      current.add(purchase);
   }

   public final synchronized List getPurchases() {
      // Returns the stored list itself, or null if nothing was ever added or set.
      return purchases;
   }

   public final synchronized boolean hasPurchases() {
      List current = purchases;
      // A list that exists but is empty counts as having no purchases.
      return current != null && current.size() > 0;
   }

   public final synchronized void setPurchases(List purchases) {
      Intrinsics.checkNotNullParameter(purchases, "purchases");
      PurchaseRegistry.purchases = CollectionsKt.toMutableList((Collection)purchases);
   }
}
