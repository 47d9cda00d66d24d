package de.tordevo.android.app.spon.audio

import android.app.Service
import android.content.Intent

// PLACEHOLDER on branch billing only, so that app/util/AudioServiceStarter.java compiles before the
// audio issue brings in the real AppAudioService.kt. Delete this file when merging that issue.
class AppAudioService : Service() {
    override fun onBind(intent: Intent?) = null
}
