/*
 * Tappable link in the failed-download banner that hides the banner and passes both URLs to the
 * displayer.
 */
package banner;

import android.app.Activity;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class DownloadLinkSpan extends ClickableSpan {
    DownloadLinkSpan(BannerView banner, Activity activity, String downloadUrl, String metaUrl) {
        super();
        this.banner = banner;
        this.activity = activity;
        this.downloadUrl = downloadUrl;
        this.metaUrl = metaUrl;
    }

    final BannerView banner;
    final Activity activity;
    final String downloadUrl;
    final String metaUrl;

    @Override
    public void onClick(View view) {
        // After hiding, the displayer first receives REFRESH_BANNERS, then openDownload with the
        // URLs parsed from the banner text; the activity must implement BannerDisplayer or the
        // cast throws.
        banner.hide();
        ((BannerDisplayer) activity).handleAction(BannerAction.REFRESH_BANNERS);
        ((BannerDisplayer) activity).openDownload(downloadUrl, metaUrl);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(true);
    }
}
