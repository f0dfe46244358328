package com.fenvedex;

import javax.jdo.JDODataStoreException;

// ******************************************************************************************
// IdPageCursor
// ******************************************************************************************

public final class IdPageCursor extends QueryResultIterator {

	private PageStore store;
	

	private long pageId;
	private boolean hasMore;

	private int count;
	private int position;
	private long[] objectIds;
	private int[] objectVersions;

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public IdPageCursor(PageStore store, PersistenceContext manager, DataBuffer page) {
		// the data length is stored at offset 8, the data itself starts at offset 12
		byte[] pageBuffer = page.getBuffer();
		// The page stores its data length as an int at offset 8, with the data starting at offset
		// 12. A page whose length field is 0 gives an empty buffer.
		byte[] pageData = new byte[DataBuffer.readInt(pageBuffer, 8)];
		System.arraycopy(pageBuffer, 12, pageData, 0, pageData.length);
		DataBuffer pageDataBuffer = new DataBuffer(pageData, 0);

		this.store = store;
		this.manager = manager;

		int capacity = manager.getFetchSizeValue();
		this.objectIds = new long[capacity];
		this.objectVersions = new int[capacity];

		this.current = new ObjectElement();

		// The first page holds, in order, the total count, the id of the continuation page, a
		// sequence of entries each preceded by a true flag, a closing false flag, and then the
		// hasMore flag.
		this.total = pageDataBuffer.readSize();

		// id of the page that holds the rest of the list (0 if there is none)

		this.pageId = pageDataBuffer.readLong();

		// read first page of ids

		while (pageDataBuffer.readBoolean()) {
			int dataSize = pageDataBuffer.readSize();

			// read the object id and skip to the end of its data

			int endOffset = pageDataBuffer.getPosition() + dataSize;
			// readObject may consume fewer than dataSize bytes, so the seek to endOffset keeps the
			// next entry flag aligned.
			ObjectIdentity objectId = manager.loadResult(pageDataBuffer, dataSize, null, 1);
			pageDataBuffer.setPosition(endOffset);

			// The arrays start at the manager's capacity and grow only when a page holds more
			// entries than that.
			if (objectIds.length <= count) {
				objectIds = ArrayUtil.growLongs(objectIds);
				objectVersions = ArrayUtil.growInts(objectVersions);
			}

			objectIds[count] = objectId.getObjectId();
			objectVersions[count] = objectId.getTypeId();
			count++;
		}

		this.hasMore = pageDataBuffer.readBoolean();
	}

	private IdPageCursor() {
		this.current = new ObjectElement();
	}

	@Override
	public QueryResultIterator newInstance() {
		try {
			// With a continuation page, the copy reopens the list from the store rather than
			// sharing this cursor's buffers. Without one, the arrays are cloned so that the two
			// cursors advance independently.
			if (pageId != 0) {
				QueryResultIterator result = store.openPage(manager, pageId);
				result.setManager(manager);
				return result;
			}

			// no page to reopen: copy the in-memory state

			IdPageCursor result = new IdPageCursor();
			result.total = total;
			result.count = count;
			result.position = position;
			result.objectIds = objectIds.clone();
			result.objectVersions = objectVersions.clone();
			return result;
		} catch (Throwable error) {
			// Checked exceptions from openPage are rethrown unchanged, without being wrapped or
			// declared.
			throw sneakyThrow(error);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Operations
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected void advance() {
		// check if last page of id's is done
		if (position >= count) {
			// load the next page of id's
			if (!hasMore || !reload(0)) {
				current = null;
				return;
			}
		}

		// read the next object id

		current.setObjectId(objectIds[position]);
		current.setTypeId(objectVersions[position]);
		position++;
	}

	// load next idList page

	boolean reload(long skip) {
		// Resetting before the read means a failed or empty reload leaves the cursor with nothing
		// buffered, not with stale ids.
		count = 0;
		position = 0;

		DataBuffer raw = store.readPage(manager, pageId, skip);
		byte[] pageBuffer = raw.getBuffer();

		byte[] pageData = new byte[DataBuffer.readInt(pageBuffer, 8)];
		// A zero data length marks an empty page. It returns false with hasMore left unchanged.
		if (pageData.length == 0)
			return false;

		System.arraycopy(pageBuffer, 12, pageData, 0, pageData.length);
		DataBuffer pageDataBuffer = new DataBuffer(pageData, 0);

		// read the page of ids

		while (pageDataBuffer.readBoolean()) {
			int dataSize = pageDataBuffer.readSize();

			// read the object id and skip to the end of its data

			int endOffset = pageDataBuffer.getPosition() + dataSize;
			ObjectIdentity objectId = manager.loadResult(pageDataBuffer, dataSize, null, 1);
			pageDataBuffer.setPosition(endOffset);

			if (objectIds.length <= count) {
				objectIds = ArrayUtil.growLongs(objectIds);
				objectVersions = ArrayUtil.growInts(objectVersions);
			}

			objectIds[count] = objectId.getObjectId();
			objectVersions[count] = objectId.getTypeId();
			count++;
		}

		hasMore = pageDataBuffer.readBoolean();
		return count != 0;
	}

	public synchronized void close() {
		try {
			super.close();

			if (store != null) {
				if (pageId != 0) {
					store.releasePage(pageId);
				}
				store = null;
			}
		} catch (JDODataStoreException e) {
			// ignore
		}
	}

	protected void release() {
		close();
	}

	// skips the given number of ids, loading further pages when needed

	protected void advanceCount(long count) {
		// If the skip fits in the ids still buffered, only position moves. Otherwise the rest of
		// the skip is handed to the store. For example, with count 10, position 7 and a skip of 5,
		// the range is 3, so reload(2) is called. When no further page is flagged, nothing
		// changes.
		int positionRange = this.count - this.position;

		// check if last page of id's is done
		if (count <= positionRange) {
			position += count;
			return;
		}

		// load the next page of objects

		if (hasMore) {
			if (!reload(count - positionRange))
				current = null;
			position = 0;
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets any throwable, checked or not, leave a method that declares
		// none.
		throw (T) thrown;
	}
}
