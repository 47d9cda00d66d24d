/*
 * Shows the stored playlist in its sheet on the main screen. Two rows are inserted out of order,
 * and the sheet lists them by position between a header and a switches row. A tap on an entry
 * starts the audio service with that entry, and a clip added through the page's bridge appears in
 * the open sheet.
 */
package de.tordevo.android.app.spon.audio.ui

import de.tordevo.android.app.spon.awaitMain
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioRequest
import de.tordevo.android.app.spon.mainscreen.bridge
import de.tordevo.android.app.spon.mainscreen.current
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import de.tordevo.android.app.spon.audio.AppAudioService
import org.robolectric.Shadows.shadowOf
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioEntity
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AudioPlaylistSheetTest {

    /**
     * Duration 600000, in milliseconds, shows as 10 Min. in the subtitle.
     */
    private fun row(id: String, position: Int) = AudioEntity.fromJson(
        JSONObject().put("id", id).put("headline", "Headline $id").put("kicker", "Kicker $id")
            .put("audioUrl", "https://audio.example/$id.mp3").put("duration", 600000)
    ).apply { this.position = position }

    @Test
    fun theSheetListsTheStoredPlaylistInItsOrder() {
        val app = MainApplication.instance
        runBlocking(Dispatchers.IO) {
            // "second" is inserted before "first", so the listed order can only come from
            // position.
            AppDatabase.getInstance(app).audioDao().insertAll(listOf(row("second", 1), row("first", 0)))
        }
        // The main screen opens the sheet, as its playlist banner and the page's playlist link do.
        val host = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        host.showPlaylistSheet()
        ShadowLooper.idleMainLooper()
        val sheet = host.supportFragmentManager.findFragmentByTag("audioPlaylistBottomSheet") as AudioPlaylistBottomSheetDialog
        // The adapter loads from the database: header, two entries and switches make 4.
        awaitMain { sheet.requireView().findViewById<RecyclerView>(R.id.dialog_playlistRecyclerView).adapter!!.itemCount == 4 }
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.dialog_playlistRecyclerView)
        // Measured and laid out at a fixed size so view holders for positions 1 and 2 exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Header, the two entries, the switches.
        assertEquals(4, list.adapter!!.itemCount)
        // Positions 1 and 2 follow the header.
        val rows = (1..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Headline first", "Headline second"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals("Kicker first · 10 Min.", rows[0].findViewById<TextView>(R.id.subtitle).text.toString())
        // Tapping an entry plays it: the main screen starts the player with that entry.
        rows[0].performClick()
        // first throws if the audio service was never started.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AppAudioService::class.java.name }
        // The request that starts the player carries the tapped entry's id.
        assertEquals("first", (start.getSerializableExtra("audioRequest") as AudioRequest).id)
        // A clip the page adds is stored, and the repository's broadcast refreshes the open sheet.
        val webView = current(host)
        bridge(webView).addToAudioPlaylist(
            """{"clips":[{"id":"third","headline":"Headline third","kicker":"Kicker third","audioUrl":"https://audio.example/third.mp3","duration":600000}]}"""
        )
        // Header, three entries and switches make 5 once the sheet is refreshed.
        awaitMain { list.adapter!!.itemCount == 5 }
    }
}
