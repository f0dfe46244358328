package com.fenvedex;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.spi.PersistenceCapable;

/**
 * The object manager of one persistence manager: the cache of the objects it manages (by object
 * ID), their states, the transaction, and the reading and writing of their records in the
 * database file (Guard.StoreFile, shared by all the managers of one file in this process).
 */
public final class Guard {

	/**
	 * Owner state managers of the second-class values (arrays, collections, maps, dates) held by
	 * managed objects, by identity, so that PMImpl.makeReady/makeDirty find the owner of a value
	 * changed in place.
	 */
	public static final Map stateManagers = Collections.synchronizedMap(new IdentityWeakMap());

	private final PMF pmf;
	private final StoreFile store;
	private PMImpl persistenceManager;
	private javax.jdo.Transaction transaction;
	private boolean closed;
	private boolean active;
	private final ClassLoader classLoader;

	/** Managed objects by object ID, in the order they came in. */
	private final Map cache = new LinkedHashMap();

	public Guard(String url, String user, String password, PMF pmf) {
		if (url == null)
			throw Logger.newUserException("ConnectionURL (database file path) is not set");
		this.pmf = pmf;
		this.classLoader = Thread.currentThread().getContextClassLoader();
		this.store = StoreFile.open(url, pmf.isAutoDatabaseCreationEnabled());
	}

	public void setPersistenceManager(PMImpl pm) {
		this.persistenceManager = pm;
		this.transaction = pm.currentTransaction();
	}

	public PMImpl getPersistenceManager() {
		return persistenceManager;
	}

	public synchronized void close() {
		if (closed)
			return;
		if (active)
			rollbackTransaction();
		for (Iterator i = new ArrayList(cache.values()).iterator(); i.hasNext();)
			((StateManagerImpl) i.next()).makeTransient();
		cache.clear();
		closed = true;
		store.release();
	}

	public boolean isClosed() {
		return closed;
	}

	// ---------------------------------------------------------------- transactions

	public synchronized void startTransaction() {
		active = true;
	}

	public boolean isTransactionActive() {
		return active;
	}

	/**
	 * Writes the new, changed and deleted objects to the file in one step. Objects reached from
	 * the written ones become persistent too. A loaded object whose fields differ from what was
	 * read is written even when no accessor told of the change (a change in place).
	 */
	public synchronized void commitTransaction() {
		List work = new ArrayList(cache.values());
		Set inWork = new HashSet(work);
		Map written = new LinkedHashMap();
		List deleted = new ArrayList();
		for (int i = 0; i < work.size(); i++) {
			StateManagerImpl sm = (StateManagerImpl) work.get(i);
			if (sm.isDeletedState()) {
				if (!sm.isNewState())
					deleted.add(Long.valueOf(sm.getOid()));
				continue;
			}
			if (!sm.isLoadedState())
				continue;
			List reached = new ArrayList();
			byte[] data = sm.serialize(reached);
			for (Iterator r = reached.iterator(); r.hasNext();) {
				StateManagerImpl other = (StateManagerImpl) r.next();
				if (inWork.add(other))
					work.add(other);
			}
			if (sm.isNewState() || sm.isDirtyState() || sm.differsFrom(data))
				written.put(sm, data);
		}
		Map records = new LinkedHashMap();
		for (Iterator i = written.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			StateManagerImpl sm = (StateManagerImpl) e.getKey();
			records.put(Long.valueOf(sm.getOid()),
				new StoreFile.Record(sm.getObject().getClass().getName(), (byte[]) e.getValue()));
		}
		store.commit(records, deleted);
		for (Iterator i = written.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			((StateManagerImpl) e.getKey()).afterCommit((byte[]) e.getValue());
		}
		for (Iterator i = work.iterator(); i.hasNext();) {
			StateManagerImpl sm = (StateManagerImpl) i.next();
			if (sm.isDeletedState()) {
				cache.remove(Long.valueOf(sm.getOid()));
				sm.makeTransient();
			}
		}
		active = false;
	}

