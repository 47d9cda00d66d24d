package app.util

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged

/**
 * Hides some of the boiler plate involved in using LiveData. Specifically related to using
 * LiveData to set the bottom margin of views.
 *
 * Combines a list of multiple LiveData<[Int]> objects using a MediatorLiveData<[Int]> and
 * applies their sum as a views bottom margin.
 *
 */
internal class CombinedMarginHelper {

    private val mediators = mutableMapOf<Int, MediatorLiveData<Int>>()
    private val sourceLists = mutableMapOf<Int, MutableList<LiveData<Int?>>>()

    companion object {
        private const val TAG = "CombinedMarginHelper"
    }

    /**
     * A [MediatorLiveData] is created the first time
     * [CombinedMarginHelper.addSource(liveData: LiveData<Int>,
     *      viewId: Int,
     *      activity: AppCompatActivity)] for a specified [viewId] is called.
     *
     * @param liveData liveData used to sum the addSources view with other sources
     * @param viewId the view id for a specific view the margin combiner is associated with
     * @param activity the activity containing the specified view
     */
    fun addSource(
        liveData: LiveData<Int?>,
        viewId: Int,
        activity: AppCompatActivity
    ) {
        // Create the MediatorLiveData and observe its distinct values
        if (!mediators.containsKey(viewId)) {
            mediators[viewId] = MediatorLiveData<Int>()

            // distinctUntilChanged means the view is re-laid out only when the total changes. For
            // example, one source re-emitting 16 while the others stay unchanged triggers nothing.
            // The observer follows the activity's lifecycle.
            mediators[viewId]!!.distinctUntilChanged().observe(activity, FunctionObserver { margin ->
                updateMargin(viewId, activity, margin)
            })
        }

        // Each LiveData may be added only once per viewId, because MediatorLiveData rejects a
        // second addSource of the same source with a new observer.
        if (!sourceLists.containsKey(viewId)) {
            sourceLists[viewId] = arrayListOf()
        }

        // Add the source
        sourceLists[viewId]!!.add(liveData)

        // Observer to update the mediators total height
        mediators[viewId]!!.addSource(liveData, FunctionObserver { margin ->
            updateMediatorSum(viewId, margin)
        })
    }

    /**
     * Updates the margin of the view specified by [viewId] {@see addSource}.
     * Callback for when the LiveData object [MediatorLiveData] is updated.
     *
     * @param viewId the view id for a specific view the margin combiner is associated with
     * @param activity the activity containing the specified view
     * @param margin the total bottom margin of the added sources
     *
     */
    private fun updateMargin(
        viewId: Int,
        activity: AppCompatActivity,
        margin: Int?
    ) {
        Log.d(TAG, "observing mediatorLiveData: $margin for viewId == $viewId")

        // Find the view and modify the bottom margin
        val view = activity.findViewById<View>(viewId)

        view?.let {
            // The view's parent must use margin layout params, or this cast throws.
            val lp = it.layoutParams as ViewGroup.MarginLayoutParams

            lp.bottomMargin = margin!!
            // Reassigning layoutParams makes the view request a new layout so the margin applies.
            it.layoutParams = lp
        }
    }

    /**
     * Sums the values from the list of LiveData objects sourceList for the, view specified by
     * [viewId]. {@see addSource}. Callback for when a LiveData object [LiveData] in sourceList
     * is updated.
     *
     * @param viewId the view id for a specific view the margin combiner is associated with
     * @param value the updated value of the LiveData that updated this callback
     *
     */
    private fun updateMediatorSum(
        viewId: Int,
        value: Int?
    ) {
        // Re-sums the current value of every source rather than applying only the changed one, and
        // null counts as 0. For example, sources 16, null and 8 give 24.
        val sum = sourceLists[viewId]!!.sumBy { value ->
            value.value ?: 0
        }

        // Update the mediators value to which it itself is observing
        mediators[viewId]!!.postValue(sum)
    }

    private class FunctionObserver(
        private val function: (Int?) -> kotlin.Unit
    ) : Observer<Int?> {
        override fun onChanged(o: Int?) {
            function(o)
        }
    }
}
