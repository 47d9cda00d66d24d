/*
 * Singleton holding a fixed, read-only map from two product ids to the plan string "p1m", returned
 * by getPlanMap.
 */
package app.billing;

import kotlin.collections.MapsKt;

import kotlin.TuplesKt;

import java.util.Map;

public final class ProductPlanMap {
   public static final ProductPlanMap INSTANCE = new ProductPlanMap();
   private static final Map planMap = MapsKt.mapOf(TuplesKt.to("manager_combined_monthly_pdf_2", "p1m"), TuplesKt.to("manager_no_ads_monthly", "p1m"));

   private ProductPlanMap() {
   }

   public final Map getPlanMap() {
      return planMap;
   }
}
