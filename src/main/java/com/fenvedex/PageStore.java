/*
 * Places variable-size object and class-version records on storage pages, and keeps an inherited
 * index from rounded free space to page id so pages can be reused. Large records go to a newly
 * allocated ReferenceRecord. Smaller ones go to a pending page added through addPage, then to an
 * indexed page with room, else to a new record page. reindex folds the pending pages' changed free
 * space back into the index.
 */
package com.fenvedex;

import java.util.Arrays;

import javax.jdo.JDODataStoreException;

public final class PageStore extends IndexRegistry {

    /**
     * Pages registered through addPage since the last reindex, in the order added.
     */
    private RecordPage[] pages;

    private int largeThreshold;

    private ExtentCounter pageIndex;

    private int pageCount;

    private ExtentCounter sizeIndex;

    private StoreManager storage;

    /**
     * Reused to read a stored record, positioned past its first four bytes and a packed short
     * before storage sees it.
     */
    private DataBuffer scratch;

	public PageStore() {

        pages = new RecordPage[8];

        sizeIndex = new ExtentCounter();
        pageIndex = new ExtentCounter();

        scratch = new DataBuffer();
	}

	protected void init() {

		super.init();

        initialize(Field2.createByType(4), Field2.createByType(4));

		computeLargeThreshold();
	}

	private void computeLargeThreshold() {

        largeThreshold = RefCache.getFilePageSize() - 6 - 32;
	}

    public void setStorage(StoreManager storage) {

        this.storage = storage;
    }

	protected void reset() {

		super.reset();

		computeLargeThreshold();

		pageCount = 0;
	}

	/**
	 * Records the chosen page id as the identity's type id and in the location index, writes the
	 * record, then advances newData past a packed short for storage.updateObject.
	 */
	public void create(ObjectIdentity objectIdentity,
        DataBuffer newData, int newSize, LocationIndex index) {

        RecordStore page = chooseStore(newSize);

        objectIdentity.setTypeId(((BufferSegment)page).getPageId());

        index.insert(objectIdentity.getObjectId(), objectIdentity.getTypeId());

        page.clear();
        page.insert(newData.getBuffer(), 0, newSize, this);

        newData.skipPackedShort();
        storage.updateObject(objectIdentity, newData);
	}

	public void update(ObjectIdentity objectIdentity,
        DataBuffer newData, int newSize, LocationIndex index) {

        RecordStore page = locate(objectIdentity.getObjectId(), objectIdentity.getTypeId(), index);

        if (page == null) {
            throw Logger.newDataStoreException("Object with ID #" +
                objectIdentity.getObjectId() + " cannot be found");
        }

        newData.skipPackedShort();

        // The stored record is read before it is replaced, so storage gets the old values
        // alongside the new ones.
        scratch.set(page.retrieve());
        scratch.setPosition(4);
        scratch.skipPackedShort();
        storage.replaceObject( objectIdentity, scratch, newData);

        // If the new data doesn't fit in place, the record is removed and written to a newly
        // chosen store, whose page id replaces the old one in both the identity and the location
        // index.
        if (!page.replace(newData.getBuffer(), 0, newSize, this)) {

            page.remove(this);

            page = chooseStore(newSize);

            objectIdentity.setTypeId(((BufferSegment)page).getPageId());
            index.setLocation(objectIdentity.getObjectId(), objectIdentity.getTypeId());

            page.containsId(objectIdentity.getObjectId());

            page.insert(newData.getBuffer(), 0, newSize, this);
        }
	}

	public int delete(ObjectIdentity objectIdentity, LocationIndex index)
	{
        // The location removed from the index becomes the page hint. When no page holds the record
        // the result is 0; otherwise it is the type id storage reports.
        objectIdentity.setTypeId( index.remove( objectIdentity.getObjectId()));

        RecordStore page = locate(objectIdentity.getObjectId(),
            objectIdentity.getTypeId(), index);

		if (page == null) {
			return 0;
		}

        scratch.set(page.retrieve());
        scratch.setPosition(4);
        scratch.skipPackedShort();
		int objectType = storage.deleteObject(
            objectIdentity, scratch);

		page.remove(this);

		return objectType;
	}

