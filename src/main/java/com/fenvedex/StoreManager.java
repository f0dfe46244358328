/*
 * Manages one database file, named by its path, and is shared through a reference-counted table of
 * instances keyed by that path. getInstance reuses or builds a manager, dispose drops a reference
 * and on the last one either closes the store or parks it in the pool, and a later getInstance can
 * take it back out. Reads fetch object and class bytes from the page store, with lock retries.
 * Writes apply a change set, then flush on success or roll back on failure. Maintenance tools,
 * including garbage collection marking and deletion, run on the same instance monitor. Entry
 * points set RefCache.current to this store's pool before touching pages.
 */
package com.fenvedex;

import com.fenvedex.jdo.QueryImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;

public class StoreManager implements StoreInterface, StoreHandle
{
	// Static fields
	private static HashMap instances = new HashMap (16, .5f);
	/**
	 * Holds stores whose last user has disposed them; also the monitor that getInstance and
	 * dispose share, so counting and parking cannot interleave.
	 */
	private static ConnectionPool stores = new ConnectionPool ();
	/**
	 * Each new manager takes the next value for storeId, the first being 1.
	 */
	private static int nextId = 1;
	private static Logger log = Logger.getLogger ("store.manager");

	// Fields
	protected long storeId = nextId++;
	/**
	 * Per-instance counter handed out by nextSequence as 1, 2, 3 and so on.
	 */
	private long sequence = 1;
	protected BufferPool storage;
	private String path;
	private ClassInfoRegistry classRegistry;
	/**
	 * Starts at 1 for the caller that caused the construction.
	 */
	protected int refCount = 1;
	private boolean useContextLoader;
	private boolean noOptimisticCheck;
	public Statistics stats;

	// Registries

	private MetadataRegistry metadata;
	private LocationIndex locations;
	private IndexRegistry indexes;
	private PageStore pageStore;

	// Lock Management
	private LockManager locks = new LockManager (storeId);
	/**
	 * Together these bound acquireLock: with the defaults, 40 waits of 50 ms give about 2 seconds
	 * of retrying before the lock is refused.
	 */
	private int lockRetryMax;
	private long lockRetryWait;

	// Named objects
	private HashMap namedObjects = new HashMap (101, .5f);

	// Fields for pending transaction
	private int lockMode;
	/**
	 * Default mode and timestamp for tryLock(long), set by setLockParameters; clearLockTimestamp
	 * zeroes the timestamp only.
	 */
	private long lockTimestamp;
	/**
	 * Created on first add and walked from the last entry to the first wherever listeners are
	 * notified.
	 */
	private ArrayList listeners;

	// Tools
	private GarbageCollectorTask garbageCollector;
	/**
	 * The last extent and index builders are kept so createTool can refuse a second one while the
	 * first one's owner is still running.
	 */
	private ExtentBuilder extentBuilder;
	private IndexBuilder indexBuilder;
	
	// Statics

	private static boolean closeWithoutCache = Boolean.getBoolean ("com.fenvedex.store.close.no-cache");

	// Factory
	
	public static StoreManager getInstance (String path, String instance, ClassLoader loader, boolean create, boolean useContextLoader, boolean noOptimisticCheck)
	{
		// Lookup, revival and creation run under the pool's monitor, the one dispose uses, so a
		// store cannot be parked and reused at the same time.
		synchronized (stores)
		{
			StoreManager result;
			if ((result = (StoreManager) instances.get (path)) != null)
			{
				// A count of 0 means dispose parked this store in the pool; taking it out keeps it
				// from being closed there. Example: two users give 2, both dispose gives 0 and
				// parks it, and a third caller removes it and brings the count back to 1.
				if (result.refCount == 0) stores.remove (result);
				result.refCount++;
			}
			else
			{
				// The constructor runs under the lock; if it throws, for instance on a missing
				// file, no entry is stored for the path.
				instances.put (path, result = new StoreManager (path, instance, loader, create, useContextLoader, noOptimisticCheck));
			}
			return result;
		}
	}

