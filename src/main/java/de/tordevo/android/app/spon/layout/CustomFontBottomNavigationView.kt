/*
 * Subclasses BottomNavigationView and, after every layout pass, walks the menu's item views to set
 * a fixed bottom padding and a FontUtils-loaded typeface on both labels of each item. It depends
 * on the Material view's internal hierarchy. Child 0 is the menu view. In each item, child 0 is
 * padded and child 1 is a group holding two MaterialTextViews. If one item does not match that
 * shape, the cast error is caught and logged for that item only, and the loop goes on to the rest.
 */
package de.tordevo.android.app.spon.layout

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textview.MaterialTextView
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import app.util2.FontUtils

class CustomFontBottomNavigationView(context: Context, attrs: AttributeSet?) : BottomNavigationView(context, attrs) {

    companion object {}

    init {
        // Passing null removes whatever window-insets listener the superclass constructor
        // installed, so insets fall back to the default View handling.
        setOnApplyWindowInsetsListener(null)
    }

    /**
     * This must run after super.onLayout so the item views already exist. Because layout can
     * happen many times, the padding and fonts are applied again on every pass.
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // fixed bottom padding for every item and the app font for its labels
        val bottomNavigationView: ViewGroup = getChildAt(0) as ViewGroup
        // This cast sits outside the try, so an unexpected first child throws out of onLayout
        // instead of being logged.
        val childCount = bottomNavigationView.childCount
        for (i in 0..<childCount) {
            try {
                val bottomNavigationViewChild = bottomNavigationView.getChildAt(i) as ViewGroup
                val firstChild = bottomNavigationViewChild.getChildAt(0)
                // The dimension is rounded to whole pixels, so 6.5px becomes 7 and 6.4px becomes
                // 6. The same value is read again for each item.
                val paddingPx: Int = Math.round(resources.getDimension(R.dimen.tab_padding_bottom))
                firstChild.setPadding(
                    firstChild.paddingLeft,
                    firstChild.paddingTop,
                    firstChild.paddingRight,
                    paddingPx
                )

                // the second child element holds the labels
                val lastChild = bottomNavigationViewChild.getChildAt(1) as ViewGroup

                // The first child element is the text
                val textView = lastChild.getChildAt(0) as MaterialTextView
                textView.setTypeface(
                    FontUtils.loadTypeface(
                        MainApplication.instance.applicationContext,
                        "fonts/National2-Regular.otf"
                    )
                )

                // Index 1 gets the same typeface as index 0, so an item's label font does not
                // change when it becomes selected.
                val textViewSelected = lastChild.getChildAt(1) as MaterialTextView
                textViewSelected.setTypeface(
                    FontUtils.loadTypeface(
                        MainApplication.instance.applicationContext,
                        "fonts/National2-Regular.otf"
                    )
                )
            } catch (e: Exception) {
                Log.d("BottomNavigationView", "exception setting font type for BottomNavigationView: " + e.message)
            }
        }
    }

}
