package de.tordevo.android.commonlib.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import kotlin.jvm.internal.Intrinsics;

import app.util2.FontUtils;

/**
 * getFontPath is called from both constructors, before subclass fields are set, so it must not
 * depend on them.
 */
public abstract class CustomFontTextView extends androidx.appcompat.widget.AppCompatTextView
{
  public CustomFontTextView(Context paramContext)
  {
    super(paramContext);
    Intrinsics.checkNotNullParameter(paramContext, "context");
    setTypeface(getCustomTypeFace());
  }

  public CustomFontTextView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    Intrinsics.checkNotNullParameter(paramContext, "context");
    setTypeface(getCustomTypeFace());
  }

  private final Typeface getCustomTypeFace()
  {
    Context context = getContext();
    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
    return FontUtils.loadTypeface(context, getFontPath());
  }

  protected abstract String getFontPath();
}
