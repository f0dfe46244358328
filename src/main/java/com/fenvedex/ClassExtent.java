/*
 * Walks a class's extent as a chain of B-tree pages, copying each page's keys into one reused
 * page-sized buffer and keeping the key count in minSize. The constructor loads the first page,
 * and isFinished follows nextPageId to the next page that has keys.
 */
package com.fenvedex;

public final class ClassExtent extends BufferedBinding {

    private StoreManager storage;
    private int nextPageId;

    public ClassExtent(StoreManager storage, ClassInfo classInfo) {

        this.storage = storage;

        BTreeNode classExtentPage = (BTreeNode)classInfo.getExtent().getFirstPage();

        buffer.useArray(new byte[storage.getStorage().getFilePageSize()]);
        minSize = classExtentPage.readKeys(buffer.getBuffer());
        nextPageId = classExtentPage.getNextPageId();

		long version = classInfo.getVersion();

        // total is set only when the version fits in an int.
        if (version < Integer.MAX_VALUE) {

            total = (int)version;
		}

        this.storage.getStorage().release();
	}

    /**
     * Returns true once a page with keys is loaded and the buffer rewound. Returns false when a
     * next page id of zero ends the chain. Pages that hold no keys are skipped.
     */
    protected boolean isFinished() {

        boolean fetched = false;

        while (true) {

            if (nextPageId == 0) {
                if (fetched) {
                    storage.getStorage().release();
                }
                return false;
            }

            synchronized (storage) {

                BTreeNode classExtentPage = (BTreeNode)storage.getStorage().get( nextPageId);
                fetched = true;
                minSize = classExtentPage.readKeys(buffer.getBuffer());
                nextPageId = classExtentPage.getNextPageId();
            }

            if (minSize != 0 ) {
                break;
            }
        }

        storage.getStorage().release();

        buffer.setPosition(0);

        return true;
    }
}
