package com.caltavel.version.event;

import java.util.EventObject;

/**
 * A class representing ongoing changes in the state of a version.
 *
 */
public class DownloadEvent extends EventObject {

    /**
     * A new file has been downloaded to the cache.
     */
    public static final int DOWNLOADED_ITEM = 1;
    /**
     * Total number of items to download has been changed.
     */
    public static final int NUMBER_OF_ITEMS_CHANGED = 2;
    /**
     * A file was not downloaded to the cache.
     */
    public static final int DOWNLOADED_ITEM_FAILED = 3;
    /**
     * The download has been stopped.
     */
    public static final int DOWNLOAD_STOPPED = 4;
    /**
     * The download has completed.
     */
    public static final int DOWNLOAD_COMPLETED = 5;
    /**
     * The download has failed.
     */
    public static final int DOWNLOAD_FAILED = 6;

    /**
     * If type == DOWNLOADED_ITEM this is the item downloaded.
     */
    private Object item;

    /**
     * If type == NUMBER_OF_ITEMS_CHANGED this is the total number of items to download.
     * If type == DOWNLOAD_COMPLETED this is the total number of files downloaded.
     */
    private int numberOfItems = 0;

    /**
     * The type of the event.
     */
    private int type;

    /**
     * A DownloadEvent event for DOWNLOADED_ITEM(s).
     * @param source the source of the event.
     * @param item item downloaded.
     * @param type the type of download event.
     */
    public DownloadEvent(Object source, Object item, int type) {
        // Nothing here checks that type is DOWNLOADED_ITEM, so the caller must pass a type that
        // fits an item event; numberOfItems always stays 0 on this path.
        super(source);
        this.item = item;
        this.type = type;
    }

    /**
     * A DownloadEvent event for events other than DOWNLOADED_ITEM(s).
     * @param source the source of the event.
     * @param numberOfItems the number of items processed by the download operation.
     * @param type the type of download event.
     */
    public DownloadEvent(Object source, int numberOfItems, int type) {
        // item always stays null on this path, so getItem returns null for events built with a
        // count.
        super(source);
        this.type = type;
        // The count means the new total to download for NUMBER_OF_ITEMS_CHANGED and the files
        // downloaded for DOWNLOAD_COMPLETED; it is not range-checked, so zero or negative values
        // pass through unchanged.
        this.numberOfItems = numberOfItems;
    }

    /**
     * @return the downloaded item
     */
    public Object getItem() {
        return item;
    }

    /**
     * @return the total number of items
     */
    public int getNumberOfItems() {
        return numberOfItems;
    }

    /**
     * @return the type of the download
     */
    public int getType() {
        // Listeners should switch on this value before reading getItem or getNumberOfItems, since
        // only one of them is set.
        return type;
    }
}
