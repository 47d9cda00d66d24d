package ui

import app.audio.AudioRequest

/** The screen that hosts the playlist sheet and drives the player for it. */
interface AudioPlaylistDialogPartner {
    fun onPlaylistLoaded()
    fun onPlaylistUpdated()
    fun onPlaylistRefreshed()
    fun onAudioRequested(audioRequest: AudioRequest)
    fun onAudioSelected(audioId: String)
    fun onPlaylistShown()
    fun onPlaylistHidden()
    fun onPendingChangesFlushed()
}
