package messaging

import app.push.ui.PushBarData
import app.webview.PageContext

/** The push bar a page asks for in its page context ("push" and "colors"). */
object PushBarStateMapper {
    fun map(pageContext: PageContext): PushBarData = PushBarData(
        pageContext.isPushBarEnabled,
        pageContext.pushSubscriptionTag,
        pageContext.pushSubscriptionName,
        pageContext.topToolBarColorDay ?: "",
        pageContext.topToolBarColorNight ?: ""
    )
}