	/**
	 * Drops the changes of the transaction: new objects become transient again, changed and
	 * deleted ones get back the field values last read or written.
	 */
	public synchronized void rollbackTransaction() {
		for (Iterator i = new ArrayList(cache.values()).iterator(); i.hasNext();) {
			StateManagerImpl sm = (StateManagerImpl) i.next();
			if (sm.isNewState()) {
				cache.remove(Long.valueOf(sm.getOid()));
				sm.makeTransient();
			} else {
				sm.restore();
			}
		}
		active = false;
	}

	// ---------------------------------------------------------------- object life cycle

	/** Makes a transient object persistent (new) in this manager, and returns its state. */
	public synchronized StateManagerImpl makePersistent(Object obj) {
		if (!(obj instanceof PersistenceCapable))
			throw Logger.newUserException("Class '" + obj.getClass().getName()
				+ "' is not persistence capable (not enhanced)", obj);
		PersistenceCapable pc = (PersistenceCapable) obj;
		StateManagerImpl sm = getState(pc);
		if (sm != null) {
			if (sm.isDeletedState())
				throw Logger.newUserException("Deleted " + obj.getClass().getName()
					+ " instance cannot become persistent", obj);
			return sm;
		}
		if (pc.jdoGetPersistenceManager() != null)
			throw Logger.newUserException("Object belongs to another PersistenceManager", obj);
		assertWriteEnabled();
		sm = new StateManagerImpl(this, pc, store.allocateId());
		cache.put(Long.valueOf(sm.getOid()), sm);
		return sm;
	}

	public synchronized void deletePersistent(Object obj) {
		StateManagerImpl sm = getOwnState(obj);
		assertWriteEnabled();
		sm.makeDeleted();
	}

	public synchronized void makeTransient(Object obj) {
		StateManagerImpl sm = getState(obj);
		if (sm == null)
			return;
		if (sm.isDirtyState() || sm.isNewState())
			throw Logger.newUserException("Dirty object cannot become transient.", obj);
		cache.remove(Long.valueOf(sm.getOid()));
		sm.makeTransient();
	}

	public synchronized void evict(Object obj) {
		StateManagerImpl sm = getState(obj);
		if (sm != null && !sm.isDirtyState() && !sm.isNewState() && !sm.isDeletedState())
			sm.makeHollow();
	}

	public synchronized void evictAll() {
		for (Iterator i = cache.values().iterator(); i.hasNext();)
			evict(((StateManagerImpl) i.next()).getObject());
	}

	public synchronized void refresh(Object obj) {
		StateManagerImpl sm = getState(obj);
		if (sm != null && !sm.isNewState())
			sm.reload();
	}

	public synchronized void retrieve(Object obj) {
		StateManagerImpl sm = getState(obj);
		if (sm != null)
			sm.load();
	}

	/** The state of an object managed by this manager, or null. */
	public StateManagerImpl getState(Object obj) {
		if (obj instanceof PersistenceCapable) {
			PersistenceCapable pc = (PersistenceCapable) obj;
			if (pc.jdoGetPersistenceManager() == persistenceManager) {
				Object id = pc.jdoGetObjectId();
				if (id instanceof OID)
					return (StateManagerImpl) cache.get(Long.valueOf(((OID) id).id));
			}
		}
		return null;
	}

	private StateManagerImpl getOwnState(Object obj) {
		StateManagerImpl sm = getState(obj);
		if (sm == null)
			throw Logger.newUserException("Object is not persistent in this PersistenceManager", obj);
		return sm;
	}

	public Object getObjectId(Object obj) {
		StateManagerImpl sm = getState(obj);
		return (sm == null) ? null : new OID(sm.getOid());
	}

