package app.billing;

import e6.H_2;

import d6.n_2;

import java.util.Map;

public final class ProductPlanMap {
   public static final ProductPlanMap INSTANCE = new ProductPlanMap();
   /**
    * Maps each listed product id to a plan value; both entries map to "p1m".
    */
   private static final Map planMap = H_2.i(n_2.a("manager_combined_monthly_pdf_2", "p1m"), n_2.a("manager_no_ads_monthly", "p1m"));

   private ProductPlanMap() {
   }

   public final Map getPlanMap() {
      return planMap;
   }
}
