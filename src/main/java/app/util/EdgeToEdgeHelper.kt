/*
 * Fits the activity's views to the system bar insets for edge-to-edge layout by installing
 * window-insets listeners. Content containers and nav bars get left and right margins, plus a
 * bottom margin unless a LiveData is given and a top margin when asked. The status bar and bottom
 * bar spacer views get heights equal to the insets, and the bottom sheet gets a margin and a peek
 * height. Each public apply method except applyEdgeToEdge returns at once below SDK 35, and each
 * of the four inset methods ends by calling applyEdgeToEdge. Every listener returns CONSUMED, so
 * those views' children receive no further insets.
 */
package app.util

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.theme.ThemeAttrs
import android.app.Activity
import de.tordevo.android.app.spon.R
import android.util.Log
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewOutlineProvider
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.math.roundToInt
import navigation.BottomNavFragmentType
import navigation.TopNavFragmentType

class EdgeToEdgeHelper {
    /**
     * Created from the bottom sheet view on the first inset pass and reused after that.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Keeps the top bar's outline provider so it can be put back after it has been cleared.
     */
    private var outlineProvider: ViewOutlineProvider? = null
    private val _bottomInsetsLiveData = MutableLiveData<Int>()
    private val _topInsetsLiveData = MutableLiveData<Int>()

