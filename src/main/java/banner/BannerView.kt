package banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * One banner slot in a screen's banner container: the inflated banner layout, the id of the
 * banner bound to it, and whether showing it fades it in (animation style null) or not (0).
 */
class BannerView {
    var view: View? = null
        private set
    var bannerId: String? = null
    private var animationStyle: Int? = null

    fun setAnimationStyle(style: Int?) {
        animationStyle = style
    }

    /** Replaces the banner in [container] by a new, hidden one from [layoutResId]. */
    fun inflate(container: View, activity: Activity, layoutResId: Int, attachToContainer: Boolean) {
        val group = container as ViewGroup
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val banner = activity.layoutInflater.inflate(layoutResId, group, false)
        banner.visibility = View.GONE
        if (attachToContainer) {
            group.addView(banner)
        }
        view = banner
    }

    fun show() {
        val banner = view ?: return
        banner.animate().cancel()
        banner.visibility = View.VISIBLE
        if (animationStyle == null) {
            banner.alpha = 0f
            banner.animate().alpha(1f).setDuration(FADE_MS)
        } else {
            banner.alpha = 1f
        }
    }

    fun hide() {
        view?.animate()?.cancel()
        view?.visibility = View.GONE
    }

    fun isShowing(): Boolean = view?.visibility == View.VISIBLE

    private companion object {
        const val FADE_MS = 300L
    }
}