	/**
	 * Returns the object of an ID: the managed one, or a new instance of its stored class.
	 * With validate, its record is read at once, so an ID with no record throws
	 * JDOObjectNotFoundException here; without, a missing record shows on first access.
	 */
	public synchronized Object getObjectById(Object id, boolean validate) {
		long oid;
		if (id instanceof OID)
			oid = ((OID) id).id;
		else if (id instanceof String) {
			try {
				oid = ((OID) OID.valueOf((String) id)).id;
			} catch (NumberFormatException e) {
				throw Logger.newUserException("Bad object ID: " + id, id);
			}
		}
		else if (id instanceof Number)
			oid = ((Number) id).longValue();
		else
			throw Logger.newUserException("Bad object ID: " + id, id);
		return getObjectById(oid, validate);
	}

	public synchronized Object getObjectById(long oid, boolean validate) {
		StateManagerImpl sm = (StateManagerImpl) cache.get(Long.valueOf(oid));
		if (sm != null) {
			if (sm.isDeletedState() && validate)
				throw new JDOObjectNotFoundException("Object with ID #" + oid + " is deleted.");
			if (validate)
				sm.load();
			return sm.getObject();
		}
		StoreFile.Record rec = store.get(oid);
		if (rec == null)
			throw new JDOObjectNotFoundException("Object with ID #" + oid + " cannot be found.",
				new Object[] {new OID(oid)});
		sm = new StateManagerImpl(this, loadClass(rec.className), oid);
		cache.put(Long.valueOf(oid), sm);
		if (validate)
			sm.load();
		return sm.getObject();
	}

	/**
	 * The IDs of the objects of a class (and its subclasses): the stored ones in ID order, less
	 * those deleted in this transaction, then those made persistent in it (unless the cache is
	 * ignored).
	 */
	public synchronized List getExtentIds(Class cls, boolean subclasses) {
		boolean useCache = !persistenceManager.getIgnoreCache();
		List ids = new ArrayList();
		for (Iterator i = store.entries().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String name = ((StoreFile.Record) e.getValue()).className;
			boolean match = name.equals(cls.getName());
			if (!match && subclasses) {
				try {
					match = cls.isAssignableFrom(loadClass(name));
				} catch (RuntimeException ex) {
					match = false;
				}
			}
			StateManagerImpl sm = (StateManagerImpl) cache.get(e.getKey());
			if (match && (sm == null || !sm.isDeletedState() || !useCache))
				ids.add(e.getKey());
		}
		if (useCache) {
			for (Iterator i = cache.values().iterator(); i.hasNext();) {
				StateManagerImpl sm = (StateManagerImpl) i.next();
				Class c = sm.getObject().getClass();
				if (sm.isNewState() && !sm.isDeletedState() && (c == cls || (subclasses && cls.isAssignableFrom(c))))
					ids.add(Long.valueOf(sm.getOid()));
			}
		}
		return ids;
	}

	/** Parses and checks a query's clauses once; a change of a clause drops the compiled form. */
	public synchronized void compileQuery(com.fenvedex.jdo.QueryImpl query) {
		if (query.getQueryHandler() == null)
			query.setQueryHandler(com.fenvedex.jdo.CompiledQuery.compile(query));
	}

	/** Runs a query over the objects of its candidate class (or its candidate collection). */
	public synchronized Collection executeQuery(com.fenvedex.jdo.QueryImpl query, Object parameters) {
		compileQuery(query);
		return query.getQueryHandler().execute(persistenceManager, parameters);
	}

	StoreFile.Record readRecord(long oid) {
		StoreFile.Record rec = store.get(oid);
		if (rec == null)
			throw new JDOObjectNotFoundException("Object with ID #" + oid + " cannot be found.",
				new Object[] {new OID(oid)});
		return rec;
	}

	Class loadClass(String name) {
		try {
			return Class.forName(name, true, classLoader != null ? classLoader : getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e2) {
				throw Logger.newDataStoreException("Error finding class'" + name + "'", e2);
			}
		}
	}

