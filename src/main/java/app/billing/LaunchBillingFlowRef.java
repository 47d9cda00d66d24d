/*
 * Packages BillingFlowHelper.launchBillingFlow, bound to one helper instance, as a four-argument
 * Kotlin function so a dialog can call it later, for example on retry.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;

import kotlin.Unit;

import kotlin.jvm.functions.Function4;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class LaunchBillingFlowRef extends FunctionReferenceImpl implements Function4 {
  LaunchBillingFlowRef(Object receiver) {
    // Arity 4, the bound helper as receiver, and the target's name and JVM signature, which
    // together identify the referenced method.
    super(4, receiver, BillingFlowHelper.class, "launchBillingFlow", "launchBillingFlow(Landroid/app/Activity;Lcom/android/billingclient/api/BillingClient;Lcom/android/billingclient/api/BillingFlowParams;Ljava/lang/String;)V", 0);
  }
  
  @Override
  public Object invoke(Object activity, Object billingClient, Object flowParams, Object productId) {
    invoke((Activity)activity, (BillingClient)billingClient, (BillingFlowParams)flowParams, (String)productId);
    return Unit.INSTANCE;
  }
  
  public final void invoke(Activity p0, BillingClient p1, BillingFlowParams p2, String p3) {
    // Every argument must be non-null before the call is passed through the static bridge to the
    // helper stored as receiver.
    Intrinsics.checkNotNullParameter(p0, "p0");
    Intrinsics.checkNotNullParameter(p1, "p1");
    Intrinsics.checkNotNullParameter(p2, "p2");
    Intrinsics.checkNotNullParameter(p3, "p3");
    BillingFlowHelper.access$launchBillingFlow((BillingFlowHelper) this.receiver, p0, p1, p2, p3);
  }
}
