/*
 * Callbacks the offline adapter sends to its Context when that Context implements them.
 */
package app.offline;

public interface OfflineActionListener {
    void onOfflineModeChanged(boolean enabled);
    void onPublicationDeleted(String publicationId);
}
