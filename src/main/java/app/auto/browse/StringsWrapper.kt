package app.auto.browse

/** Texts the browse tree takes from the app. */
interface StringsWrapper {
    fun pinnedClipsTitle(): Int
}
