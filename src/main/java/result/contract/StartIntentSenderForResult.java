package result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartIntentSenderForResult extends ActivityResultContract {
  // Creating a companion object for the StartIntentSenderForResult class
  public static final StartIntentSenderDefaults companion = new StartIntentSenderDefaults(null);

  // Creating a static nested class StartIntentSenderDefaults
  public static final class StartIntentSenderDefaults {

    // Private constructor
    private StartIntentSenderDefaults() {}

    // Public constructor with default constructor marker
    public StartIntentSenderDefaults(DefaultConstructorMarker defaultMarker) {
      this();
    }
  }

  // Override method to create intent for the activity result contract
  @Override
    public Intent createIntent(Context context, Object input) {
      // Casts the input, so anything other than an IntentSenderRequest fails with
      // ClassCastException here.
      return StartIntentSenderForResult.this.buildIntent(context, (IntentSenderRequest) input);
    }

    // Method to build intent for the activity result contract
    public Intent buildIntent(Context context, IntentSenderRequest input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      // The request goes in as an extra under a fixed key, which the receiving side must read with
      // the same key.
      Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
         .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
      Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_INTENT_SEN\u2026NT_SENDER_REQUEST, input)");
      return intent;
    }

    // Override method to parse the result of the activity
    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
      // As with StartActivityForResult, the raw code and data are wrapped without filtering, so
      // callers check the code themselves.
      return new ActivityResult(resultCode, intent);
    }
}
