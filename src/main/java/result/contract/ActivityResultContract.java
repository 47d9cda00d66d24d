package result.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract {

    // Define a nested class representing a synchronous result
    public static final class SynchronousResult {

        /**
         * May be null; the contracts here wrap a Boolean or a Map.
         */
        private final Object value;

        // Constructor for the class
        public SynchronousResult(Object value) {
            this.value = value;
        }

        // Getter method to retrieve the value
        public final Object getValue() {
            return value;
        }
    }

    // Abstract method declaration for creating an intent
    public abstract Intent createIntent(Context context, Object input);

    // Method to retrieve a synchronous result
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        // Null means no result is known up front; subclasses override this to answer without
        // launching the intent.
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    // Abstract method declaration for parsing the result
    public abstract Object parseResult(int resultCode, Intent intent);
}
