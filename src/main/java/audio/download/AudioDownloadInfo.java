/*
 * Immutable, serializable snapshot of one audio's download: its id, a DownloadState and an integer
 * progress whose range is not checked. Null id or state throws at construction, from Kotlin's
 * parameter checks.
 */
package audio.download;

import java.io.Serializable;

import de.tordevo.android.app.spon.audio.database.DownloadState;

import kotlin.jvm.internal.Intrinsics;

public final class AudioDownloadInfo implements Serializable {
  private final String audioId;
  private final DownloadState downloadState;
  private final int progress;

  public AudioDownloadInfo(String audioId, DownloadState downloadState, int progress) {
    Intrinsics.checkNotNullParameter(audioId, "audioId");
    Intrinsics.checkNotNullParameter(downloadState, "downloadState");
    this.audioId = audioId;
    this.downloadState = downloadState;
    this.progress = progress;
  }

  public final String getAudioId() {
    return this.audioId;
  }

  public final DownloadState getDownloadState() {
    return this.downloadState;
  }

  public final int getProgress() {
    return this.progress;
  }
}
