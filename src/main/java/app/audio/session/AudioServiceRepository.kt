package app.audio.session

import app.audio.AudioRequest

/** The request the audio service plays now, for a client that resumes after the service ended. */
object AudioServiceRepository {
    @Volatile
    private var currentRequest: AudioRequest? = null

    fun setCurrentRequest(request: AudioRequest?) {
        currentRequest = request
    }

    suspend fun loadAudioRequest(): AudioRequest? = currentRequest
}
