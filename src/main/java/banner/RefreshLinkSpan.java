/*
 * Tappable link that hides the banner, requests a banner refresh and reports the refresh to the
 * displayer.
 */
package banner;

import android.app.Activity;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class RefreshLinkSpan extends ClickableSpan {
    RefreshLinkSpan(BannerView banner, Activity activity) {
        super();
        this.banner = banner;
        this.activity = activity;
    }

    final BannerView banner;
    final Activity activity;

    @Override
    public void onClick(View view) {
        // After hiding, the same displayer first receives REFRESH_BANNERS, then
        // onBannersRefreshed; the activity must implement BannerDisplayer.
        banner.hide();
        ((BannerDisplayer) activity).handleAction(BannerAction.REFRESH_BANNERS);
        ((BannerDisplayer) activity).onBannersRefreshed();
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(true);
    }
}
