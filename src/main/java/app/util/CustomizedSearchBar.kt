/*
 * Turns the toolbar's search action into a find bar for the page. setupSearchView takes the menu's
 * search item and adds a results label and back and forward buttons to the SearchView's first
 * child layout. It then wires the view's listeners to the SearchBarListener. Typed text is passed
 * on as a query change or a clear request, the buttons ask for the previous or next match, and
 * attaching or detaching reports visibility. While the action view is expanded the other menu
 * items are hidden, then restored. applyToolbarColors recolors the same views later, so it depends
 * on setupSearchView having run first.
 */
package app.util

import app.search.SearchBarListener
import de.tordevo.android.app.spon.R
import app.theme.ThemeAttrs
import graphics.BarAnimator
import graphics.DialogShower
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import app.util2.AppInfo
import app.util2.ColorUtils
import app.util2.StringUtils
import app.util2.ToolbarColoringResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.math.roundToInt
import java.util.HashSet

class CustomizedSearchBar(private val context: Context, private val searchBarListener: SearchBarListener) {
    private var expanded: Boolean = false
    /**
     * Holds the ids of the items this class hid, so that collapsing shows only those and leaves
     * items that were already hidden untouched. It is created on first use.
     */
    private var searchMenuItemRef: HashSet<Int>? = null
    /**
     * Becomes true with the first non-empty query and is reset only when the view detaches, so
     * clearing the text again does not undo it.
     */
    private var hasQuery = false
    private var menuItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var leadingButton: Button? = null
    private var trailingButton: Button? = null
    /**
     * Placeholder that setupSearchView replaces. Text set before setup goes to this detached view
     * and is never shown.
     */
    private var resultsText: TextView = TextView(context)

    companion object {
        private const val TAG = "CustomizedSearchBar"
    }

    // Hides the other menu items while searching and restores the ones that were visible before.
    private fun setOtherMenuItemsVisible(menu: Menu, except: MenuItem, isVisible: Boolean) {
        if (searchMenuItemRef == null) searchMenuItemRef = HashSet()

        for (i in 0 until menu.size()) {
            val currentMenuItem = menu.getItem(i)
            if (currentMenuItem == except) continue
            if (isVisible) {
                if (searchMenuItemRef!!.contains(currentMenuItem.itemId)) {
                    currentMenuItem.isVisible = true
                }
            } else {
                // Only items that are visible when hiding are recorded. A second hide in a row
                // finds them already invisible and adds nothing, and the ids from the first call
                // stay in the set.
                if (currentMenuItem.isVisible) {
                    searchMenuItemRef!!.add(currentMenuItem.itemId)
                    currentMenuItem.isVisible = false
                }
            }
        }
        if (isVisible) {
            // Clearing after a restore makes the next hide start from the visibility at that
            // moment.
            searchMenuItemRef!!.clear()
        }
    }

    fun collapse() {
        menuItem?.collapseActionView()
    }

    fun setResultsText(searchResultsString: String) {
        resultsText.text = searchResultsString
    }

    fun setupSearchView(menu: Menu, barHeight: Int) {
        // Without the search item in this menu the method returns before setting any field, so
        // menuItem and searchView stay null.
        val item = menu.findItem(R.id.action_search_bar) ?: return
        menuItem = item
        searchView = menuItem!!.actionView as SearchView
        val searchTextView: TextView = searchView!!.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)

        val tintColor = ThemeAttrs.resolveColor(searchTextView, R.attr.colorOnPrimaryContainer)
        searchTextView.setTextColor(tintColor)
        searchTextView.setHintTextColor(tintColor)

        // The label uses the same theme tint as the query text.
        resultsText = TextView(context).also { it.setTextColor(tintColor) }

        leadingButton = Button(context).also {
            it.background = ColorUtils.INSTANCE.getTintedDrawable(R.drawable.baseline_arrow_back_24, R.attr.colorOnPrimaryContainer, context)
        }
        trailingButton = Button(context).also {
            it.background = ColorUtils.INSTANCE.getTintedDrawable(R.drawable.baseline_arrow_forward_24, R.attr.colorOnPrimaryContainer, context)
        }

        // Both arrow buttons are square at 60% of the bar height, e.g. a 56 px bar gives 33.6,
        // rounded to 34 px per side.
        val length = (barHeight * 0.6f).roundToInt()
        val subButtonParams = LinearLayout.LayoutParams(length, length)
        // The first button gets 10 dp on both sides. The last one, added at the layout's end, gets
        // only a 12 dp right margin.
        subButtonParams.leftMargin = ScreenUtils.dpToPx(10f, context)
        subButtonParams.rightMargin = ScreenUtils.dpToPx(10f, context)

        val lastButtonParams = LinearLayout.LayoutParams(length, length)
        lastButtonParams.rightMargin = ScreenUtils.dpToPx(12f, context)