	public String getDatabaseName ()
	{
		return path;
	}
	
	/**
	 * Opens the buffer pool for the path and binds the metadata, page store, index and location
	 * components it exposes, then links them to a class registry built on the given loader. The
	 * optimistic-check and context-loader flags are kept for later calls.
	 */
	public StoreManager (String path, String instance, ClassLoader loader, boolean create, boolean useContextLoader, boolean noOptimisticCheck)
	{
		this.path = path;
		
		// Prepare storage
		
		// A store that may not create its file opens an existing one only.
		if (!create && !new File (path).exists ()) throw Logger.newUserException ("Database file " + path + " does not exist");
		this.storage = new BufferPool (path, false);
		this.stats = storage.getStatistics ();
		this.useContextLoader = useContextLoader;
		this.noOptimisticCheck = noOptimisticCheck;
		
		// Prepare metadata
		
		this.metadata = (MetadataRegistry) storage.getComponent (1);
		this.pageStore = (PageStore) storage.getComponent (2);
	    this.indexes = (IndexRegistry) storage.getComponent (3);
		this.locations = (LocationIndex) storage.getComponent (4);
		
		// Read the bytes of every stored class when trace logging is on
		if (log.getLevel () <= 1)
		{
			ClassInfo[] classes = metadata.getClasses ();
			int totalLength = 0;
			for (int i = 0; i < classes.length; i++)
			{
				byte[] classBytes = getClassBytes (classes [i].getId ());
				if (classBytes != null) totalLength += classBytes.length;
			}
		}
		// The registry needs this manager and must be handed to the metadata, and the page store
		// needs this manager, before any object or class can be read.
		this.classRegistry = new ClassInfoRegistry (this, loader);
		metadata.setClassRegistry (classRegistry);
		pageStore.setStorage (this);
		// System properties override the retry defaults of 40 attempts and 50 ms.
		lockRetryMax = Integer.getInteger ("com.fenvedex.lock.retry.max", 40).intValue ();
		lockRetryWait = Integer.getInteger ("com.fenvedex.lock.retry.wait", 50).intValue ();
		if (log.getLevel () <= 2)
		{
			log.logTrace ("init<>(" + path + ")");
		}
	}
	
	
	// Maintenance
		
	public synchronized void addListener (StoreListener listener)
	{
		if (listeners == null) listeners = new ArrayList (4);
		listeners.add (listener);
	}
	
	public synchronized void removeListener (StoreListener listener)
	{
		// Removing from a list that was never filled is a no-op.
		if (listeners == null) listeners = new ArrayList (4);
		listeners.remove (listener);
	}
	
	/**
	 * Only the last release acts. By default the store stays open in the pool for reuse; with the
	 * no-cache property set it is closed right away.
	 */
	public void dispose ()
	{
		if (log.getLevel () <= 2)
		{
			log.logTrace ("dispose()");
		}
		synchronized (stores)
		{
			if (--refCount > 0) return;
			// Closing under this instance's monitor keeps it from running in the middle of a
			// synchronized store operation.
			if (closeWithoutCache) synchronized (this) { close (); }
			else stores.add (this);
		}
	}
	
	/**
	 * Clears the class loader's back-reference, drops the path from the instance table and closes
	 * the file. Because storage is then set to null, a second call skips the file and registry
	 * steps.
	 */
	public void close ()
	{
		if (log.getLevel () <= 2)
		{
			log.logTrace ("close()");
		}

		// Detach this store from its class loader
		if (classRegistry != null)
		{
			ClassLoader classLoader = classRegistry.getClassLoader ();
			if (classLoader instanceof StoreClassLoader)
			{
				((StoreClassLoader) classLoader).storeManager = null;
			}
		}
			
		// Closing storage file
		instances.remove (path);
		if (storage != null)
		{
			storage.close ();
			classRegistry.reset ();
			storage = null;
		}
	}
	
	public long getId ()
	{
		return storeId;	
	}
	
	public long nextSequence ()
	{
		return sequence++;
	}
	
