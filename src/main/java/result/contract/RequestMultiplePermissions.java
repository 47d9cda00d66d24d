package result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import d6.j_2;
import d6.n_2;

import e6.H_2;
import e6.p_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import q6.g_2;
import q6.m_2;

public final class RequestMultiplePermissions extends ActivityResultContract {

  // Declaring a constant named companion with a value of an instance of PermissionIntents class
  public static final PermissionIntents companion = new PermissionIntents(null);

  // Static nested class PermissionIntents
  public static final class PermissionIntents {

    // Private constructor
    private PermissionIntents() {}

    // Constructor taking a default constructor marker
    public PermissionIntents(g_2 marker) {
      this();
    }

    // Method to build intent for permission request
    public final Intent buildRequestIntent(String[] input) {
      m_2.e(input, "input");
      // parseResult reads the permissions back under this same extra key, so the keys must stay in
      // step.
      Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
         .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
      m_2.d(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
      return intent;
    }
  }

  // Overriding method from ActivityResultContract to create intent for permission request
  @Override
    public Intent createIntent(Context context, Object input) {
      return buildIntent(context, (String[]) input);
    }

    // Overriding method from ActivityResultContract to get synchronous result for permissions
    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
      return checkPermissions(context, (String[]) input);
    }

    // Method to build intent for permission request
    public Intent buildIntent(Context context, String[] input) {
      m_2.e(context, "context");
      m_2.e(input, "input");
      return companion.buildRequestIntent(input);
    }

    // Method to check permissions synchronously
    public ActivityResultContract.SynchronousResult checkPermissions(Context context, String[] input) {
      m_2.e(context, "context");
      m_2.e(input, "input");
      Map result;
      // An empty request gets an empty map at once, without launching anything.
      if (input.length == 0) {
        result = H_2.g();
        return new ActivityResultContract.SynchronousResult(result);
      } else {
        for (String str : input) {
          // One nonzero result is enough to return null, so the request has to go through the
          // intent; only a full grant builds a map of every name to true.
          if (B.a_2.a(context, str) != 0) {
            return null;
          }
        }
        result = new LinkedHashMap<>(v6.d_2.b(H_2.d(input.length), 16));
        for (String str : input) {
          j_2 pair = n_2.a(str, true);
          result.put(pair.c(), pair.d());
        }
        return new ActivityResultContract.SynchronousResult(result);
      }
    }

    // Override parseResult method
    @Override
    public Map parseResult(int resultCode, Intent intent) {
      List<Object> resultList;
      // A non-OK code, a missing intent or a missing extra each give an empty map, not an error.
      if (resultCode != Activity.RESULT_OK) {
        return H_2.g();
      }
      if (intent == null) {
        return H_2.g();
      }
      String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
      int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
      if (intArrayExtra == null || stringArrayExtra == null) {
        return H_2.g();
      }
      resultList = new ArrayList<>(intArrayExtra.length);
      for (int i : intArrayExtra) {
        // A result of 0 (PackageManager.PERMISSION_GRANTED) counts as granted; anything else
        // counts as denied.
        resultList.add(i == 0);
      }
      return H_2.p((Iterable) p_2.d0((Iterable) e6.j_2.u(stringArrayExtra), resultList));
    }
}