	/** The state of a persistent object in whichever manager it belongs to, or null. */
	static StateManagerImpl stateOf(Object obj) {
		if (obj instanceof PersistenceCapable) {
			Object pm = ((PersistenceCapable) obj).jdoGetPersistenceManager();
			if (pm instanceof PMImpl)
				return ((PMImpl) pm).getStore().getState(obj);
		}
		return null;
	}

	/** Loads a persistent object's fields (if not yet) before a field is read by reflection. */
	public static void verifyField(Object obj, int fieldIndex) {
		StateManagerImpl sm = stateOf(obj);
		if (sm != null)
			sm.load();
	}

	/** Loads a hollow persistent object; an object whose record is gone throws. */
	public static void refreshStatic(Object obj) {
		StateManagerImpl sm = stateOf(obj);
		if (sm != null && !sm.isNewState())
			sm.load();
	}

	// ---------------------------------------------------------------- access rules

	/** Reading outside a transaction needs NontransactionalRead. */
	void assertReadEnabled() {
		if (closed)
			throw Logger.newFatalUserException("PersistenceManager is closed");
		if (!active && !transaction.getNontransactionalRead())
			throw Logger.newUserException("Transaction is not active");
	}

	/** Changing persistent objects outside a transaction needs NontransactionalWrite. */
	void assertWriteEnabled() {
		if (closed)
			throw Logger.newFatalUserException("PersistenceManager is closed");
		if (!active && !transaction.getNontransactionalWrite())
			throw Logger.newUserException("Transaction is not active");
	}

	// ---------------------------------------------------------------- field values

