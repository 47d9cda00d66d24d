/*
 * Immutable pairing of an audio id with the URL to fetch it from; both must be non-null, checked
 * by Kotlin's parameter checks at construction.
 */
package audio.download;

import kotlin.jvm.internal.Intrinsics;

public final class AudioSource {
  private final String audioId;
  private final String downloadUrl;

  public AudioSource(String audioId, String downloadUrl) {
    Intrinsics.checkNotNullParameter(audioId, "audioId");
    Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
    this.audioId = audioId;
    this.downloadUrl = downloadUrl;
  }

  public final String getAudioId() {
    return this.audioId;
  }

  public final String getDownloadUrl() {
    return this.downloadUrl;
  }
}
