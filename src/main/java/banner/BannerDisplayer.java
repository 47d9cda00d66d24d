/*
 * Screen-side callbacks the banner code calls: banner actions, downloads, auto-hide duration,
 * playlist sheet; its unique id keys the per-screen banner state.
 */
package banner;

import identity.Identifiable;

public interface BannerDisplayer extends Identifiable {
    void onBannersRefreshed();

    void handleAction(BannerAction action);

    void showBanner(AnimationType animationType, boolean force, String version);

    void dismiss();

    void onBannerHidden();

    void openDownload(String str, String str2);

    void setBannerDuration(int duration);

    void showPlaylistSheet();
}
