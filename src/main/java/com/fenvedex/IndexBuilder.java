package com.fenvedex;

/**
 * A worker task that rebuilds the indexes of the database.
 * If <CODE>className</code> parameter is null, all indexes of all stored
 * classes are rebuilt. If <CODE>className</code> is specified and <CODE>fieldName</code>
 * is null, then only indexes of class <CODE>className</code>
 * are rebuilt. Otherwise, only the index for the given field name is rebuilt.
 *
 */
public final class IndexBuilder extends ToolTask
{
	protected StoreManager database;
	private String className;
	private String fieldName;

	/**
	 * Public constructor of index builder.
	 *
	 */
	public IndexBuilder(StoreManager database, String className, String fieldName)
	{
		this.database = database;
		this.className = className;
		this.fieldName = fieldName;
	}

	public void execute() throws Throwable
	{
		if (className == null) logMessage("Rebuilding all database indexes");
		else if (fieldName == null) logMessage("Rebuilding indexes of class "+ className);
		else logMessage("Rebuilding index of field "+ className +"."+ fieldName);

		// Clear the indexes and return the number of indexes that were cleared:
		int count = database.markIndexesForRebuild(className, fieldName);
		// The count from markIndexesForRebuild decides whether a scan is needed.
		logMessage(count +" index"+ (count != 1 ? "es" : "") +" were found and cleared");
		// Nothing was found, so the scan is skipped.
		if (count == 0) return;

		// Perform a scan of the buffer pool:
		BufferPool storage = database.getStorage();
		ObjectIterator iterator = new ObjectIterator(storage);

		int total = storage.getPageCount();

		logMessage("Starting rebuilding indexes");
	
		// We lock the whole store for this operation:
		synchronized (database) {
			// The monitor is held for the whole scan. Only the wait below releases it for a
			// moment.
			int i = 0;
			BufferSegment segment;
			while ((segment = iterator.next()) != null) {
				// Called once per segment.
				checkpoint();
				
				int kind = segment.getType();
				// Only segments of kind 8 or 9 are cast to RecordStore and given the database in
				// updateIndexes.
				if (kind == 8 || kind == 9) {
					((RecordStore)segment).updateIndexes(database);
				}
	
				if (++i % 100 == 0) { // Progress status
					// Example: position 250 out of 1000 segments reports 25%.
					int percent = segment.getPosition() * 100 / total;
					setStatus("Rebuilding indexes - "+ percent +"% completed");
					database.flush();
					// Every 100 segments, flushes and releases the monitor for up to 1 ms so other
					// threads can enter.
					database.wait(1L);
				}
			}
		}

		// Runs only after the scan finishes.
		database.rebuildIndexes(className, fieldName);
		setStatus("Rebuilding indexes completed");
	}

	public String toString()
	{
		return "Index Builder";
	}
}
