package purchase

/** Shares a page: the pair is (title, link). */
interface ShareHost {
    fun shareContent(contentForSharing: Pair<*, *>)
}