	/**
	 * Deletes the object of the next id of the iterator; returns its type id, or 0 if it is gone.
	 */
	int removeNext(IdIterator ids, LocationIndex index) {

        return delete(new ObjectIdentity(ids.getSize(), 0), index);
	}

	byte[] fetch(long objectId, int hintPageId, LocationIndex index,
        ClassInfoRegistry classes) {

        RecordStore page = locate(objectId, hintPageId, index);

	    if (page == null) {
	        return null;
	    }

	    return page.retrieve();
	}

	/**
	 * Tries the hint page first, counting any runtime failure as a miss. It then falls back to the
	 * index's location, returning null without an index, or when the page isn't a RecordStore or
	 * lacks the id.
	 */
	RecordStore locate(long objectId, int hintPageId, LocationIndex index) {

		RecordStore page;
		if (hintPageId != 0) {

		    try {
		        BufferSegment buffer = RefCache.get(hintPageId);
		        page = (RecordStore)buffer;
		    } catch (RuntimeException error) {
                page = null;
		    }
		} else {
		    page = null;
		}

		if (page == null || !page.containsId(objectId)) {

		    if (index == null) {
                return null;
		    }

            try {

                BufferSegment buffer = RefCache.get(index.getLocation(objectId));

                if (!(buffer instanceof RecordStore)) {
                    return null;
                }

                page = (RecordStore)buffer;

                if (!page.containsId(objectId)) {
                    return null;
                }

                return page;

            } catch (ClassCastException error) {
                return null;
            } catch (JDODataStoreException error) {
                // the index holds no location for the id
                return null;
            }
		}

        return page;
	}

	/**
	 * Class-version records are keyed by the identity's object id as an int and have no location
	 * index, so the chosen page id is kept only in the identity.
	 */
	public void insertWithVersion(ObjectIdentity classIdentity, DataBuffer newData, int newDataSize) {

		RecordStore page = chooseStore(newDataSize);

        classIdentity.setTypeId(((BufferSegment)page).getPageId());

        page.exists((int)classIdentity.getObjectId());

        page.insert(newData.getBuffer(), newData.getPosition(),
            newDataSize, this);

        page.sync();
	}

	public void updateWithVersion(ObjectIdentity classIdentity, DataBuffer newData, int newDataSize) {

        RecordStore page = findVersion((int)classIdentity.getObjectId(),
            classIdentity.getTypeId());

        // When the data doesn't fit, the record leaves its page, which is synced, and goes to a
        // newly chosen store whose page id is written back to classIdentity.
        if (!page.replace(newData.getBuffer(), newData.getPosition(),
            newDataSize, this)) {

			page.remove(this);
			page.sync();

			page = chooseStore(newDataSize);
            classIdentity.setTypeId(((BufferSegment)page).getPageId());

            page.exists((int)classIdentity.getObjectId());

			page.insert(newData.getBuffer(), newData.getPosition(),
                newDataSize, this);
		}

		page.sync();
	}

	public byte[] retrieveVersion(int objectId, int pageId) {

		RecordStore page = findVersion(objectId, pageId);

        byte[] data = page.retrieve();

        page.sync();

        return data;
	}

	private RecordStore findVersion(int objectId, int pageId) {

		RecordStore page = (RecordStore)RefCache.get(pageId);
		page.compact();

		if (page == null || !page.exists(objectId)) {

		    throw Logger.newDataStoreException("Class Version #" + objectId +
                " cannot be found.");
		}

		return page;
	}
	private RecordStore chooseStore(int newDataSize) {

		// With a 4096-byte file page the threshold is 4096 - 6 - 32 = 4058, so 4059 bytes or more
		// take a ReferenceRecord.
		if ( newDataSize > largeThreshold) {

			return (ReferenceRecord)RefCache.allocate(9);
		}

		RecordStore singlePage = findPage( newDataSize);

		return singlePage;
	}

