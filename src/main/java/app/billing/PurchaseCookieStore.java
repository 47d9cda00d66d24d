/*
 * Collects the original order ids of purchases in a static set and writes them into the WebView
 * CookieManager as a single Base64-encoded cookie. addPurchase and replacePurchases fill the set,
 * and syncCookie joins the ids with commas, encodes them and sets the cookie for a domain read
 * from a string resource. Because the set is a HashSet, duplicate order ids collapse into one and
 * the joined order is not fixed.
 */
package app.billing;

import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import de.tordevo.android.app.spon.application.MainApplication;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

public final class PurchaseCookieStore {
   public static final PurchaseCookieStore INSTANCE = new PurchaseCookieStore();
   /**
    * Shared by every caller through the singleton; replacePurchases swaps in a new set rather than
    * clearing this one.
    */
   private static Set purchaseTokens = (Set)(new HashSet());

   private PurchaseCookieStore() {
   }

   private final String buildCookie(String encodedValue) {
      // Max-Age is in seconds, so the cookie expires 7776000 seconds (90 days) after it is set,
      // and Path=/ applies it to every path on the domain.
      return "plenigoTokens=" + encodedValue + ";Path=/;Max-Age=7776000";
   }

   private final String getCookieDomain() {
      // The domain comes from an app string resource looked up by id on the MainApplication
      // instance, so the application must already exist when this runs.
      String domain = MainApplication.Companion.getInstance().getString(2131886272);
      Intrinsics.checkNotNullExpressionValue(domain, "getString(...)");
      return domain;
   }

   private final String encodeCookieValue() {
      String cookieString = this.joinTokens();
      Log.d("In_App_Purchase_Logging", "getting cookie string");
      byte[] bytes = cookieString.getBytes(Charsets.UTF_8);
      Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
      // Flag 2 is Base64.NO_WRAP, so the encoded value has no line breaks inside the cookie
      // string. Example: ids A and B join to "A,B", whose UTF-8 bytes are encoded as one unbroken
      // token.
      String encoded = Base64.encodeToString(bytes, 2);
      Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
      return encoded;
   }

   private final boolean hasNoTokens() {
      return purchaseTokens.isEmpty();
   }

   public final void addPurchase(PurchaseInfo purchase) {
      Intrinsics.checkNotNullParameter(purchase, "purchase");
      Set tokens = purchaseTokens;
      String orderId = purchase.getOriginalOrderId();
      // A null original order id makes checkNotNull throw before anything is added.
      Intrinsics.checkNotNull(orderId);
      tokens.add(orderId);
   }

   public final String joinTokens() {
      return String.join(",", (Iterable)purchaseTokens);
   }

   public final void syncCookie() {
      // With no ids nothing is written, so an existing cookie keeps whatever it already holds.
      if (!this.hasNoTokens()) {
         String base64Value = this.encodeCookieValue();
         Log.d("In_App_Purchase_Logging", "encoded cookie value as Base64");
         String cookie = this.buildCookie(base64Value);
         StringBuilder message = new StringBuilder();
         message.append("setCookie: Domain = ");
         message.append(this.getCookieDomain());
         Log.d("In_App_Purchase_Logging", message.toString());
         CookieManager.getInstance().setCookie(this.getCookieDomain(), cookie);
      }

   }

   public final void replacePurchases(List purchases) {
      Intrinsics.checkNotNullParameter(purchases, "purchases");
      // The new set is in place before the loop, so if a null order id throws partway through, the
      // set keeps only the ids added before it.
      purchaseTokens = (Set)(new HashSet());
      Iterator iterator = purchases.iterator();

      while(iterator.hasNext()) {
         PurchaseInfo purchase = (PurchaseInfo)iterator.next();
         Set tokens = purchaseTokens;
         String orderId = purchase.getOriginalOrderId();
         Intrinsics.checkNotNull(orderId);
         tokens.add(orderId);
      }

   }
}
