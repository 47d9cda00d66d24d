/*
 * Wraps text in a span over its whole length that draws and measures it with the font at a path
 * each subclass supplies. On legacy platforms a private span loads the typeface through FontUtils
 * each time it updates a paint. On other platforms the typeface is loaded once at construction and
 * wrapped by DialogShower.createTypefaceSpan.
 */
package de.tordevo.android.commonlib.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import kotlin.jvm.internal.Intrinsics;

import app.util2.AppInfo;
import app.util2.FontUtils;
import graphics.BarAnimator;
import graphics.DialogShower;

public abstract class CustomFontString extends SpannableString
{
  public CustomFontString(CharSequence paramCharSequence, Context paramContext)
  {
    super(paramCharSequence);
    Intrinsics.checkNotNullParameter(paramContext, "context");
    // getFontPath is called from this constructor, so a subclass override runs before that
    // subclass's own fields are initialized.
    applySpan(paramContext);
  }

  private final void applySpan(Context paramContext)
  {
    MetricAffectingSpan spannable;
    if (AppInfo.INSTANCE.isLegacyPlatform()) {
      spannable = new CustomTypefaceSpan(getFontPath(), paramContext);
    } else {
      BarAnimator.prepare();
      Typeface typeface = FontUtils.loadTypeface(paramContext, getFontPath());
      // Throws at once if FontUtils returns null for the path.
      Intrinsics.checkNotNull(typeface);
      spannable = DialogShower.createTypefaceSpan(typeface);
    }
    // Spanning 0 to length() styles every character of the text.
    setSpan(spannable, 0, length(), 33);
  }

  protected abstract String getFontPath();

  private static final class CustomTypefaceSpan extends MetricAffectingSpan{

    private final Context appContext;
    private final String fontPath;

    public CustomTypefaceSpan(String customFontPath, Context context) {
      super();
      Intrinsics.checkNotNullParameter(customFontPath, "customFontPath");
      Intrinsics.checkNotNullParameter(context, "context");
      fontPath = customFontPath;
      appContext = context;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        Intrinsics.checkNotNullParameter(tp, "tp");
        // Loads the typeface on each draw, and again in updateMeasureState for each measure,
        // rather than caching it.
        tp.setTypeface(FontUtils.loadTypeface(appContext, fontPath));
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        Intrinsics.checkNotNullParameter(textPaint, "textPaint");
        textPaint.setTypeface(FontUtils.loadTypeface(appContext, fontPath));
    }
}
}
