package badge

import android.content.Context
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Sets the number on the app's launcher icon, where the launcher supports it.
 */
object BadgeUpdater {
    fun updateBadge(context: Context, count: Int) {
        ShortcutBadger.applyCount(context, count)
    }
}
