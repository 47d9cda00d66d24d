package app.billing;

import e6.p_2;

import q6.m_2;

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
      m_2.e(purchase, "purchase");
      if (purchases == null) {
         purchases = (List)(new ArrayList());
      }

      List current = purchases;
      m_2.b(current);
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
      m_2.e(purchases, "purchases");
      PurchaseRegistry.purchases = p_2.a0((Collection)purchases);
   }
}
