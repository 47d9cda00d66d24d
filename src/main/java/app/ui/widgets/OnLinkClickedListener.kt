package app.ui.widgets

/** Told when a push group's row is tapped. */
interface OnLinkClickedListener {
    fun onLinkClicked(pushSettingsGroupKey: String)
}
