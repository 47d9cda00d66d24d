/*
 * Function object that, on every call, returns the activity's default ViewModelProvider.Factory as
 * read at that moment.
 */
package de.tordevo.android.app.spon.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryGetter1(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override operator fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
