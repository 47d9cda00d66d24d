package app.push2

/**
 * Sorts push topics: the issue pushes ("mmo_..._issue", the print issues the bottom navigation's
 * print tab shows) and the breaking-news pushes ("...eilmeldung").
 */
object MmoIssueFilter {
    fun isMmo(category: String?): Boolean =
        category != null && category.startsWith("mmo_") && category.endsWith("_issue")

    fun isEil(category: String?): Boolean = category != null && category.endsWith("eilmeldung")
}