    private fun applyWindowInsetsToBottomSheet(activity: AppCompatActivity) {
        val view = activity.findViewById<View>(R.id.bottom_sheet)
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val marginLayoutParams = v.layoutParams as MarginLayoutParams
            marginLayoutParams.leftMargin = insets.left
            // The bottom margin is the bottom inset plus one profileLargePictureSize dimension,
            // e.g. a 48 px inset and a 120 px dimension give 168 px.
            marginLayoutParams.bottomMargin = insets.bottom + activity.resources.getDimension(R.dimen.profileLargePictureSize).roundToInt()
            marginLayoutParams.rightMargin = insets.right
            if (bottomSheetBehavior == null) {
                val newBehavior = BottomSheetBehavior.from<View>(view)
                bottomSheetBehavior = newBehavior
            }
            val dimension = activity.resources.getDimension(R.dimen.inventoryBottomMargin).roundToInt()
            val currentBehavior = bottomSheetBehavior
            // The peek height is the bottom inset plus inventoryBottomMargin, e.g. 48 + 16 = 64
            // px.
            currentBehavior!!.setPeekHeight(insets.bottom + dimension)
            // Assigning layoutParams again requests a new layout with the changed margins.
            v.layoutParams = marginLayoutParams
            WindowInsetsCompat.CONSUMED
        }
    }

    // With a LiveData given, the bottom inset is published there instead of being applied as a margin.
    private fun applyInsets(view: View, defaultBottomMargin: Int = 0, updateTopMargin: Boolean = false, viewModel: MutableLiveData<Int>? = null) {
        if (defaultBottomMargin != 0 && viewModel != null) {
            Log.w("EdgeToEdgeHelper", "Warning: defaultBottomMargin of $defaultBottomMargin is ignored because bottom inset is being posted via LiveData!")
        }
        // A view keeps only one such listener, so calling an apply method again replaces the
        // earlier listener instead of adding a second one.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val marginLayoutParams = v.layoutParams as MarginLayoutParams
            marginLayoutParams.leftMargin = insets.left
            if (viewModel != null) {
                // postValue hands the value to the main thread later, and the last of several
                // quick posts wins. The bottom margin keeps its current layout value.
                viewModel.postValue(insets.bottom)
            } else {
                marginLayoutParams.bottomMargin = insets.bottom + defaultBottomMargin
            }
            marginLayoutParams.rightMargin = insets.right
            // Without the flag, the top margin keeps whatever the layout gave it.
            if (updateTopMargin) {
                marginLayoutParams.topMargin = insets.top
            }
            v.layoutParams = marginLayoutParams
            WindowInsetsCompat.CONSUMED
        }
    }

    fun applyNavigationFragmentStyles(activity: AppCompatActivity, topNavFragmentType: TopNavFragmentType, bottomNavFragmentType: BottomNavFragmentType) {
        if (AndroidVersion.INSTANCE.isBelowSdk35()) return

        val topNavBar = activity.findViewById<View>(R.id.topNavBar)
        // Only a non-null provider is saved. After the bar has been cleared once, the saved
        // provider is not overwritten with null and can be restored on a later call.
        if (topNavBar.outlineProvider != null) {
            outlineProvider = topNavBar.outlineProvider
        }
        if (topNavFragmentType == TopNavFragmentType.NO_TOP_NAV_FRAGMENT) {
            topNavBar.outlineProvider = null
        } else {
            topNavBar.outlineProvider = outlineProvider
        }
        // Makes the outline, and any elevation shadow drawn from it, be recomputed for the new
        // provider.
        topNavBar.invalidateOutline()

        val bottomNavBar = activity.findViewById<View>(R.id.bottomNavBar)
        // Without a bottom nav fragment the bar takes the plain viewBackground color. Otherwise it
        // takes colorSurfaceContainer.
        if (bottomNavFragmentType == BottomNavFragmentType.NO_BOTTOM_NAV_FRAGMENT) {
            bottomNavBar.setBackgroundColor(ThemeAttrs.resolveColor(bottomNavBar, R.attr.viewBackground))
        } else {
            bottomNavBar.setBackgroundColor(ThemeAttrs.resolveColor(bottomNavBar, R.attr.colorSurfaceContainer))
        }
    }

    fun applyMainInsets(activity: AppCompatActivity) {
        if (AndroidVersion.INSTANCE.isBelowSdk35()) return

        // In the main layout, the fragment container and the top bar post the inset bottom value
        // to their LiveData instead of taking a bottom margin. The top bar also gets a top margin,
        // and the bottom bar gets only margins.
        applyInsets(activity.findViewById(R.id.fragment_container_view_main), viewModel = _bottomInsetsLiveData)
        applyInsets(activity.findViewById(R.id.bottomNavBarMain))
        applyInsets(activity.findViewById(R.id.topNavBarMain), updateTopMargin = true, viewModel = _topInsetsLiveData)
        applyWindowInsetsToBottomSheet(activity)
        applyEdgeToEdge(activity)
    }

    fun applyTopBarInsets(activity: AppCompatActivity) {
        if (AndroidVersion.INSTANCE.isBelowSdk35()) return

        val view = activity.findViewById<View>(R.id.fragment_container_view_topbar_host)
        // Secondary layouts keep a bottomPaddingLargeScreen gap on top of the inset, e.g. a 48 px
        // inset plus a 24 px dimension gives a 72 px margin.
        val bottomMargin = activity.resources.getDimension(R.dimen.bottomPaddingLargeScreen).roundToInt()
        applyInsets(view, defaultBottomMargin = bottomMargin)
        applyInsets(activity.findViewById(R.id.bottomNavBarSecondary))
        applyEdgeToEdge(activity)
    }

    fun applyInsetsForFragment(activity: AppCompatActivity, noTopInset: Boolean) {
        if (AndroidVersion.INSTANCE.isBelowSdk35()) return

        val view = activity.findViewById<View>(R.id.fragment_container_view_in_details_pane)
        val bottomMargin = activity.resources.getDimension(R.dimen.bottomPaddingLargeScreen).roundToInt()
        // With noTopInset true, the container's top margin is left untouched.
        applyInsets(view, defaultBottomMargin = bottomMargin, updateTopMargin = !noTopInset)
        applyInsets(activity.findViewById(R.id.bottomNavBarSecondary))
        applyEdgeToEdge(activity)
    }

    fun applyContentInsets(activity: AppCompatActivity) {
        if (AndroidVersion.INSTANCE.isBelowSdk35()) return

        applyInsets(activity.findViewById(R.id.fragment_container_view), viewModel = _bottomInsetsLiveData)
        applyInsets(activity.findViewById(R.id.bottomNavBarSecondary))
        applyEdgeToEdge(activity)
    }

    /**
     * Sizes the statusBar view to the top inset and, unless turned off, the bottomNavBar view to
     * the bottom inset. Unlike the other public methods it has no SDK check of its own.
     */
    fun applyEdgeToEdge(activity: Activity, applyBottomInset: Boolean = true) {
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById<View>(R.id.statusBar)) { view: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val marginLayoutParams = view.layoutParams as MarginLayoutParams
            marginLayoutParams.height = insets.top
            view.layoutParams = marginLayoutParams
            WindowInsetsCompat.CONSUMED
        }

        if (applyBottomInset) {
            ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById<View>(R.id.bottomNavBar)) { view: View, windowInsets: WindowInsetsCompat ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val marginLayoutParams = view.layoutParams as MarginLayoutParams
                marginLayoutParams.height = insets.bottom
                view.layoutParams = marginLayoutParams
                WindowInsetsCompat.CONSUMED
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    val topInsetsLiveData: LiveData<Int?>
        get() = _topInsetsLiveData as LiveData<Int?>

    @Suppress("UNCHECKED_CAST")
    val bottomInsetsLiveData: LiveData<Int?>
        get() = _bottomInsetsLiveData as LiveData<Int?>
}