	/**
	 * Fills the result from the end; it always has the same length as names, with null for each
	 * name that lacks the store prefix.
	 */
	public String[] getAttributes (String[] names)
	{
		String[] result = new String [names.length];
		for (int i = names.length; i-- > 0;)
		{
			result [i] = getAttribute (names [i]);
		}
		return result;
	}
	
	private String getAttribute (String name)
	{
		// Example: "com.fenvedex.store2.x" is looked up in the storage attributes as "x".
		String prefix = "com.fenvedex.store2.";
		if (!name.startsWith (prefix)) return null;
		String key = name.substring (prefix.length ());
		return storage.getAttribute (key);
	}
	
	
	// Getters

	public ClassInfoRegistry getClassRegistry ()
	{
		return classRegistry;
	}	
	
	public MetadataRegistry getMetadata ()
	{
		return metadata;
	}	
	
	/**
	 * The page classes reach other pages through RefCache, so each entry point that works on the
	 * pages of this store makes its pool the current one.
	 */
	public BufferPool getStorage ()
	{
		RefCache.current = storage;
		return storage;
	}
	
	
	public boolean isTransactional ()
	{
		return false;
	}
	
	public synchronized byte[] getClassBytes (int classId)
	{
		// A stored length of 0 means the class has no bytes, and null is returned.
		RefCache.current = storage;
		int length = metadata.getClassLength (classId);
		return length == 0 ? null : pageStore.retrieveVersion (classId, length);
	}
	
	public synchronized byte[] getClassBytes (String name)
	{
		RefCache.current = storage;
		ClassInfo classInfo = metadata.getClassByName (name);
		return classInfo == null ? null : pageStore.retrieveVersion (classInfo.getId (), classInfo.getLength ());
	}
	
	public synchronized int getClassId (String name)
	{
		ClassInfo classInfo = metadata.getClassByName (name);
		// An unknown name gives 0.
		return classInfo == null ? 0 : classInfo.getId ();
	}
	
	public synchronized byte[] loadObject (long objectId, int knownTypeId, int lockMode, long lockTimestamp)
	{
		RefCache.current = storage;
		try
		{
			// A lock is taken only when one of the low four bits of lockMode is set, and it may
			// wait and then throw before any fetch.
			if ((lockMode & 0xf) != 0) acquireLock (objectId, lockMode, lockTimestamp);
			return pageStore.fetch (objectId, 0, locations, classRegistry);
		}
		finally
		{
			// The pool is released after every load, even when locking or fetching fails.
			storage.release ();
		}
	}
	
	/**
	 * Not synchronized itself: each object is loaded under its own monitor entry, so other calls
	 * may interleave between objects. The bytes are appended in oids order, and one refused lock
	 * aborts the whole call.
	 */
	public byte[] loadObjects (long[] oids, int lockMode, long lockTimestamp)
	{
		DataBuffer buffer = new DataBuffer (4096);
		for (int i = 0; i < oids.length; i ++)
		{
			buffer.writeBytes (loadObject (oids [i], 0, lockMode, lockTimestamp));
		}
		return buffer.toBytes ();
	}
	
	public synchronized byte[] loadObjectByName (String name, int lockMode, long lockTimestamp)
	{
		RefCache.current = storage;
		IndexKey key = (IndexKey) indexes.newKey ();
		key.set (name);
		// A name absent from the index gives null; otherwise the bound identity is loaded through
		// loadObject, re-entering this monitor.
		IndexResult result = (IndexResult) indexes.lookup (key, true);
		if (result == null) return null;
		ObjectIdentity oid = (ObjectIdentity) result.get ();
		return loadObject (oid.getObjectId (), oid.getTypeId (), lockMode, lockTimestamp);
	}
	
	public synchronized int getLocation (long objectId)
	{
		return locations.getLocation (objectId);
	}
	
	public ObjectSet getObjectRoots (ResultSet objectIds)
	{
		return locations.getObjectRoots (objectIds);
	}
	