	/**
	 * With all eight initial slots full, the ninth page makes a 16-slot array holding copies of
	 * the first eight.
	 */
	void addPage(RecordPage page) {

        int oldPageCount = pageCount++;

        RecordPage[] oldPages = pages;
		if (oldPageCount >= oldPages.length) {
            pages = new RecordPage[oldPageCount << 1];
            System.arraycopy(oldPages, 0, pages, 0, oldPageCount);
		}

		pages[oldPageCount] = page;

        markChanged();
	}

	/**
	 * Walks pending pages from last to first. For each, free space is taken from the used end and
	 * from the free end, each rounded down to a multiple of 32.
	 */
	public void reindex() {

		RecordPage[] xpages = pages;
		int count = pageCount;

		ExtentCounter xoptionSize = sizeIndex;
		ExtentCounter xoptionPage = pageIndex;

		int pageSize = getCapacity();

		while (count-- > 0) {

            RecordPage page = xpages[count];
            int usedCount = page.getUsedEnd();

            int oldFreeSize = (pageSize - usedCount) & ~31;
            int newFreeSize = (pageSize - page.getFreeEnd()) & ~31;

            page.resetState();
            int pageId = page.getPageId();

			// Example with capacity 4096, used end 1000 and free end 3000: 3096 rounds to 3072 and
			// 1096 to 1088, so the entry for 1088 is removed and one for 3072 inserted. A page
			// with used end 6 is freed instead of reinserted.
			if (newFreeSize != oldFreeSize) {

                if (newFreeSize >= 32) {
					xoptionSize.set(newFreeSize);
					xoptionPage.set(pageId);
					remove(xoptionSize, xoptionPage);
				}

                if (oldFreeSize >= 32 ) {
                    if (usedCount == 6) {

						RefCache.freePage(page);

                    } else {

						xoptionSize.set(oldFreeSize);
						xoptionPage.set(pageId);
						insert(xoptionSize, xoptionPage);
					}
				}
			}
		}

		Arrays.fill( xpages, 0, pageCount, null);
		pageCount = 0;
	}

	private RecordPage findPage( int newDataSize) {

        int requiredSize = RecordPage.requiredSpace(newDataSize);
        int newUsedEnd = getCapacity() - requiredSize;

        // Pending pages are tried newest first. A page fits when its used end is at most capacity
        // minus the required space.
        int last = pageCount;
		while (last-- > 0) {

			RecordPage existingPage = pages[last];

            if (existingPage.getUsedEnd() <= newUsedEnd) {

				return existingPage;
			}
		}

		// For example, a required space of 70 rounds up to 96 for the index lookup.
		int roundedSize = (requiredSize + 31) & ~31;

		sizeIndex.set(roundedSize);
		ExtentCounter pageSizeEntry = (ExtentCounter)lookup( sizeIndex, false);

		if ( pageSizeEntry == null) {
            return (RecordPage)RefCache.allocate(8);
		}

        int pageId = pageSizeEntry.intValue();
        BufferSegment pageBuffer = RefCache.get(pageId);

        if (!(pageBuffer instanceof RecordPage)) {

			System.out.println("BufferManager pageId = " + getPageId());
			System.out.println(this);
			System.out.println("roundedSize = " + roundedSize);
			System.out.println("BufferSinglePage pageId = " + pageId);
			System.out.println("BufferSinglePage Type = " + pageBuffer.getClass());
			System.out.println(pageBuffer);
			throw Logger.newDataStoreException("Page #" + pageId + " is not a record page.");
		}

		RecordPage page = (RecordPage)pageBuffer;

		// A page not yet pending is used if it has room. If not, its index entry is dropped and a
		// new record page is allocated.
		if (!page.isRegistered()) {

			if (page.getUsedEnd() > newUsedEnd) {

				remove(sizeIndex, pageSizeEntry);

                return (RecordPage)RefCache.allocate(8);
			}

			return page;
		}

		// the page is already pending: reindex the pending pages and search again
		reindex();

		return findPage(newDataSize);
	}
}
