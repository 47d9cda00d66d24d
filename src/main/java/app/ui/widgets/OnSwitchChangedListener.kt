package app.ui.widgets

/** Told when a push topic's switch changes. */
interface OnSwitchChangedListener {
    fun onSwitchChanged(pushSettingsTagKey: String, isChecked: Boolean)
}