	public synchronized QueryResultIterator getExtent (PersistenceContext guard, String className, boolean includeSubclasses)
	{
		RefCache.current = storage;
		ClassInfo classInfo = getMetadata ().getClassByName (className);
		// An unknown class, or one without an extent, gives an empty iterator.
		if (classInfo == null || classInfo.getExtent () == null) return new EmptyExtent ();
		if (!includeSubclasses || classInfo.getSubclasses ().length == 0)
		{
			// Without subclasses to merge, a class whose version is 0 yields no rows.
			return classInfo.getVersion () == 0 ? new EmptyExtent () : (QueryResultIterator) new ClassExtent (this, classInfo);
		}
		
		ArrayList tables = new ArrayList ();
		if (classInfo.getVersion () > 0) tables.add (new ClassExtent (this, classInfo));
		ClassInfo[] subclasses = classInfo.getSubclasses ();
		for (int i = subclasses.length; i-- > 0;)
		{
			ClassInfo subclassInfo = subclasses [i];
			// A subclass is included only if it has an extent, a positive version and is not
			// hidden.
			if (!subclassInfo.hasExtent () || subclassInfo.getVersion () <= 0 || subclassInfo.isHidden ()) continue;
			tables.add (new ClassExtent (this, subclassInfo));
		}
		if (tables.size () <= 1) return tables.isEmpty () ? (QueryResultIterator) new EmptyExtent () : (QueryResultIterator) tables.get (0);
		CompositeExtent result = new CompositeExtent ();
		// Tables are added from the last index down. Example: class A with subclasses [B, C], all
		// qualifying, gives the list [A, C, B], and the composite receives B, C, A.
		for (int i = tables.size (); i-- > 0;) result.add ((QueryResultIterator) tables.get (i));
		return result;
	}

	public synchronized Collection executeQuery (PersistenceContext guard, QueryImpl query, Object params)
	{
		RefCache.current = storage;
		Context context = query.getQueryHandler ();
		if (context == null) query.setQueryHandler (context = new Context ());
		// Stamps the query context with the store's current change counter.
		context.sequence = stats.getChangeCounter ();
		return guard.executeCompiledQuery (query, params);
	}
	
	/**
	 * Applies the caller's pending changes, runs the query against them, and then always rolls
	 * back. The query sees uncommitted data, but nothing is written.
	 */
	public synchronized Collection executeQuery (PersistenceContext guard, QueryImpl query, Object params, ChangeSet changes, PacketDecoder loads, OpTable ops)
	{
		RefCache.current = storage;
		try
		{
			Context context = query.getQueryHandler ();
			if (context == null) query.setQueryHandler (context = new Context ());
			context.sequence = stats.getChangeCounter ();
			prepareOperations (changes, loads, ops, guard.getSessionId ());
			return guard.executeCompiledQuery (query, params);
		}
		finally
		{
			rollback ();
			storage.release ();
		}
	}
	
	public ClassInfo getClassInfo (ClassMetaBase classMeta)
	{
		// Only ClassMeta instances are resolved, and the lookup result, including null, is cached
		// in valueStore.
		if (!(classMeta instanceof ClassMeta)) return null;
		ClassInfo classInfo = metadata.getClassByName (classMeta.getClassName ());
		((ClassMeta) classMeta).valueStore = classInfo;
		return classInfo;
	}

	/**
	 * Applies a change set and flushes it. When the context loader is enabled and the change set
	 * is not empty, the class registry is also replaced by one bound to a StoreClassLoader for the
	 * current thread. Failures roll back and are rethrown.
	 */
	public synchronized void refreshSchema (ChangeSet changes, PacketDecoder loads, OpTable ops, long txId)
	{
		RefCache.current = storage;
		try
		{
			prepareOperations (changes, loads, ops, txId);
			flush ();
			if (useContextLoader && !changes.isEmpty ())
			{
				StoreClassLoader classLoader = StoreClassLoader.getInstance (Thread.currentThread ().getContextClassLoader (), this);
				classRegistry = new ClassInfoRegistry (this, classLoader);
				metadata.setClassRegistry (classRegistry);
			}
		}
		catch (RuntimeException e)
		{
			// JDO exceptions are passed on without being logged as fatal; any other runtime
			// exception or error is logged first.
			if (!(e instanceof JDOException)) Logger.getRoot ().logFatal (e);
			rollback ();
			throw e;
		}
		catch (Error e)
		{
			Logger.getRoot ().logFatal (e);
			rollback ();
			throw e;
		}
		finally
		{
			storage.release ();
		}
	}
	
