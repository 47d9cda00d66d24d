package app.audio.playlist

import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication

/** The frames of the now-playing icon before the current row's title: a dot that grows and shrinks. */
object SpanHighlighter {
    private val frameSizes = intArrayOf(8, 12, 16, 12)

    fun prepareSpans(spans: ArrayList<ImageSpan>) {
        if (spans.isNotEmpty()) return
        val context = MainApplication.getAppContext()
        val density = context.resources.displayMetrics.density
        for (size in frameSizes) {
            val drawable = ContextCompat.getDrawable(context, R.drawable.ic_playlist_now_playing)!!.mutate()
            val px = (size * density).toInt()
            drawable.setBounds(0, 0, px, px)
            spans.add(ImageSpan(drawable))
        }
    }
}
