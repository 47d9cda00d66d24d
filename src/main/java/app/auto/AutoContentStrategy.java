package app.auto;

/**
 * Different ways of providing the periodicals and podcasts on the Android Auto media browser.
 *
 * HOMEPAGE_PODCASTS_PERIODICALS lists the homepage's current clips and articles under the first tab,
 * the podcasts under the second tab and the periodicals under the third tab.
 *
 * PERIODICAL_LATEST_BEST_OF lists the periodicals under the first tab,
 * the latest audios under the second tab and the podcasts under the third tab.
 */
public enum AutoContentStrategy {

    /**
     * Matched per root tab in AutoContentUrls.getChildren. Each added constant needs a case there.
     */
    HOMEPAGE_PODCASTS_PERIODICALS,

    PERIODICAL_LATEST_BEST_OF
}
