package com.caltavel.version.event;

import java.util.EventListener;

/**
 * Interface DownloadListener handles events fired by download operations.
 * Each time an item is downloaded into the cache a DownloadEvent is fired.
 *
 */
public interface DownloadListener extends EventListener {

    /**
     * An item has been downloaded to the cache.
     * @param event an event containing details of the download.
     */
    public void downloadedItem(DownloadEvent event);
}
