/*
 * Opens the full-player sheet over a bare activity that records each host callback. It feeds the
 * sheet a playing state and a position, then checks the texts and that every button reaches the
 * host as a call. The clip has position 300 and the progress is 120, so the sheet shows 2:00
 * elapsed and -3:00 remaining. Closing ends with the host told the sheet detached, while the
 * activity stays resumed.
 */
package de.tordevo.android.app.spon.audio.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.audio.session.AudioClientData
import app.audio.session.AudioPlaybackState
import app.audio.session.AudioPreparingState
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.audio.database.ListenState
import host.AudioActivityHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AudioPlayerSheetTest {
    /** The screen behind the sheet, recording what the sheet's buttons ask of the player. */
    class Host : AppCompatActivity(), AudioActivityHost {
        val calls = ArrayList<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate, as Android needs, so the sheet's views
            // inflate with it.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onPlay() { calls.add("play") }
        override fun onPauseAudio() { calls.add("pause") }
        override fun onStopAudio() { calls.add("stop") }
        override fun onRewind() { calls.add("rewind") }
        override fun onForward() { calls.add("forward") }
        override fun onSeek(position: Int) { calls.add("seek $position") }
        override fun onNext() { calls.add("next") }
        override fun onPrevious() { calls.add("previous") }
        override fun onSpeedChanged(currentSpeed: Float) { calls.add("speed $currentSpeed") }
        override fun onClose() { calls.add("close") }
        override fun onSheetDetached() { calls.add("detached") }
    }

    @Test
    fun theFullPlayerShowsTheClipAndItsButtonsActOnTheAudioNotOnTheScreen() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // url is the text the sheet shows as headline. position acts as the clip's length in
        // seconds, as the -3:00 below shows.
        val clip = AudioClientData().apply { title = "Title"; url = "Headline"; position = 300 }
        AudioBottomSheetDialog(host, clip).show(host.supportFragmentManager, "audioBottomSheet")
        // Runs the show transaction so the sheet's view exists.
        ShadowLooper.idleMainLooper()
        val sheet = host.supportFragmentManager.findFragmentByTag("audioBottomSheet") as AudioBottomSheetDialog
        val view = sheet.requireView()

        // Playing and no longer preparing, so the sheet shows pause and hides play.
        sheet.setAudioPlayState(AudioPlaybackState().apply { label = "a"; position = 1; state = ListenState.IN_PROGRESS })
        sheet.setLoadingState(AudioPreparingState().apply { label = "a"; isPreparing = false })
        // 120 s gives 2:00 elapsed, and 300 − 120 = 180 s remaining, shown as -3:00.
        sheet.updateProgress(120)

        assertEquals("Headline", view.findViewById<TextView>(R.id.tb_himci_url).text.toString())
        assertEquals("2:00", view.findViewById<TextView>(R.id.textPosition).text.toString())
        assertEquals("-3:00", view.findViewById<TextView>(R.id.btn_change_status).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btn_pause).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_play).visibility)

        // Clicked in this order; the host's record must match exactly, with speed 1.0 from the
        // options button and detached after close.
        for (id in listOf(R.id.btn_pause, R.id.btn_stop, R.id.btn_rewind, R.id.btn_forward, R.id.btn_options, R.id.activity_close)) {
            view.findViewById<View>(id).performClick()
        }
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("pause", "stop", "rewind", "forward", "speed 1.0", "close", "detached"), host.calls)
        // The buttons neither pause nor finish the activity behind the sheet.
        assertEquals(Lifecycle.State.RESUMED, host.lifecycle.currentState)
    }
}
