package app.push.ui

/**
 * The push bar of a page: whether the page offers it, the topic's tag and title, and the bar's
 * colours in the light and the dark theme ("#rrggbb", or empty for the theme's colour).
 */
class PushBarData(
    val isEnabled: Boolean,
    val tag: String?,
    val title: String?,
    private val lightColor: String = "",
    private val darkColor: String = "",
) {
    fun getLightColor(): String = lightColor

    fun getDarkColor(): String = darkColor
}
