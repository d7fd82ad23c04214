package it.midanix.busitalia.singletons;

/**
 * Receives the SAS URL asked of StorageManager, or null when none could be had.
 */
public interface CompletionWithSasBlock {
    /**
     * StorageManager calls this once per request on the UI thread; sasUrl may be null.
     */
    void handler(String sasUrl);
}
