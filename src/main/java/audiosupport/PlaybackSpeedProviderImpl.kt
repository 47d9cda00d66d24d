/*
 * Maps each PlaybackSpeed to the drawable shown for it; the when covers every speed, so a new
 * speed needs its icon here.
 */
package audiosupport

import app.audio.PlaybackSpeed
import app.playback.PlaybackSpeedProvider
import de.tordevo.android.app.spon.R

class PlaybackSpeedProviderImpl : PlaybackSpeedProvider {
    override fun getIcon(speed: PlaybackSpeed): Int = when (speed) {
        PlaybackSpeed.DEFAULT -> R.drawable.ic_speed_100
        PlaybackSpeed.FAST -> R.drawable.ic_speed_125
        PlaybackSpeed.FASTER -> R.drawable.ic_speed_150
        PlaybackSpeed.FASTEST -> R.drawable.ic_speed_200
        PlaybackSpeed.SLOW -> R.drawable.ic_speed_075
    }
}
