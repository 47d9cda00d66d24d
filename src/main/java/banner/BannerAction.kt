package banner

/** What a banner link asks its screen to do after the banners are cleared. */
enum class BannerAction {
    NAVIGATE_TO_OFFLINE_LIBRARY,
    REFRESH_BANNERS,
    OPEN_PLAYLIST,
}
