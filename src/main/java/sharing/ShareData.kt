package sharing

/** What a page is shared as: its title and its link. */
class ShareData {
    var title: String? = null
    var url: String? = null
}
