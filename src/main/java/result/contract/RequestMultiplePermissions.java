/*
 * Implements the request contract for several permissions. createIntent wraps the names in a
 * request intent, and getSynchronousResult answers at once with an all-true map when every
 * permission is already held. parseResult pairs the returned names with their grant codes.
 * RequestPermission reuses the same intent builder through the shared companion.
 */
package result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RequestMultiplePermissions extends ActivityResultContract {

  // Declaring a constant named companion with a value of an instance of PermissionIntents class
  public static final PermissionIntents companion = new PermissionIntents(null);

  // Static nested class PermissionIntents
  public static final class PermissionIntents {

    // Private constructor
    private PermissionIntents() {}

    // Constructor taking a default constructor marker
    public PermissionIntents(DefaultConstructorMarker marker) {
      this();
    }

    // Method to build intent for permission request
    public final Intent buildRequestIntent(String[] input) {
      // The array goes into the extra as given. parseResult reads names back from this same extra
      // key in the result intent.
      Intrinsics.checkNotNullParameter(input, "input");
      Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
         .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
      Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
      return intent;
    }
  }

  // Overriding method from ActivityResultContract to create intent for permission request
  @Override
    public Intent createIntent(Context context, Object input) {
      // Casts the Object input, so anything other than a String[] throws ClassCastException.
      return buildIntent(context, (String[]) input);
    }

    // Overriding method from ActivityResultContract to get synchronous result for permissions
    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
      return checkPermissions(context, (String[]) input);
    }

    // Method to build intent for permission request
    public Intent buildIntent(Context context, String[] input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      return companion.buildRequestIntent(input);
    }

    // Method to check permissions synchronously
    public ActivityResultContract.SynchronousResult checkPermissions(Context context, String[] input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      Map result;
      // An empty request yields a non-null result holding an empty map.
      if (input.length == 0) {
        result = MapsKt.emptyMap();
        return new ActivityResultContract.SynchronousResult(result);
      } else {
        for (String str : input) {
          // One permission that is not granted (a non-zero code) returns null instead of a partial
          // map.
          if (androidx.core.content.ContextCompat.checkSelfPermission(context, str) != 0) {
            return null;
          }
        }
        // Capacity is the larger of Kotlin's mapCapacity and 16, so any small request gets 16.
        // Keys keep input order, and a repeated name collapses to one entry.
        result = new LinkedHashMap<>(kotlin.ranges.RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));
        for (String str : input) {
          Pair pair = TuplesKt.to(str, true);
          result.put(pair.getFirst(), pair.getSecond());
        }
        return new ActivityResultContract.SynchronousResult(result);
      }
    }

    // Override parseResult method
    @Override
    public Map parseResult(int resultCode, Intent intent) {
      List<Object> resultList;
      // A cancelled or failed result, a missing intent or missing extras all yield an empty map.
      if (resultCode != Activity.RESULT_OK) {
        return MapsKt.emptyMap();
      }
      if (intent == null) {
        return MapsKt.emptyMap();
      }
      String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
      int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
      if (intArrayExtra == null || stringArrayExtra == null) {
        return MapsKt.emptyMap();
      }
      resultList = new ArrayList<>(intArrayExtra.length);
      for (int i : intArrayExtra) {
        resultList.add(i == 0);
      }
      // Null names are dropped before zipping, and zip stops at the shorter list. For example,
      // names [A, B] with codes [0, -1] give {A=true, B=false}.
      return MapsKt.toMap((Iterable) CollectionsKt.zip((Iterable) kotlin.collections.ArraysKt.filterNotNull(stringArrayExtra), resultList));
    }
}
