package app.auto.url

/** The content server's car routes. Templates take "%1s" (and "%2s") for ids. */
interface UrlWrapper {
    fun homepageUrl(): String
    fun homepageClipsUrl(): String
    fun latestAudioBase(): String
    fun latestIssuesBase(): String
    fun periodicalsBase(): String
    fun podcastsBase(): String
    fun periodicalVolumeTemplate(): String
    fun issueClipsTemplate(): String
}