	public void flush ()
	{
		// Reindexing comes before the buffer flush, so index changes are part of what gets
		// written.
		pageStore.reindex ();
		storage.flush ();
		// Name reservations made by bindName last only until the next flush.
		if (!namedObjects.isEmpty ()) namedObjects.clear ();
		if (listeners != null)
		{
			for (int i = listeners.size (); i-- > 0;)
			{
				((StoreListener) listeners.get (i)).flushIfRequested (true);
			}
		}
	}
	
	private void prepareOperations (ChangeSet changes, PacketDecoder loads, OpTable ops, long txId)
	{
		// Listeners write their sections before the change set, loads and ops are applied, in that
		// order; ops also receives the loads decoder.
		if (listeners != null)
		{
			for (int i = listeners.size (); i-- > 0;)
			{
				((StoreListener) listeners.get (i)).writeSections (changes, loads, ops);
			}
		}
		changes.applyTo (pageStore, metadata);
		loads.flushStream (this, txId, pageStore, stats, locations);
		ops.applyTo (this, indexes, loads);
	}
	
	public void updateObject (ObjectIdentity oid, DataBuffer bytes)
	{
		// The leading type tag picks the class whose hooks are called; bytes of non-user types are
		// ignored.
		int typeId = bytes.readTypeTag ();
		ClassInfo classInfo = getClassInfo (oid, typeId);
		if (classInfo != null) classInfo.onInsert (oid, bytes, typeId);
	}
	
	public void replaceObject (ObjectIdentity oid, DataBuffer oldBytes, DataBuffer newBytes)
	{
		int oldTypeId = oldBytes.readTypeTag ();
		int newTypeId = newBytes.readTypeTag ();
		ClassInfo classInfo = getClassInfo (oid, newTypeId);
		if (classInfo != null) classInfo.onObjectMoved (oid, oldBytes, oldTypeId, newBytes, newTypeId);
	}
	
	public int deleteObject (ObjectIdentity oid, DataBuffer bytes)
	{
		int typeId = bytes.readTypeTag ();
		ClassInfo classInfo = getClassInfo (oid, typeId);
		if (classInfo != null) classInfo.onRemove (oid, bytes, typeId);
		// The type id is returned even when no class info is found.
		return typeId;
	}

	private ClassInfo getClassInfo (ObjectIdentity identity, int typeId)
	{
		// Class metadata held by an ObjectState wins; otherwise the type id from the bytes is
		// used.
		if (identity instanceof ObjectState)
		{
			ClassInfo classInfo = getClassInfo (((ObjectState) identity).getClassMetadata ());
			if (classInfo != null) return classInfo;
		}
		return getClassInfo (typeId);
	}
	
	private ClassInfo getClassInfo (int userClassId)
	{
		// Ids outside the user class range give null.
		if (!ClassInfoRegistry.isUserClassId (userClassId)) return null;
		return getClassInfo (classRegistry.getClassInfoById (userClassId));
	}
	
	/**
	 * Discards unflushed work in the pool and in every component, forgets loaded references and
	 * tells listeners with false.
	 */
	private void rollback ()
	{
		storage.rollback ();
		metadata.reset ();
		locations.reset ();
		indexes.reset ();
		pageStore.reset ();
		classRegistry.resetLoadedRefs ();
		if (listeners != null)
		{
			for (int i = listeners.size (); i-- > 0;)
			{
				((StoreListener) listeners.get (i)).flushIfRequested (false);
			}
		}
	}
	
