/*
 * Turns a banner type string into the layout value bindBanner inflates. It switches on the
 * string's hash code and confirms with equals, so another string with the same hash gets the
 * fallback.
 */
package banner;

public final class BannerTypeMapper {

    private BannerTypeMapper() {}

    public static final BannerTypeMapper INSTANCE = new BannerTypeMapper();

    /**
     * The fallback covers unknown types and type_download_ongoing, whose case only compares and
     * breaks; the synchronized-playlist and added-audio types share one value. A null type throws
     * on hashCode.
     */
    public final int layoutForType(String str) {
        switch (str.hashCode()) {
            case -1139434199:
                str.equals("type_download_ongoing");
                break;
            case -1137651505:
                if (!str.equals("type_download_failed")) {
                    break;
                }
                return 2131492918;
            case 1118157596:
                if (!str.equals("type_playlist_synchronized")) {
                    break;
                }
                return 2131492916;
            case 1433095724:
                if (!str.equals("type_download_successful")) {
                    break;
                }
                return 2131492920;
            case 1767131543:
                if (!str.equals("type_audios_download_failed")) {
                    break;
                }
                return 2131492917;
            case 2084394851:
                if (!str.equals("type_audio_entries_added")) {
                    break;
                }
                return 2131492916;
        }
        return 2131492919;
    }
}
