package pushsettings

import androidx.lifecycle.ViewModel
import app.push3.PushSettingsGroup

/**
 * The push settings screen's state: the loaded topic tree, the group shown and the groups to go
 * back to, the switches changed on the screen, and the ids of the rows shown.
 */
class PushSettingsViewModel : ViewModel() {
    private var loadedGroup: PushSettingsGroup? = null
    private var currentGroupKey = ""
    private val history = ArrayDeque<String>()
    private val localChanges = LinkedHashMap<String, Boolean>()
    private val pendingViewIds = ArrayList<Int>()

    fun setLoadedGroup(group: PushSettingsGroup) {
        loadedGroup = group
    }

    fun getCurrentGroupKey(): String = currentGroupKey

    fun setCurrentGroupKey(key: String) {
        currentGroupKey = key
    }

    /** The group of [key] anywhere in the loaded tree. */
    fun getGroup(key: String): PushSettingsGroup? {
        val queue = ArrayDeque(listOfNotNull(loadedGroup))
        while (queue.isNotEmpty()) {
            val group = queue.removeFirst()
            if (group.key == key) return group
            group.groups?.values?.let { queue.addAll(it) }
        }
        return null
    }

    fun hasGroupHistory(): Boolean = history.isNotEmpty()

    fun pushToHistory(key: String) {
        history.addLast(key)
    }

    fun popGroupKey(): String = history.removeLast()

    /** The topics whose switch was changed on this screen. */
    fun getAllTagKeys(): Set<String> = localChanges.keys

    fun hasLocalChange(key: String): Boolean = localChanges.containsKey(key)

    fun isTagSelected(key: String): Boolean = localChanges[key] == true

    fun setTagSelected(key: String, selected: Boolean) {
        localChanges[key] = selected
    }

    fun getPendingViewIds(): MutableList<Int> = pendingViewIds
}
