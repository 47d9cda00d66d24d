package app.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;

import d6.p_2;

import p6.r_2;

import q6.k_2;
import q6.m_2;

/**
 * Four-argument function object bound to one BillingFlowHelper. Calling it runs that helper's
 * private launchBillingFlow.
 */
final class LaunchBillingFlowRef extends k_2 implements r_2 {
  LaunchBillingFlowRef(Object receiver) {
    super(4, receiver, BillingFlowHelper.class, "launchBillingFlow", "launchBillingFlow(Landroid/app/Activity;Lcom/android/billingclient/api/BillingClient;Lcom/android/billingclient/api/BillingFlowParams;Ljava/lang/String;)V", 0);
  }
  
  /**
   * Arguments must come as Activity, BillingClient, BillingFlowParams and String, or the casts
   * throw.
   */
  @Override
  public Object c(Object activity, Object billingClient, Object flowParams, Object productId) {
    invoke((Activity)activity, (BillingClient)billingClient, (BillingFlowParams)flowParams, (String)productId);
    return p_2.a;
  }
  
  public final void invoke(Activity p0, BillingClient p1, BillingFlowParams p2, String p3) {
    m_2.e(p0, "p0");
    m_2.e(p1, "p1");
    m_2.e(p2, "p2");
    m_2.e(p3, "p3");
    BillingFlowHelper.access$launchBillingFlow((BillingFlowHelper) this.t, p0, p1, p2, p3);
  }
}
