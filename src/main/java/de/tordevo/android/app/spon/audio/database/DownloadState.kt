package de.tordevo.android.app.spon.audio.database

/** Download state of a playlist entry's offline file. */
enum class DownloadState { NOT_DOWNLOADED, IN_PROGRESS, FINISHED, ERROR }