	/**
	 * Writes field values; references to persistence capable objects become their IDs (making
	 * them persistent when they are not yet), and reached states are added to the list.
	 */
	byte[] writeValues(Object[] values, final List reached) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes) {
				{
					enableReplaceObject(true);
				}

				protected Object replaceObject(Object obj) {
					if (obj instanceof PersistenceCapable) {
						StateManagerImpl sm = makePersistent(obj);
						reached.add(sm);
						return new Ref(sm.getOid());
					}
					return obj;
				}
			};
			out.writeObject(values);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw Logger.newUserException("Error writing field values: " + e, e);
		}
	}

	Object[] readValues(byte[] data) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
				{
					enableResolveObject(true);
				}

				protected Object resolveObject(Object obj) {
					if (obj instanceof Ref)
						return getObjectById(((Ref) obj).id, false);
					return obj;
				}

				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(desc.getName(), false, classLoader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			};
			return (Object[]) in.readObject();
		} catch (IOException e) {
			throw Logger.newDataStoreException("Error reading field values", e);
		} catch (ClassNotFoundException e) {
			throw Logger.newDataStoreException("Error reading field values", e);
		}
	}

	/** Registers the second-class values of a managed object under its state. */
	static void registerValue(Object value, StateManagerImpl owner) {
		if (value != null && (value.getClass().isArray() || value instanceof Collection
				|| value instanceof Map || value instanceof Date))
			stateManagers.put(value, owner);
	}

	/** A stored reference to a persistent object. */
	static final class Ref implements Serializable {
		private static final long serialVersionUID = 1L;
		final long id;

		Ref(long id) {
			this.id = id;
		}
	}

	/** A map with weakly held keys compared by identity. */
	static final class IdentityWeakMap extends AbstractMap {
		private final HashMap map = new HashMap();
		private final ReferenceQueue queue = new ReferenceQueue();

		private static final class Key extends WeakReference {
			final int hash;

			Key(Object o, ReferenceQueue q) {
				super(o, q);
				hash = System.identityHashCode(o);
			}

			public int hashCode() {
				return hash;
			}

			public boolean equals(Object o) {
				if (o == this)
					return true;
				Object referent = get();
				return (o instanceof Key) && referent != null && referent == ((Key) o).get();
			}
		}

		private void expunge() {
			Object k;
			while ((k = queue.poll()) != null)
				map.remove(k);
		}

		public Object get(Object key) {
			expunge();
			return map.get(new Key(key, null));
		}

		public Object put(Object key, Object value) {
			expunge();
			return map.put(new Key(key, queue), value);
		}

		public Object remove(Object key) {
			expunge();
			return map.remove(new Key(key, null));
		}

		public Set entrySet() {
			expunge();
			Map copy = new HashMap();
			for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				Object k = ((Key) e.getKey()).get();
				if (k != null)
					copy.put(k, e.getValue());
			}
			return copy.entrySet();
		}
	}

	/**
	 * The database file: a header, then one block per committed transaction holding the records
	 * written and the IDs deleted, each block with its length and CRC, so that a block cut short
	 * by a crash is dropped when the file is opened. All records are held in memory; the file is
	 * rewritten without the superseded records when the last manager closes it and more than half
	 * of it is superseded. One instance per file in this process; the file is locked against
	 * other processes while open.
	 */
	static final class StoreFile {
		private static final byte[] MAGIC = {'F', 'D', 'X', 'S', 'T', 'O', 'R', 'E'};
		private static final int VERSION = 1;
		private static final Map open = new HashMap();

		static final class Record {
			final String className;
			final byte[] data;

			Record(String className, byte[] data) {
				this.className = className;
				this.data = data;
			}
		}

		private final String path;
		private java.io.RandomAccessFile file;
		private java.nio.channels.FileLock lock;
		private final java.util.TreeMap records = new java.util.TreeMap();
		private long nextId = 1;
		private long storedBytes;
		private long liveBytes;
		private int users;

		static StoreFile open(String url, boolean create) {
			String path = url;
			File f = new File(path);
			try {
				path = f.getCanonicalPath();
			} catch (IOException e) {
				path = f.getAbsolutePath();
			}
			synchronized (open) {
				StoreFile store = (StoreFile) open.get(path);
				if (store == null) {
					store = new StoreFile(path, create);
					open.put(path, store);
				}
				store.users++;
				return store;
			}
		}

		private StoreFile(String path, boolean create) {
			this.path = path;
			File f = new File(path);
			boolean exists = f.exists() && f.length() > 0;
			if (!exists && !create)
				throw Logger.newUserException("Database file '" + path + "' does not exist");
			try {
				if (!exists && f.getParentFile() != null)
					f.getParentFile().mkdirs();
				file = new java.io.RandomAccessFile(f, "rw");
				lock = file.getChannel().tryLock();
				if (lock == null) {
					file.close();
					throw Logger.newFatalDataStoreException("Database file '" + path + "' is in use by another process");
				}
				if (!exists) {
					file.setLength(0);
					file.write(MAGIC);
					file.writeInt(VERSION);
					file.getChannel().force(true);
					storedBytes = file.getFilePointer();
				} else {
					read();
				}
			} catch (IOException e) {
				throw Logger.newDataStoreException("Error opening database file '" + path + "'", e);
			}
		}

		private void read() throws IOException {
			byte[] magic = new byte[MAGIC.length];
			file.seek(0);
			if (file.length() < MAGIC.length + 4)
				throw Logger.newDataStoreException("Bad database file format");
			file.readFully(magic);
			if (!java.util.Arrays.equals(magic, MAGIC))
				throw Logger.newDataStoreException("Bad database file format");
			if (file.readInt() != VERSION)
				throw Logger.newDataStoreException("Unsupported database file version");
			long pos = file.getFilePointer();
			long end = file.length();
			while (pos + 12 <= end) {
				file.seek(pos);
				int length = file.readInt();
				if (length < 0 || pos + 4 + length + 8 > end)
					break;
				byte[] block = new byte[length];
				file.readFully(block);
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				crc.update(block);
				if (file.readLong() != crc.getValue())
					break;
				apply(new java.io.DataInputStream(new ByteArrayInputStream(block)));
				pos += 4 + length + 8;
			}
			// Drop a block cut short by a crash:
			if (pos < end)
				file.setLength(pos);
			storedBytes = pos;
		}

		private void apply(java.io.DataInputStream in) throws IOException {
			nextId = Math.max(nextId, in.readLong());
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				long oid = in.readLong();
				if (in.readByte() == 1) {
					String className = in.readUTF();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					put(oid, new Record(className, data));
				} else {
					remove(oid);
				}
				nextId = Math.max(nextId, oid + 1);
			}
		}

		private void put(long oid, Record rec) {
			remove(oid);
			records.put(Long.valueOf(oid), rec);
			liveBytes += rec.data.length;
		}

		private void remove(long oid) {
			Record old = (Record) records.remove(Long.valueOf(oid));
			if (old != null)
				liveBytes -= old.data.length;
		}

		synchronized long allocateId() {
			return nextId++;
		}

		synchronized Record get(long oid) {
			return (Record) records.get(Long.valueOf(oid));
		}

		synchronized List entries() {
			return new ArrayList(records.entrySet());
		}

		synchronized int size() {
			return records.size();
		}

		/** Writes one transaction: the records by ID, and the deleted IDs. */
		synchronized void commit(Map written, List deleted) {
			if (written.isEmpty() && deleted.isEmpty())
				return;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
				writeBlock(out, written, deleted);
				out.close();
				append(bytes.toByteArray());
			} catch (IOException e) {
				throw Logger.newDataStoreException("Error writing database file '" + path + "'", e);
			}
			for (Iterator i = deleted.iterator(); i.hasNext();)
				remove(((Long) i.next()).longValue());
			for (Iterator i = written.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				put(((Long) e.getKey()).longValue(), (Record) e.getValue());
			}
		}

		private void writeBlock(java.io.DataOutputStream out, Map written, List deleted) throws IOException {
			out.writeLong(nextId);
			out.writeInt(written.size() + deleted.size());
			for (Iterator i = deleted.iterator(); i.hasNext();) {
				out.writeLong(((Long) i.next()).longValue());
				out.writeByte(0);
			}
			for (Iterator i = written.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				Record rec = (Record) e.getValue();
				out.writeLong(((Long) e.getKey()).longValue());
				out.writeByte(1);
				out.writeUTF(rec.className);
				out.writeInt(rec.data.length);
				out.write(rec.data);
			}
		}

		private void append(byte[] block) throws IOException {
			java.util.zip.CRC32 crc = new java.util.zip.CRC32();
			crc.update(block);
			file.seek(storedBytes);
			file.writeInt(block.length);
			file.write(block);
			file.writeLong(crc.getValue());
			file.getChannel().force(false);
			storedBytes = file.getFilePointer();
		}

		/** Called by each manager that closes; the last one closes the file. */
		void release() {
			synchronized (open) {
				if (--users > 0)
					return;
				open.remove(path);
			}
			synchronized (this) {
				try {
					lock.release();
					file.close();
					if (storedBytes > 4096 && liveBytes * 2 < storedBytes)
						compact();
				} catch (IOException e) {
					throw Logger.newDataStoreException("Error closing database file '" + path + "'", e);
				}
			}
		}

		/** Writes the live records to a new file that then replaces the old one. */
		private void compact() throws IOException {
			File tmp = new File(path + ".tmp");
			file = new java.io.RandomAccessFile(tmp, "rw");
			try {
				file.setLength(0);
				file.write(MAGIC);
				file.writeInt(VERSION);
				storedBytes = file.getFilePointer();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
				writeBlock(out, new LinkedHashMap(records), Collections.EMPTY_LIST);
				out.close();
				append(bytes.toByteArray());
			} finally {
				file.close();
			}
			java.nio.file.Files.move(tmp.toPath(), new File(path).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		}
	}
}
