package app.playback

import app.audio.PlaybackSpeed

/** The icon the speed action shows for a speed. */
interface PlaybackSpeedProvider {
    fun getIcon(speed: PlaybackSpeed): Int
}
