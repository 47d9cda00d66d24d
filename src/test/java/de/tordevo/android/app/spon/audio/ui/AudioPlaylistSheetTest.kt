package de.tordevo.android.app.spon.audio.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioRequest
import de.tordevo.android.app.spon.R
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
import ui.AudioPlaylistDialogPartner

@RunWith(RobolectricTestRunner::class)
class AudioPlaylistSheetTest {
    /** A screen hosting the sheet, as the main screen does. */
    class Host : AppCompatActivity(), AudioPlaylistDialogPartner {
        val calls = ArrayList<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onPlaylistLoaded() { calls.add("loaded") }
        override fun onPlaylistUpdated() { calls.add("updated") }
        override fun onPlaylistRefreshed() { calls.add("refreshed") }
        override fun onAudioRequested(audioRequest: AudioRequest) { calls.add("play ${audioRequest.id}") }
        override fun onAudioSelected(audioId: String) { calls.add("selected $audioId") }
        override fun onPlaylistShown() { calls.add("resume") }
        override fun onPlaylistHidden() { calls.add("pause") }
        override fun onPendingChangesFlushed() { calls.add("flushed") }
    }

    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun row(id: String, position: Int) = AudioEntity.fromJson(
        JSONObject().put("id", id).put("headline", "Headline $id").put("kicker", "Kicker $id")
            .put("audioUrl", "https://audio.example/$id.mp3").put("duration", 600000)
    ).apply { this.position = position }

    @Test
    fun theSheetListsTheStoredPlaylistInItsOrder() {
        val app = MainApplication.instance
        runBlocking(Dispatchers.IO) {
            AppDatabase.getInstance(app).audioDao().insertAll(listOf(row("second", 1), row("first", 0)))
        }
        val host = Robolectric.buildActivity(Host::class.java).setup().get()

        AudioPlaylistBottomSheetDialog(host).show(host.supportFragmentManager, "playlistSheet")
        awaitMain { "loaded" in host.calls }

        val sheet = host.supportFragmentManager.findFragmentByTag("playlistSheet") as AudioPlaylistBottomSheetDialog
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.dialog_playlistRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Header, the two entries, the switches.
        assertEquals(4, list.adapter!!.itemCount)
        val rows = (1..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Headline first", "Headline second"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals("Kicker first · 10 Min.", rows[0].findViewById<TextView>(R.id.subtitle).text.toString())
        assertEquals(listOf("loaded", "updated", "refreshed"), host.calls)
    }
}