	public synchronized void tryLock (long oid, int lockMode, long txId)
	{
		// Runs under the monitor because acquireLock may wait on it.
		acquireLock (oid, lockMode, txId);		
	}
	
	public void setLockParameters (int lockMode, long lockTimestamp)
	{
		this.lockMode = lockMode;
		this.lockTimestamp = lockTimestamp;
	}
	
	public void tryLock (long oid)
	{
		// Uses the mode and timestamp last stored by setLockParameters.
		acquireLock (oid, lockMode, lockTimestamp);		
	}
	
	public void clearLockTimestamp ()
	{
		lockTimestamp = 0;
	}
	
	public synchronized void unlockObject (long oid, int lockMode, long txId)
	{
		locks.unlock (oid, lockMode, txId);
	}
	
	/**
	 * One immediate attempt, then up to lockRetryMax more, each after waiting lockRetryWait ms on
	 * this monitor, which frees it for other threads. Interrupts are ignored. With the defaults
	 * that makes 41 attempts.
	 */
	private void acquireLock (long oid, int lockMode, long txId)
	{
		if (locks.tryLock (oid, lockMode, txId)) return;
		for (int i = lockRetryMax; i-- > 0;)
		{
			try
			{
				wait (lockRetryWait);
			}
			catch (InterruptedException e)
			{
			}
			if (locks.tryLock (oid, lockMode, txId)) return;
		}
		StringBuffer message = new StringBuffer (64);
		switch (lockMode)
		{
			// The message names the lock by mode: 1 is reported as a read lock, 2 as a write lock
			// and any other value as a plain lock.
			case 1:
				message.append ("Read lock");
				break;
			case 2:
				message.append ("Write lock");
				break;
			default:
				message.append ("Lock");
		}
		message.append (" on object #").append (oid).append (" cannot be granted");
		throw Logger.newUserException (message.toString ());
	}
	
	/**
	 * Only the first length entries of oids are unlocked, so the array may be larger.
	 */
	public synchronized void unlockObjects (long[] oids, int length, int lockMode, long txId)
	{
		LockManager locks = this.locks;
		for (int i = length; i-- > 0;)
		{
			locks.unlock (oids [i], lockMode, txId);
		}
	}
	
	public void releaseLocks (long txId)
	{
		locks.releaseAll (txId);
	}
	
	public void validateOptimisticLock (long objectId, long timestamp)
	{
		// With the optimistic check turned off, no timestamp is ever validated.
		if (noOptimisticCheck) return;
		if (!locks.validate (objectId, timestamp))
		{
			throw Logger.newUserException ("Optimistic transaction lock for object #" + objectId + " failed");
		}
	}
	
	/**
	 * Succeeds only when the name's presence in the index matches shouldExist and no pending
	 * reservation holds the name for another oid. Example: with "a" not indexed, ("a", false, 5)
	 * returns true, and ("a", false, 6) then returns false until a flush clears the reservation.
	 */
	public synchronized boolean bindName (String name, boolean shouldExist, long oid)
	{
		RefCache.current = storage;
		IndexKey key = (IndexKey) indexes.newKey ();
		key.set (name);
		boolean nameExists = indexes.lookup (key, true) != null;
		if (nameExists != shouldExist) return false;
		Long regId = (Long) namedObjects.get (name);
		if (regId != null && regId.longValue () != oid) return false;  
		namedObjects.put (name, new Long (oid));
		return true;		
	}

	public synchronized void unbindName (String name, long oid)
	{
		namedObjects.remove (name);
	}
	
	
	// Tool
	
	public synchronized ToolThread startTool (String name, String[] args)
	{
		// The thread is named after the tool and runs the task built by createTool.
		BackgroundThread executor = new BackgroundThread ();
		executor.setName ("ODB-" + name);
		executor.start (createTool (name, args));
		return executor;
	}
	
