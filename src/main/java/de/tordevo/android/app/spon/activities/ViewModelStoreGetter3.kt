/*
 * Defers access to the activity's ViewModelStore until invocation, fetching it anew each time.
 */
package de.tordevo.android.app.spon.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreGetter3(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override operator fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