        (searchView!!.getChildAt(0) as LinearLayout).addView(resultsText)
        (searchView!!.getChildAt(0) as LinearLayout).addView(leadingButton, subButtonParams)
        (searchView!!.getChildAt(0) as LinearLayout).addView(trailingButton, lastButtonParams)
        (searchView!!.getChildAt(0) as LinearLayout).gravity = Gravity.CENTER_VERTICAL
        // The label and buttons were appended after the SearchView's own views in its first child
        // layout. Removing the width cap lets the expanded view take the full width the toolbar
        // gives it.
        searchView!!.setMaxWidth(Int.MAX_VALUE)

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            private var currentText = ""

            override fun onQueryTextSubmit(query: String): Boolean {
                Log.d(TAG, "onQueryTextSubmit: $query")
                // Returning false leaves submission to SearchView's default handling. Matching is
                // driven only by text changes.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                Log.d(TAG, "onQueryTextChange: |$newText|")
                currentText = newText
                hasQuery = hasQuery || currentText.isNotEmpty()
                if (!StringUtils.isNullOrEmpty(currentText)) {
                    resultsText.visibility = View.VISIBLE
                    searchBarListener.onSearchQueryChanged(currentText)
                } else {
                    // INVISIBLE keeps the label's space, so the buttons do not shift when the
                    // query is emptied.
                    resultsText.visibility = View.INVISIBLE
                    searchBarListener.onClearMatches()
                }
                return false
            }
        })

        searchView!!.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(arg0: View) {
                searchBarListener.onSearchVisibilityChanged(true)
            }

            override fun onViewDetachedFromWindow(arg0: View) {
                searchBarListener.onSearchVisibilityChanged(false)
                // Reports a non-fatal Crashlytics event as a usage marker when text was typed
                // during this attach. The flag is reset first, so a later detach with no new input
                // sends nothing.
                if (hasQuery) {
                    hasQuery = false
                    FirebaseCrashlytics.getInstance().recordException(Throwable("CustomizedSearchBar used successfully."))
                }
            }
        })

        menuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                expanded = true
                setOtherMenuItemsVisible(menu, menuItem!!, false)
                // Returning true lets the expand go ahead. Returning false would keep the action
                // view collapsed.
                return true
            }
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                expanded = false
                // Restores only the ids recorded at expand time, then forgets them.
                setOtherMenuItemsVisible(menu, menuItem!!, true)
                return true
            }
        })

        trailingButton!!.setOnClickListener { searchBarListener.onFindNextMatch() }
        leadingButton!!.setOnClickListener { searchBarListener.onFindPreviousMatch() }
    }

    /**
     * Works on the views created in setupSearchView. If setup has not run, the null searchView
     * throws inside the outer try, and the call only logs an error.
     */
    fun applyToolbarColors(toolbarColoringResult: ToolbarColoringResult) {
        try {
            val searchTextView: TextView = searchView!!.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
            var tintColor = ThemeAttrs.resolveColor(searchTextView, R.attr.colorOnPrimaryContainer)
            // With a custom toolbar color, text is black on a bright background and white on a
            // dark one. Otherwise it uses the theme's colorOnPrimaryContainer, as in setup.
            if (toolbarColoringResult.hasCustomColoredToolbar) {
                tintColor = if (toolbarColoringResult.isBrightToolbarBackground) {
                    Color.BLACK
                } else {
                    Color.WHITE
                }
            }
            searchTextView.setTextColor(tintColor)
            searchTextView.setHintTextColor(tintColor)

            // textCursorDrawable is read only when AppInfo reports support for it.
            if (AppInfo.supportsTextCursorDrawable()) {
                val cursorDrawable = searchTextView.textCursorDrawable
                cursorDrawable?.setTint(tintColor)
            }

            resultsText.setTextColor(tintColor)

            leadingButton?.background = ColorUtils.INSTANCE.getTintedDrawableByColor(R.drawable.baseline_arrow_back_24, tintColor, context)
            trailingButton?.background = ColorUtils.INSTANCE.getTintedDrawableByColor(R.drawable.baseline_arrow_forward_24, tintColor, context)

            // The hint icon is only reachable through SearchView's field mSearchHintIcon.
            try {
                // This has its own try, so a missing private field skips only the hint icon, and
                // the close button and plate are still tinted.
                val searchMagIconField = SearchView::class.java.getDeclaredField("mSearchHintIcon")
                searchMagIconField.isAccessible = true
                val mSearchHintIcon = searchMagIconField.get(searchView) as Drawable
                mSearchHintIcon.setColorFilter(DialogShower.createColorFilter(tintColor, BarAnimator.SRC_ATOP))
            } catch (e: Exception) {
                Log.e(TAG, "unable to color search view's hint icon: " + e.message)
            }

            val mSearchCloseIcon = searchView?.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
            mSearchCloseIcon?.imageTintList = ColorStateList.valueOf(tintColor)

            val searchPlate = searchView?.findViewById<View>(androidx.appcompat.R.id.search_plate)
            // An alpha of 64 out of 255, about a quarter opacity, gives the plate a faint version
            // of the same tint.
            searchPlate?.backgroundTintList = ColorStateList.valueOf(tintColor).withAlpha(64)
        } catch (e: Exception) {
            Log.e(TAG, "an error occurred when trying to color search bar elements: " + e.message)
        }
    }
}
