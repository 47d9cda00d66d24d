/*
 * Immutable value pairing an enabled flag with a queue size; neither is validated, so any int is
 * accepted.
 */
package audio.download;

public final class QueueStatus {
  private final boolean enabled;
  private final int queueSize;

  public QueueStatus(boolean enabled, int queueSize) {
    this.enabled = enabled;
    this.queueSize = queueSize;
  }

  public final int getQueueSize() {
    return this.queueSize;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }
}
