package de.tordevo.android.commonlib.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import q6.m_2;

import app.util2.AppInfo;
import app.util2.FontUtils;

public abstract class CustomFontString extends SpannableString
{
  public CustomFontString(CharSequence paramCharSequence, Context paramContext)
  {
    super(paramCharSequence);
    m_2.e(paramContext, "context");
    applySpan(paramContext);
  }

  /**
   * Legacy platforms get a span that loads the typeface again on every draw and measure pass;
   * otherwise the typeface is loaded once, here.
   */
  private final void applySpan(Context paramContext)
  {
    MetricAffectingSpan spannable;
    if (AppInfo.INSTANCE.isLegacyPlatform()) {
      spannable = new CustomTypefaceSpan(getFontPath(), paramContext);
    } else {
      BarAnimator.prepare();
      Typeface typeface = FontUtils.loadTypeface(paramContext, getFontPath());
      m_2.b(typeface);
      spannable = DialogShower.createTypefaceSpan(typeface);
    }
    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE: the span covers the whole current text, but text
    // later inserted at either edge is not covered.
    setSpan(spannable, 0, length(), 33);
  }

  protected abstract String getFontPath();

  /**
   * Keeps the context it was given and loads the font through FontUtils on each call.
   */
  private static final class CustomTypefaceSpan extends MetricAffectingSpan{

    private final Context appContext;
    private final String fontPath;

    public CustomTypefaceSpan(String customFontPath, Context context) {
      super();
      m_2.e(customFontPath, "customFontPath");
      m_2.e(context, "context");
      fontPath = customFontPath;
      appContext = context;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        m_2.e(tp, "tp");
        tp.setTypeface(FontUtils.loadTypeface(appContext, fontPath));
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        m_2.e(textPaint, "textPaint");
        textPaint.setTypeface(FontUtils.loadTypeface(appContext, fontPath));
    }
}
}
