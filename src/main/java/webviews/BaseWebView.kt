package webviews

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's web views' base: a plain WebView.
 */
open class BaseWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
