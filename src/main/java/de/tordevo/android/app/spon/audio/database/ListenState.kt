package de.tordevo.android.app.spon.audio.database

/** How far a playlist entry has been listened to. */
enum class ListenState { UNPLAYED, IN_PROGRESS, COMPLETED }
