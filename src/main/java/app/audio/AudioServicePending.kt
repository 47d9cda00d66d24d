package app.audio

// PLACEHOLDER on branch billing only, so that app/util/AudioServiceStarter.java compiles before the
// audio issue brings in the real app/audio/AudioService.kt (and its shouldStartService). Delete
// this file when merging that issue: the two classes clash by design.
class AudioService {
    companion object {
        fun shouldStartService(): Boolean = false
    }
}