	/**
	 * args[0] is the class name and args[1] the field name where a tool uses them. Garbage
	 * collector, extent builder and index builder refuse to start while their previous task's
	 * owner is running; the exporter has no such check. Any other name throws.
	 */
	public ToolTask createTool (String name, String[] args)
	{
		if ("GarbageCollector".equals (name))
		{
			if (garbageCollector != null && garbageCollector.getOwner () != null && garbageCollector.getOwner ().isRunning ())
			{
				throw Logger.newUserException ("Garbage Collector is already running");
			}
			return this.garbageCollector = new GarbageCollectorTask (this);
		}
		else if ("ExtentBuilder".equals (name))
		{
			if (extentBuilder != null && extentBuilder.getOwner () != null && extentBuilder.getOwner ().isRunning ())
			{
				throw Logger.newUserException ("Extent Builder is already running");
			}
			String className = args.length > 0 ? args [0] : null;
			return this.extentBuilder = new ExtentBuilder (this, className);
		}
		else if ("Exporter".equals (name))
		{
			String className = args.length > 0 ? args [0] : null;
			return new DataExporter (this, className);			
		}
		else if ("IndexBuilder".equals (name))
		{
			String className = args.length > 0 ? args [0] : null;
			String fieldName = args.length > 1 ? args [1] : null;
			if (indexBuilder != null && indexBuilder.getOwner () != null && indexBuilder.getOwner ().isRunning ())
			{
				throw Logger.newUserException ("Index Builder is already running");
			}
			return this.indexBuilder = new IndexBuilder (this, className, fieldName);			
		}
		else
		{
			throw Logger.newInternalException ();
		}
	}
	
	
	// Store access for garbage collector
	
	public synchronized void writeStorage (String path)
	{
		try
		{
			storage.write (path);
		}
		catch (IOException e)
		{
			// I/O failures are rethrown as a data store exception carrying the target path.
			throw Logger.newDataStoreException (path, e);
		}		
	}
	
	/**
	 * Location roots go into the garbage set and metadata and index roots into the reachable set.
	 * References are then traced by scanning pages, and the task is stopped under the monitor.
	 */
	public void markReachable (GarbageCollectorTask task) throws IOException, InterruptedException
	{
		RefCache.current = storage;
		ResultSet garbage = task.getGarbage ();
		ResultSet reachable = task.getReachable ();
		ReferenceSet visited = task.getVisited ();
		locations.collectRoots (garbage, this, task); 
		metadata.collectRoots (reachable, this, task); 
		indexes.collectRoots (reachable, this, task);
		task.setStatus ("Total number of roots: " + reachable.getSize ());
		markReferences (visited, task);
		synchronized (this) { task.stop (); }
	}
	
	private void markReferences (ReferenceSet visited, ToolTask task) throws IOException, InterruptedException
	{
		ClassInfoRegistry registry = classRegistry;
		ObjectIterator iterator = new ObjectIterator (storage);
		BufferSegment page;
		int i = 0;
		task.logMessage ("Starting looking for references");
		synchronized (this)
		{
			// The monitor is held for the whole scan, but wait(1) every 50 pages releases it
			// briefly, letting other store calls run and giving cancellation a chance.
			while ((page = iterator.next ()) != null)
			{
				int pageType = page.getType ();
				// Only pages of type 8 or 9 are read as records and added to the visited set.
				if (pageType == 8 || pageType == 9)
				{
					RecordStore record = (RecordStore) page;
					record.loadFrom (registry, visited);
				}
				if ((++i) % 50 == 0)
				{
					task.setStatus ("Looking for references: " + visited.getSize () + " found");
					wait (1);
					task.checkCancelled ();
				}
			}
		}
		task.setStatus ("Total number of references: " + visited.getSize ());
	}
	
	/**
	 * While a collection is running, each new root id is added to both the reachable and garbage
	 * sets.
	 */
	public void addGcRoots (int count, ObjectIdentity[] oids)
	{
		try
		{
			GarbageCollectorTask gc = garbageCollector;
			if (gc == null || !gc.isRunning ()) return;
			ResultSet reachable = gc.getReachable ();
			ResultSet garbage = gc.getGarbage ();
			for (int i = count; i-- > 0;)
			{
				long objectId = oids [i].getObjectId ();
				reachable.add (objectId);
				garbage.add (objectId);
			}
		}
		catch (JDODataStoreException e)
		{
			garbageCollector.fail (e);
		}
	}
	
