package de.tordevo.android.commonlib.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import q6.m_2;

import app.util2.FontUtils;

/**
 * getFontPath is called from both constructors, before subclass fields are set, so it must not
 * depend on them.
 */
public abstract class CustomFontTextView extends a3.a_2
{
  public CustomFontTextView(Context paramContext)
  {
    super(paramContext);
    m_2.e(paramContext, "context");
    setTypeface(getCustomTypeFace());
  }

  public CustomFontTextView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    m_2.e(paramContext, "context");
    setTypeface(getCustomTypeFace());
  }

  private final Typeface getCustomTypeFace()
  {
    Context context = getContext();
    m_2.d(context, "getContext(...)");
    return FontUtils.loadTypeface(context, getFontPath());
  }

  protected abstract String getFontPath();
}
