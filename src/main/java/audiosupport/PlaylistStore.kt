/*
 * Implements UrlWrapper by returning one UrlUtils.INSTANCE property per car route.
 */
package audiosupport

import app.auto.url.UrlWrapper
import app.util.UrlUtils

/** The car routes of the app's content server (relative to the home URL). */
class PlaylistStore : UrlWrapper {
    /**
     * This is a getter, so each call reads UrlUtils.INSTANCE again and nothing is cached here.
     */
    private val urls get() = UrlUtils.INSTANCE
    override fun homepageUrl(): String = urls.androidAutoCurrentEntriesUrl
    override fun homepageClipsUrl(): String = urls.androidAutoTtsArticlesUrl
    override fun latestAudioBase(): String = urls.androidAutoLatestAudiosUrl
    override fun latestIssuesBase(): String = urls.androidAutoLatestIssuesUrl
    override fun periodicalsBase(): String = urls.androidAutoPeriodicalsUrl
    override fun podcastsBase(): String = urls.androidAutoPodcastsUrl
    /**
     * The two template routes come from the volumes-issues url and the single-issue url.
     */
    override fun periodicalVolumeTemplate(): String = urls.androidAutoPeriodicalsVolumesIssuesUrl
    override fun issueClipsTemplate(): String = urls.androidAutoSingleIssueUrl
}