	/**
	 * The page buffer starts with the object id and then its type tag; the object's references are
	 * then read into the running collector's visited set.
	 */
	public void addGcReferences (DataBuffer page)
	{
		try
		{
			GarbageCollectorTask gc = garbageCollector;
			if (gc == null || !gc.isRunning ()) return;
			page.setPosition (0);
			long objectId = page.readCompactLong ();
			int typeId = page.readTypeTag ();
			classRegistry.getClassInfoById (typeId).readValues (objectId, page, true, gc.getVisited ());
		}
		catch (IOException e)
		{
			garbageCollector.fail (e);
		}
	}
	
	public synchronized void deleteUnreachable (GarbageCollectorTask task, ResultSet reachable, ResultSet garbage) throws IOException, InterruptedException
	{
		RefCache.current = storage;
		ClassInfoRegistry registry = classRegistry;
		PageStore pageStore = this.pageStore;
		LocationIndex locations = this.locations;
		HashMap counters = new HashMap (101, .5f);
		int i = 0;

		task.logMessage ("Starting deleting unreachable objects");
		
		// removeNext returns the class id of a deleted object; positive ids are counted per class
		// name.
		DeletionIterator deleter = new DeletionIterator (reachable, garbage, 3);
		while (deleter.hasNext ())
		{
			try
			{
				int classId = pageStore.removeNext (deleter, locations);
				if (classId > 0)
				{
					String className = registry.getClassInfoById (classId).getClassName ();
					ExtentCounter counter = (ExtentCounter) counters.get (className);
					if (counter == null) counters.put (className, counter = new ExtentCounter ());
					counter.increment ();
					i++;
				}
				// At each multiple of 1000 deletions the work is flushed, cancellation is checked,
				// progress is shown and the monitor is released for 1 ms.
				if (i % 1000 == 0)
				{
					flush ();
					task.checkCancelled ();
					task.setStatus (i + " objects have been deleted.");
					wait (1);
				}
			}
			catch (RuntimeException e)
			{
				// A failure on one object is logged and the loop continues.
				Logger.getRoot ().logFatal (e);
			}
		}
		// Totals are recorded and saved and the last partial batch is flushed. The per-class
		// counts are logged sorted by class name through the TreeMap.
		stats.addRemovedCount (i);
		storage.getStatistics ().save ();
		flush ();
		
		task.setStatus (i + " objects have been deleted.");
		Iterator entries = new TreeMap (counters).entrySet ().iterator ();
		while (entries.hasNext ())
		{
			Map.Entry e = (Map.Entry) entries.next ();
			task.logMessage ("  " + ((ExtentCounter) e.getValue ()).intValue () + " => " + e.getKey ());
		}
	}
	
	
	// Metadata access
	
	public synchronized int markIndexesForRebuild (String className, String fieldName)
	{
		RefCache.current = storage;
		// The change is flushed at once so it is written before returning.
		int result = metadata.markIndexesForRebuild (className, fieldName); 
		flush ();
		return result;
	}

	public void applyUpdate (DataBuffer buffer)
	{
		// The buffer holds the object id, then the type tag and then the values used to update
		// that class's indexes.
		long oid = buffer.readCompactLong ();
		int typeId = buffer.readTypeTag ();
		ClassInfo classInfo = getClassInfo (typeId);
		if (classInfo != null) classInfo.updateIndex (oid, buffer, typeId);
	}
	
	public synchronized void rebuildIndexes (String className, String fieldName)
	{
		RefCache.current = storage;
		metadata.rebuildIndexes (className, fieldName); 
		flush ();
	}

	public synchronized String[] getClassNames ()
	{
		return metadata.getClassNames ();
	}

	public synchronized String[] getIndexNames ()
	{
		return indexes.getNames ();
	}
	
	public synchronized String getPath ()
	{
		return path;
	}
}
