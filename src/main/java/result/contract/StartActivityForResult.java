package result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartActivityForResult extends ActivityResultContract {

    // Create an instance of the StartActivityDefaults class
    public static final StartActivityDefaults companion = new StartActivityDefaults(null);

    // Create a nested class called StartActivityDefaults
    public static final class StartActivityDefaults {

        // Private constructor
        private StartActivityDefaults() {}

        // Public constructor taking a default constructor marker
        public StartActivityDefaults(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    // Override the createIntent method from the parent class ActivityResultContract
    @Override
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (Intent) input);
    }

    // Define a method called buildIntent which takes a Context and an Intent as parameters
    public Intent buildIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // The caller's intent is launched as it is; the same object is returned, not a copy.
        return input;
    }

    // Override the parseResult method from the parent class ActivityResultContract
    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // Every result code, including cancellation, is passed through unchanged, and the intent
        // may be null.
        return new ActivityResult(resultCode, intent);
    }
}
