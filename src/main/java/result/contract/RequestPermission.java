/*
 * Handles the request contract for one permission. It builds the same request intent as
 * RequestMultiplePermissions with a one-element array. It answers synchronously with true when the
 * permission is already granted, and reads a Boolean from the returned grant codes.
 */
package result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

public final class RequestPermission extends ActivityResultContract{

    // Override createIntent method from parent class
    @Override
    public Intent createIntent(Context context, Object input) {
      // The cast means a non-String input throws ClassCastException.
      return createIntentFor(context, (String) input);
    }

    // Override getSynchronousResult method from parent class
    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
      return checkPermission(context, (String) input);
    }

    // Helper method to create intent for requesting permission
    public Intent createIntentFor(Context context, String input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      return RequestMultiplePermissions.companion.buildRequestIntent(new String[]{input});
    }

    // Helper method to check permission synchronously
    public ActivityResultContract.SynchronousResult checkPermission(Context context, String input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      if (androidx.core.content.ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED) {
        Boolean result = true;
        return new ActivityResultContract.SynchronousResult(result);
      } else {
        // Null stands for "not granted yet"; a false value is never returned synchronously.
        return null;
      }
    }

    // Override parseResult method from parent class
    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
      // Any code equal to PERMISSION_GRANTED gives true. A cancelled result, a missing intent or
      // missing codes give false. With one requested permission, codes [0] give true and [-1] give
      // false.
      if (intent != null && resultCode == Activity.RESULT_OK) {
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults != null) {
          for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
              return true;
            }
          }
        }
      }
      return false;
    }

}
