/*
 * Tappable link that hides the banner and asks the displayer to open the playlist.
 */
package banner;

import android.app.Activity;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class PlaylistLinkSpan extends ClickableSpan {
    PlaylistLinkSpan(BannerView banner, Activity activity) {
        super();
        this.banner = banner;
        this.activity = activity;
    }

    final BannerView banner;
    final Activity activity;

    @Override
    public void onClick(View view) {
        // The action goes out only after hide; the activity must implement BannerDisplayer or the
        // cast throws.
        banner.hide();
        ((BannerDisplayer) activity).handleAction(BannerAction.OPEN_PLAYLIST);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        // Keeps the base link styling from super and always draws an underline.
        textPaint.setUnderlineText(true);
    }
}
