/*
 * Connects application objects to a storage session, which the constructor opens either as a
 * remote connection or as a local store, depending on the path. Every cached object has an
 * ObjectState entry. That entry sits in one of the per-state linked lists of stateLists and in the
 * static identityCache, which all contexts share and which is keyed by object; once the entry has
 * a non-negative ID it is also in idIndex. JDO-style operations such as makePersistent,
 * deletePersistent, makeDirty, evict and refresh move entries between state lists with changeState
 * or moveList, taking or releasing storage locks as they go. loadObject and loadResult parse
 * records whose values are read through readElement and readTypedValue, which track the current
 * owner and a value stack. startTransaction sets the lock mode and load state; commitTransaction
 * and rollbackTransaction both finish in endTransaction, which releases locks and resets them.
 */
package com.fenvedex;

import com.fenvedex.jdo.FetchPlanImpl;
import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.QueryImpl;

import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.jdo.FetchPlan;
import javax.jdo.InstanceCallbacks;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/** Manages the interface between persistent objects and a low-level storage. */
public final class PersistenceContext implements TypeCodes {

    /** A global cache entry lookup table. */
    static public IdentityHashTable identityCache = new IdentityHashTable(997, (float) 0.4);

    /**
     * Maps a value stored inside an owner (ColumnType or ArrayType2 values, see readTypedValue) to
     * a WeakReference to the owner's object. The keys are weak and the values are WeakReferences,
     * so the map keeps neither side reachable. markDirtyRecursive follows these links upward from
     * a changed value to its owners.
     */
    private static Map weakReferenceMap = Collections.synchronizedMap(new WeakHashMap(101, (float) 0.5));

    private static Logger log = Logger.getLogger("object.manager");
    
    /** A reference to a low-level storage. */
    StoreInterface storage;

    /**
     * Session number taken from storage.nextSequence() in initStorage. It is passed with every
     * lock, load, bind and release call this context makes.
     */
    private long sessionId;

    /** Current type system instance. */
    ClassInfoRegistry typeRegistry;

    /** Reference to parent persistence manager. */
    private PMImpl persistenceManager;

    /** Fetch groups state. */
    private FetchPlanImpl fetchPlan = new FetchPlanImpl();
    
    /** ClassLoader instance used by current DataBase and TypeRegistry instances. */
    private ClassLoader contextClassLoader;

    /** Indicates that storage is closed. */
    private boolean closed;

    /** Indicates exclusive ("single user") mode. */
    private boolean exclusiveMode; 

    /** Indicates that a transaction is currently in progress. */
    private boolean inTransaction;

    /** Indicates that current transaction uses optimistic locking. */
    private boolean optimisticTx;

    /** Indicates that current transaction restores values on rollback. */
    private boolean restoreValues;

    /** State assigned to loaded objects. */
    private int loadState = 4;
    
    /**
     * Lock flags ORed with 0x1000 for loads through getObjectById and deferred loads. The value is
     * 0 outside transactions, 1 in pessimistic transactions, and 3 in optimistic ones unless in
     * exclusive mode; endTransaction resets it to 0.
     */
    private int lockMode = 0;

    /** Change set of the current commit. */
    private ChangeSet insertList;

    /** Writes dirty, new and deleted objects on commit. */
    private PacketDecoder changeFlusher;
    
    /** Map of name bindings added and removed during current transaction. */
    private OpTable nameBindings;

    /** Registry of OID objects (and their states) that must be updated after flush. */
    private ArrayList pendingIds = new ArrayList();
    
    /**
     * Collects the writes of a commit. initStorage binds it to insertList and changeFlusher;
     * prepareCommit sets its retain-values flag and calls finishPrepare once the lists are
     * written.
     */
    private WriteBuffer stateController;

    public DataBuffer currentBuffer;

    /** End position of the record currently being read. */
    public int readLength;

    /** Position reached in a record of an outdated class layout, read through its converted copy. */
    public int offset;

    /** Entry that marks root-level reads in readRootValue(). */
    private StateManagerImpl persistentRoot = new StateManagerImpl();

    /** Owner of the value that is being loaded. */
    private ObjectState currentOwner;

    /** The zero-based ordinal of a field that is being loaded. */
    private int currentFieldIx;

    /** Current managed owner. */
    private IManaged managedOwner;
    
    /** An intermediate object to avoid ObjectIdentity allocations. */
    private ObjectIdentity objectIdentity = new ObjectIdentity();

    /** Used by readRootValue(). */
    private FetchGroup loadContext;
    
    /** Used by readRootValue(). */
    private int loadFlags;

    /** Object reference stack used by readElement(). */
    private Object[] valueStack = new Object[16];
    
    /** Entries number in the values stack. */
    private int valueStackSize;

    /** Linked lists of cache entries, indexed by object state. */
    private ObjectState[] stateLists = new ObjectState[10];
    
    /** A lookup table of loaded persistent objects indexed by object ID. */
    private IdentityIndex idIndex = new IdentityIndex(997, (float) 0.4);

    /** A temporary list used for collecting object IDs. */
    private LongList idCollector = new LongList();
    
    /** Counter of objects made persistent in the current transaction. */
    private int nextTempId;

    /** Source of temporary (negative) IDs for new entries. */
    private long tempIdCounter;
    
    /** Cache entries that should be removed on transaction commit. */
    private ArrayList objectsToDetach = new ArrayList();

    /**
     * Polled by processCollectedRefs, which casts each entry to CacheEntryRef and drops its
     * holder's cache entry; handed out through getReferenceQueue.
     */
    private ReferenceQueue referenceQueue = new ReferenceQueue();

    /** True if classes are enhanced on the fly. */
    private boolean autoEnhance;

    /** Creates a new instance. */
    public PersistenceContext(String path, String user, String password, PMF pmf) {
        // The thread's context loader is captured before the storage opens because the replicated
        // and local store factories receive it.
        contextClassLoader = Thread.currentThread().getContextClassLoader();
        persistentRoot.setStoreManager(this);
        // Paths with either remote URL prefix open a network connection. A '#' anywhere in the
        // path selects the replicated connection; otherwise a plain server connection is used.
        if (path.startsWith("objectdb://") || path.startsWith("objectdbs://")) {
            if (path.indexOf('#') < 0) {
                storage = ServerConnection.getInstance(path, user, password, pmf);
            } else {
                storage = ReplicatedConnection.getInstance(path, user, password, pmf, contextClassLoader);
            }
        } else {
            // For local files the bare scheme prefix is stripped before the path is resolved.
            if (path.startsWith("objectdb:")) {
                path = path.substring("objectdb:".length());
            }
            boolean create = pmf.isAutoDatabaseCreationEnabled();
            try {
                // Canonicalizing gives different spellings of one file the same path string; on
                // IOException the path is kept as given.
                path = new File(path).getCanonicalPath();
            } catch (IOException e) {}
            try {
                // Exclusive mode comes from a system property, and the flag stays false if reading
                // it is denied. In exclusive mode the storage lock calls in lockObject,
                // invalidateObject, invalidateState, evictAll and fetchBytes are skipped.
                exclusiveMode = Boolean.getBoolean("com.fenvedex.mode.exclusive"); 
            } catch (AccessControlException e) {}
            storage = StoreManager.getInstance(path, path, contextClassLoader, create, false, exclusiveMode);
        }
        // A storage that already holds a class registry shares it; otherwise a new one is built on
        // this storage. Either way it is switched to this context's class loader.
        typeRegistry = storage.getClassRegistry();
	    if (typeRegistry == null) {
            typeRegistry = new ClassInfoRegistry(storage, getClassLoader());
        }
	    typeRegistry.setClassLoader(contextClassLoader);
        // Runs last because it needs the opened storage for the session number.
        initStorage();
	}
	    
    private void initStorage() {
        sessionId = storage.nextSequence();
        // The helpers are created in this order because PacketDecoder takes the WriteBuffer and
        // the ChangeSet, and the WriteBuffer is then bound back to both.
        stateController = new WriteBuffer(this);
        insertList = new ChangeSet();
        nameBindings = new OpTable();
        changeFlusher = new PacketDecoder(stateController, insertList);
        stateController.bindFlushers(insertList, changeFlusher);
    }

    public void setPersistenceManager(PMImpl pm) {
        persistenceManager = pm;
    }
    
    public synchronized void close() {
        // Entries whose objects were already collected are removed first, through removeState.
        processCollectedRefs();
        try {
            synchronized(identityCache) {
                ObjectState[] lists = stateLists;
                // Indices 9 down to 1 are visited and index 0 is skipped. Each list is walked from
                // its head through hashPrev, and its entries are removed from the shared cache so
                // that lookups no longer reach this closed context.
                for (int i = lists.length; --i > 0;) {
                    for (ObjectState list = lists[i]; list != null; list = list.hashPrev)
                        identityCache.remove(list);
                }
                Arrays.fill(lists, null);
            }
            objectsToDetach = null;
        } finally {
            // Storage is released even if the cache cleanup throws.
            closeStorage();
        }
    }
    
    public boolean isClosed() {
        // Closed means closeStorage has dropped the storage reference.
        return storage == null;
    }
    
    /** Closes storage. */
    protected void finalizeResources() {
        closeStorage();
    }
    
    synchronized void closeStorage() {
        // Lock release failures are ignored so that dispose still runs. storage is nulled in every
        // case, which makes a second call a no-op.
        if (!closed && storage != null) {
            try {
                storage.releaseLocks(sessionId);
            } catch (RuntimeException e) {}
            storage.dispose();
        }
        storage = null;
    }

    public long getSessionId() {
        return sessionId;
    }
    
    public int getLockMode() {
        return lockMode;
    }
    
    public StoreInterface getStorage() {
        return storage;
    }
    
    public ClassInfoRegistry getTypeRegistry() {
        return typeRegistry;
    }

    public PMImpl getPersistenceManager() {
        return persistenceManager;
    }

    public ReferenceQueue getReferenceQueue() {
        return referenceQueue;
    }

    public ClassLoader getClassLoader() {
        return contextClassLoader;
    }

    
    // --------------------------------------------------------------
    // High-level objects routines
    // --------------------------------------------------------------

    public void bind(Object obj, String name) {
        // The object is made persistent before the name is checked, so putEntry gets its entry. A
        // name counts as taken if it was bound earlier in this transaction or if storage.bindName
        // refuses it. A name unbound earlier in this transaction (excluded) skips the storage
        // check and can be bound again.
        OpTable ops = nameBindings;
        ObjectState ident = makePersistent(obj);
        if (name != null) {
            if (ops.containsEntry(name) || (!ops.isExcluded(name) && !storage.bindName(name, false, sessionId)))
                throw Logger.newUserException("Name '" + name + "' is already in use.");
            ops.putEntry(name, ident);
        }
    }

    public void unbind(String name) {
        OpTable ops = nameBindings;
        // A name bound in this same transaction is dropped locally and its reservation released
        // with unbindName. Otherwise the name must exist in storage and must not already be
        // unbound in this transaction. It is then recorded as excluded, so lookups treat it as
        // gone until commit.
        if (ops.removeEntry(name)) {
            storage.unbindName(name, sessionId);
        } else {
            if (ops.isExcluded(name) || !storage.bindName(name, true, sessionId))
                throw Logger.newUserException("Name '" + name + "' cannot be found.");
            ops.addExcluded(name);
        }
    }

    public ObjectState makePersistent(Object obj) {
        // An unknown object gets a new entry in state 3 with a temporary negative ID (see
        // createState). A known entry in state 1 or 2 moves to 3, and deleted entries (8, 9) are
        // rejected. Any other state is returned as is, without calling acquireLock.
        ObjectState ident = getCachedState(obj);
        if (ident == null) {
            ident = createState(obj, 3, this, null);
        }
        else {
            int state = ident.getState();
            if (state == 1 || state == 2) {
                changeState(ident, 3);
            } else if (state == 9 || state == 8) {
                throw Logger.newUserException("Deleted " + obj.getClass().getName() + " instance cannot become persistent", obj);
            } else {
                return ident;
            }
        }
        // With restore-values, new or newly persistent entries call acquireLock(true); the
        // makeDirty paths pass false instead.
        if (restoreValues) {
            ident.acquireLock(true);
        }
        return ident;
    }

    public void deletePersistent(Object obj) {
        ObjectState ident = getCachedState(obj);
        // A missing entry counts as state 0, so unmanaged and transient objects get the same
        // error.
        int state = ident == null ? 0 : ident.getState();

        switch (state) {
            case 0:
            case 1:
            case 2:
                throw Logger.newUserException("Transient object cannot be deleted.", obj);
            case 4:
            case 5:
            case 7:
                // Pessimistic transactions lock every stored entry with mode 18 before deleting
                // it; optimistic ones lock only state-7 entries, with mode 19. All three cases
                // then fall through to case 6.
                if (!optimisticTx)
                    lockObject(ident, 18);
                else if (state == 7)
                    lockObject(ident, 19);
                //and continue to state 6
            case 6:
                // Stored entries move to 8, which prepareCommit passes to deferAll. An entry made
                // persistent in this transaction moves to 9, which commit clears and rollback
                // drops without writing.
                delete(obj, ident, 8);
                break;
            case 3:
                delete(obj, ident, 9);
                break;
            case 8:
            case 9:
                // Deleting an already deleted object is a no-op.
                break;
            default:
                throw Logger.newInternalException();
        }
    }

    private void delete(Object obj, ObjectState ident, int state) {
        // jdoPreDelete runs before the state change, while the entry is still in its previous
        // list.
        if (obj instanceof InstanceCallbacks)
            ((InstanceCallbacks) obj).jdoPreDelete();
        changeState(ident, state);
    }

    public void makeTransient(Object obj) {
        ObjectState ident = getCachedState(obj);
        // States 0 to 2 need nothing, and entries with pending changes (3, 6, 8, 9) are refused.
        // Clean stored entries (4, 5, 7) release any lock through invalidateState with mode 64 and
        // are then detached from their list, the cache and the index.
        int state = ident == null ? 0 : ident.getState();

        switch (state) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
            case 6:
            case 8:
            case 9:
                throw Logger.newUserException("Dirty object cannot become transient.", obj);
            case 4:
            case 5:
            case 7:
                invalidateState(ident, 64);
                removeState(ident);
                break;
            default:
                throw Logger.newInternalException();
        }
    }

    public void makeTransactional(Object obj) {
        // An unknown object gets a state-1 entry. A state-7 entry is reloaded into 5, and so is a
        // state-4 entry outside optimistic transactions; in a pessimistic transaction fetchBytes
        // then requests lock flag 1. Optimistic transactions just relabel state 4 as 5. Other
        // states are left alone.
        ObjectState ident = getCachedState(obj);
        if (ident == null) {
            createState(obj, 1, this, null);
        } else {
            int state = ident.getState();
            if (state == 7)
                loadInto(ident, null, state, 5);
            else if (state == 4) {
                if (optimisticTx)
                    changeState(ident, 5);
                else
                    loadInto(ident, null, state, 5);
            }
        }
    }
    
    public void makeNontransactional(Object obj, boolean force) {
        ObjectState ident = getCachedState(obj);
        // States 0, 3 and 6 return silently unless force is set, in which case they fall to the
        // error at the end. States 2, 8 and 9 always reach that error. A state-1 entry is dropped,
        // 4 and 7 need nothing, and 5 becomes 4, releasing its lock with mode 128 only in
        // pessimistic transactions.
        int state = ident == null ? 0 : ident.getState();

        switch (state) {
            case 0:
            case 3:
            case 6:
                if (!force)
                    return;
                break;
            case 1:
                removeState(ident);
                return;
            case 2:
            case 8:
            case 9:
                break;
            case 4:
            case 7:
                return;
            case 5:
                if (!optimisticTx) {
                    invalidateObject(ident.getObjectId(), 128);
                }
                changeState(ident, 4);
                return;
            default:
                throw Logger.newInternalException();
        }
        throw Logger.newUserException("Object cannot become nontransactional.", obj);
    }

    public void refreshAll() {
        if (inTransaction) {
            // Only inside a transaction: state-4 entries are reloaded in place, and dirty state-6
            // entries are reloaded from storage into 5, replacing their unsaved values.
            refresh(4, 4);
            refresh(6, 5);
        }
    }
    
    private void refresh(int state, int newState) {
        for (ObjectState ident = stateLists[state]; ident != null;) {
            // The next entry is read before loadInto, because changeState relinks the current
            // entry into another list and so changes its hashPrev.
            ObjectState next = ident.hashPrev;
            loadInto(ident, null, state, newState);
            ident = next;
        }
    }
    
    public void refresh(Object obj, boolean force) {
        ObjectState ident = getCachedState(obj);
        int state = ident == null ? 0 : ident.getState();
        // State 4 is reloaded without a state change. A dirty entry (6) is reloaded into
        // loadState, which is 5 in a pessimistic transaction and 4 otherwise. Other persistent
        // states are ignored, and transient ones raise an error only when force is set.
        if (state == 4) {
            loadInto(ident, null, state, state);
        } else if (state == 6) {
            loadInto(ident, null, state, loadState);
        } else if (force && (state == 0 || state == 1 || state == 2)) {
            throw Logger.newUserException("Transient object cannot be refreshed.", obj);
        }
    }
    
    public void evictAll() {
        // Outside exclusive mode, one storage call with mode 256 unlocks the IDs of state-5
        // entries, plus state-4 entries in optimistic transactions, which startTransaction tried
        // to lock. idCollector is shared, so it is cleared first.
        if (!exclusiveMode) {
            LongList ids = idCollector;
            ids.clear();
            collectIds(5, ids);
            if (optimisticTx)
                collectIds(4, ids);
            storage.unlockObjects(ids.data, ids.size, 256, sessionId);
        }
        // Callbacks run while the entries are still in their lists; then both lists are spliced
        // into list 7.
        preClearList(5);
        preClearList(4);
        moveList(5, 7);
        moveList(4, 7);
    }
    
    public void evict(Object obj, boolean force) {
        // An unmanaged object is an error only when force is set. Only states 4 and 5 are evicted:
        // the callback runs, the lock is released through invalidateState with mode 256, and the
        // entry moves to 7.
        ObjectState ident = getCachedState(obj);
        if (ident == null) {
            if (force)
                throw Logger.newUserException("Object cannot be evicted.", obj);
            return;
        }
        int state = ident.getState();
        if (state == 5 || state == 4) {
            Object instance;
            if ((instance = ident.getObject()) instanceof InstanceCallbacks)
                ((InstanceCallbacks) instance).jdoPreClear();
            invalidateState(ident, 256);
            changeState(ident, 7);
        }
    }

    // --------------------------------------------------------------
    // Identity entries management routines
    // --------------------------------------------------------------

    public ObjectState createState(Object obj, int state, PersistenceContext mgr, ClassMetaBase meta) {
        // meta is looked up from the registry when the caller passes none.
        if (obj == null)
            throw new NullPointerException();
        if (meta == null)
            meta = typeRegistry.getClassInfoFor(obj);
        // Each new entry gets the next temporary negative ID: the first call gives -1, the second
        // -2, and so on. tempIdCounter is not reset by endTransaction.
        long oid = --tempIdCounter;
        ObjectState ident;
        // Enhanced objects get a StateManagerImpl; anything else is tracked through a
        // ManagedReference.
        if (obj instanceof PersistenceCapable) {
            ident = new StateManagerImpl();
            ident.setupState(obj, oid, state, mgr, meta);
        } else {
            ident = new ManagedReference();
            ident.setupState(obj, oid, state, mgr, meta);
            // For ColumnType values, an IManaged object gets the new entry as owner with field
            // index -1, the marking loadObject gives top-level objects. A non-managed value made
            // persistent is made hollow and queued in objectsToDetach, which commitTransaction
            // evicts or removes after the write.
            if (meta instanceof ColumnType) {
                if (obj instanceof IManaged) {
                    IManaged managed = (IManaged) obj;
                    managed.setOwner(ident);
                    managed.setFieldIx(-1);
                } else if (state == 3) {
                    ((ManagedReference) ident).makeHollow();
                    objectsToDetach.add(ident);
                }
            }
        }
        // The entry joins its state list and the shared cache but not idIndex. findLoaded and
        // findStateById find negative IDs by scanning list 3, and registerNewStates indexes these
        // entries after commit.
        addToList(ident, state);
        synchronized (identityCache) {
            identityCache.add(ident);
        }
        // New entries also get a per-transaction sequence number 0, 1, 2 and so on, stored as
        // their type ID; endTransaction resets the counter.
        if (state == 3)
            ident.setTypeId(nextTempId++);
        return ident;
    }
    
    /** Adds newly persistent entries to the ID index after their IDs are assigned. */
    private void registerNewStates() {
        ObjectState ident;
        // commitTransaction calls this after the storage commit and before list 3 is moved away,
        // so it indexes the list's entries by the IDs they then hold.
        if ((ident = stateLists[3]) == null)
            return;
        IdentityIndex idx = idIndex;
        do {
            idx.add(ident);
            ident = ident.hashPrev;
        } while (ident != null);
    }

    /** Adds given entry to its state list, the identity cache and the ID index.
     * @param ident Cache entry holding a persistent object state.
     */
    private void register(ObjectState ident) {
        int state;
        // An entry still in state 0 is treated as an internal error. Unlike createState, this also
        // indexes the entry by ID; it is used for entries read from storage, which already have
        // their ID.
        if ((state = ident.getState()) == 0)
            throw Logger.newInternalException();
        addToList(ident, state);
        synchronized (identityCache) {
            identityCache.add(ident);
        }
        idIndex.add(ident);
    }

    private void clearList(int state) {
        ObjectState ident;
        // Each entry is unregistered while walking hashPrev. The links are not undone one by one,
        // because the whole list is dropped by nulling its head afterwards.
        if ((ident = stateLists[state]) == null)
            return;
        do {
            unregister(ident);
        } while ((ident = ident.hashPrev) != null);
        stateLists[state] = null;
    }

    public void removeState(ObjectState ident) {
        // The entry is unlinked first because unlinkFromList reads its current state to find the
        // list head, and unregister then clears the entry.
        unlinkFromList(ident);
        unregister(ident);
    }

    /** Clears given object's state and removes it from the global identity cache. */
    private void unregister(ObjectState ident) {
        // Only non-negative IDs were added to idIndex, so temporary IDs are skipped. clear() runs
        // last, after the ID has been read.
        synchronized(identityCache) {
            identityCache.remove(ident);
        }
        if (ident.getObjectId() >= 0)
            idIndex.remove(ident);
        ident.clear();
    }
    
    /** The central method for finding a persistent object in the global identity cache.
     * 
     * @param obj An attached object not necessarily enhanced.
     * 
     * @return Identity entry for given object or null if entry does not exist.
     */
    public ObjectState getCachedState(Object obj) {
        // identityCache is shared by all contexts, so an entry found there can belong to another
        // context. That case is reported as a user error instead of being returned.
        ObjectState state = identityCache.get(obj);
        if (state != null && state.getStoreManager() != this)
            throw Logger.newUserException("Object #" + state.getObjectId() + " (" + obj.getClass().getName() + ") belongs to a foreign PersistenceManager");
        return state;
    }
    
    // --------------------------------------------------------------
    // Memory-level state manager routines
    // --------------------------------------------------------------

    private void moveList(int from, int to) {
        ObjectState ident;
        // Every entry of the source list gets the new state, and the walk ends on its oldest
        // entry. That entry is linked to the target's current head, so the moved entries become
        // the newest part of the target. Example: source A then B (A newest) and target C give A,
        // B, C, with A as head. An empty source, or a list moved onto itself, is left unchanged.
        if (from == to || (ident = stateLists[from]) == null)
            return;
        ObjectState tail;
        do {
            ident.setState(to);
            tail = ident;
            ident = ident.hashPrev;
        } while (ident != null);
        if ((ident = stateLists[to]) != null) {
            tail.hashPrev = ident;
            ident.hashNext = tail;
        }
        stateLists[to] = stateLists[from];
        stateLists[from] = null;
    }

    private void preClearList(int state) {
        // Runs jdoPreClear on every object of the list without changing any state. When
        // PMF.ms_isInJDOTCK is set, preClearFields runs first.
        ObjectState ident = stateLists[state];
        for (;ident != null; ident = ident.hashPrev) {
            Object obj;
            if ((obj = ident.getObject()) instanceof InstanceCallbacks) {
                if (PMF.ms_isInJDOTCK)
                    ((StateManagerImpl) ident).preClearFields((PersistenceCapable) obj);
                ((InstanceCallbacks) obj).jdoPreClear();
            }
        }
    }

  private void rollback(int from, int to) {
      // Each entry restores its values through rollback(), and then the whole list moves to state
      // to.
      ObjectState ident;
      if ((ident = stateLists[from]) == null)
          return;
      for (; ident != null; ident = ident.hashPrev)
          ident.rollback();
      moveList(from, to);
  }
    
  private void rollback(int from) {
      // Entries restore their values, and then the list head is set to null.
      ObjectState ident;
      if ((ident = stateLists[from]) == null)
          return;
      for (; ident != null; ident = ident.hashPrev)
          ident.rollback();
      stateLists[from] = null;
  }
    
    private void changeState(ObjectState ident, int newState) {
        // Unlinking must come before setState because unlinkFromList uses the old state to find
        // the list head. addToList makes the entry the new head but leaves its hashNext untouched,
        // so hashNext is cleared afterwards.
        unlinkFromList(ident);
        ident.setState(newState);
        addToList(ident, newState);
        ident.hashNext = null;
    }
    
    private void addToList(ObjectState ident, int state) {
        // stateLists[state] holds the newest entry; hashPrev leads to older entries and hashNext
        // back to newer ones. New entries are pushed at the head.
        ObjectState tail = stateLists[state];
        ident.hashPrev = tail;
        if (tail != null)
            tail.hashNext = ident;
        stateLists[state] = ident;
    }

    private void unlinkFromList(ObjectState ident) {
        // An entry with no hashNext is the head, so the head moves to its hashPrev. The entry's
        // own links are left as they are.
        if (ident.hashPrev != null)
            ident.hashPrev.hashNext = ident.hashNext;
        if (ident.hashNext != null)
            ident.hashNext.hashPrev = ident.hashPrev;
        else
            stateLists[ident.getState()] = ident.hashPrev;
    }

    public void makeDirty(ObjectState ident) {
        int state;
        // Entries in states 0, 2, 3 and 6 need nothing here.
        switch (state = ident.getState()) {
            case 0:
            case 2:
            case 3:
            case 6:
                break;
            case 1:
                // A state-1 entry becomes 2 inside a transaction, so rollback(2, 1) can restore
                // it. acquireLock(true) is called whenever restore-values is set.
                if (inTransaction)
                    changeState(ident, 2);
                if (restoreValues) {
                    ident.acquireLock(true);
                }
                break;
                
            case 4:
            case 7:
                // In an optimistic transaction a state-4 entry is just relabeled 6. State-7
                // entries, and state 4 in pessimistic transactions, are reloaded into 6, and
                // fetchBytes asks for lock flag 2 (pessimistic) or 3 (optimistic from 7).
                if (inTransaction) {
                    if (state != 7 && optimisticTx) {
                        changeState(ident, 6);
                    } else {
                        loadInto(ident, null, state, 6);
                    }
                }
                else {
                    // Outside a transaction the write is allowed only with nontransactional write
                    // enabled. A state-7 entry is first loaded into 4 so that its fields exist
                    // before they are changed.
                    checkNontransactionalWrite();
                    if (state == 7) {
                        loadInto(ident, null, state, 4);
                    }
                }
                if (restoreValues) {
                    ident.acquireLock(false);
                }
                break;

            case 5:
                // Pessimistic transactions lock the entry with mode 2050 before marking it dirty.
                if (!optimisticTx) {
                    lockObject(ident, 2050);
                }
                changeState(ident, 6);
                if (restoreValues) {
                    ident.acquireLock(false);
                }
                break;
                
            case 8:
            case 9:  // A user error
                throw Logger.newUserException("Deleted object cannot be modified.", ident.getObject());
            default:
                throw Logger.newInternalException();
        }
    }

    private void checkNontransactionalWrite() {
        // Reads the flag from the parent PersistenceManager's current transaction, so
        // setPersistenceManager must have been called first.
        if (!persistenceManager.currentTransaction().getNontransactionalWrite()) {
           throw Logger.newUserException("Object cannot be modified without transaction");
        }
    }
    
    public static void refreshStatic(Object obj) {
        // Static entry point: it finds the owning context through the shared cache and lets that
        // context reload the object when needed.
        ObjectState ident = identityCache.get(obj);
        if (ident != null) {
            ident.getStoreManager().refreshIfNeeded(ident, false);
        }
    }
    
    public static void verifyField(Object obj, int fNo) {
        // Only StateManagerImpl entries are checked; a field reported as not loaded is an internal
        // error.
        ObjectState ident = identityCache.get(obj);
        if (ident instanceof StateManagerImpl && !((StateManagerImpl) ident).isLoaded((PersistenceCapable) obj, fNo))
            throw Logger.newInternalException();
    }
    
    public static void markDirtyRecursive(Object obj) {
        // The object's own entry, if any, is marked dirty with field -1. Then the weak owner link
        // is followed, so a change in a nested value marks each enclosing owner up the chain. The
        // walk stops at the first object with no owner link.
        ObjectState ident = identityCache.get(obj);
        if (ident != null) {
            ident.makeDirty(-1);
        }
        Object refer = weakReferenceMap.get(obj);
        if (refer != null) {
            markDirtyRecursive(((WeakReference) refer).get());
        }
    }

    public static void addReference(Object obj, Object to) {
        // Same as putReference: each value keeps one owner link, and a new link replaces the old
        // one.
        putReference(obj, to);
    }

    public static void putReference(Object obj, Object to) {
        weakReferenceMap.put(obj, new WeakReference(to));
    }

    public static void removeReference(Object obj, Object to) {
        // The link is removed only while it still points to the given owner, so a call for an old
        // owner cannot drop a newer link.
        Object refer = weakReferenceMap.get(obj);
        
        if (refer != null && ((WeakReference) refer).get() == to) {
            weakReferenceMap.remove(obj);
        }
    }
    
    public void setManagedOwner(IManaged owner) {
        managedOwner = owner;
    }
    
    public IManaged getManagedOwner() {
        return managedOwner;
    }

    // --------------------------------------------------------------
    // Higher-level persistence routines
    // --------------------------------------------------------------

    public static long getObjectIdOf(Object obj) {
        // Returns 0 for objects not in the shared cache; new objects give their negative temporary
        // ID.
        ObjectState ident = identityCache.get(obj);
        return ident == null ? 0 : ident.getObjectId();
    }
    
    public Object getObjectId(Object obj) {
        // Transient entries (1, 2) have no ID.
        ObjectState ident = getCachedState(obj);
        if (ident == null)
            return null;
        int state = ident.getState();
        if (state == 1 || state == 2)
            return null;
        OID oid = new OID(ident.getObjectId());
        // A temporary ID goes into a fresh OID. The OID is recorded with its entry in pendingIds
        // as a pair at even and odd indices, so commitTransaction can overwrite oid.id with the
        // entry's final ID.
        if (oid.id < 0) {
            pendingIds.add(oid);
            pendingIds.add(ident);
        }
        return oid;
    }

    public Object getObjectById(Object id, boolean validate) {
        // An OID is resolved with the OID class's loader set as the user class loader for the
        // duration of the lookup.
        if (id instanceof OID) {
            try {
                typeRegistry.replaceUserClassLoader(id.getClass().getClassLoader());
                return getObjectById(((OID) id).id, validate);
            } finally {
                typeRegistry.clearUserClassLoader();
            }
        }
        if (!(id instanceof String))
            throw Logger.newUserException("Unexpected type of object ID");
        String sid = (String) id;
        // A string starting with '#' is a numeric ID, e.g. "#1024" loads object 1024. If the rest
        // does not parse, the whole string, '#' included, is looked up as a bound name.
        if (sid.charAt(0) == '#') {
            try {
                long oid = Long.parseLong(sid.substring(1));
                return getObjectById(oid, validate);
            } catch (NumberFormatException ex) {}
        }
        return getObjectById(sid, validate);
    }
    
    private Object getObjectById(String name, boolean validate) {
        // Bindings made in this transaction come first: the bound entry's object is returned, or
        // loaded by its ID if the entry holds none. A name unbound in this transaction is not
        // found even if storage still has it.
        ObjectIdentity ident = nameBindings.getEntry(name);
        Object defObj;
        if (ident != null) {
            ObjectState state = (ObjectState) ident;
            if ((defObj = state.getObject()) != null)
                return defObj;
            return getOrLoadObject(state.getObjectId(), state.getTypeId(), null);
        }
        if (nameBindings.isExcluded(name))
            throw Logger.newUserException("Object with name '" + name + "' cannot be found.");
        synchronized (storage) {
            // The name lookup returns the object's record. Its first four bytes, the int that
            // loadObject reads as page ID, are skipped to reach the ID. A cached object is
            // returned as is; otherwise the buffer is rewound to 0 so loadObject can parse the
            // whole record.
            byte[] buf = storage.loadObjectByName(name, lockMode | 0x1000, sessionId);
            if (buf == null)
                throw Logger.newUserException("Object with name '" + name + "' cannot be found.");
            DataBuffer buffer = new DataBuffer(buf, 4);
            long oid = buffer.readCompactLong();
            if ((defObj = findLoaded(oid, validate)) != null)
                return defObj; 
            buffer.setPosition(0);
            return loadObject(oid, 0, null, buffer, 0, loadState);
        }
    }
    
	public Object getObjectById(long oid, boolean validate) {
        Object defObj;
        // Cached objects are returned without a storage call. Otherwise the record is fetched with
        // the context lock mode and loaded into loadState, and a missing record raises
        // JDOObjectNotFoundException.
        if ((defObj = findLoaded(oid, validate)) != null)
            return defObj;
        synchronized (storage) {
            byte[] buf = storage.loadObject(oid, 0, lockMode | 0x1000, sessionId);
            if (buf == null)
                throwNotFound(oid);
            return loadObject(oid, 0, null, new DataBuffer(buf, 0), 0, loadState);
        }
    }

    public Object findLoaded(long oid, boolean validate) {
        ObjectState ident;
        Object defObj;
        // Non-negative IDs come from idIndex; a hit without an object returns null, so the caller
        // loads it. With validate, a state-7 or state-4 entry is reloaded through refreshIfNeeded
        // before its object is returned.
        if (oid >= 0) {
            if ((ident = idIndex.get(oid)) == null || (defObj = ident.getObject()) == null)
                return null;
            if (ident.getObjectId() != oid)
                throw Logger.newInternalException();
            if (validate) {
                refreshIfNeeded(ident, validate);
                defObj = ident.getObject();
            }
            return defObj;
        }
        // Negative IDs are temporary IDs of newly persistent objects
        for (ident = stateLists[3]; ident != null; ident = ident.hashPrev) {
            if (ident.getObjectId() == oid)
                return ident.getObject();
        }
        throwNotFound(oid);
        return null;
    }
    
    private void throwNotFound(long oid) {
        throw new javax.jdo.JDOObjectNotFoundException("Object with ID #" + oid + " cannot be found.");
    }
    
    /** Returns the cached entry for given ID; negative IDs are looked up among newly persistent entries. */
    public ObjectState findStateById(long oid) {
        // Unlike findLoaded, a miss returns null in both branches, and an entry is returned even
        // when it holds no object.
        if (oid >= 0)
            return idIndex.get(oid);
        ObjectState ident = stateLists[3];
        for (; ident != null; ident = ident.hashPrev) {
            if (ident.getObjectId() == oid)
                return ident;
        }
        return null;
    }
    
    public void startTransaction() {
        // Pessimistic transactions load into state 5 with lock mode 1. Optimistic ones outside
        // exclusive mode try to lock every cached state-4 entry under lock parameters 35 and use
        // lock mode 3; the lock timestamp is cleared even if a tryLock throws. Optimistic
        // exclusive transactions keep lock mode 0.
        inTransaction = true;
        Transaction tx = persistenceManager.currentTransaction();
        optimisticTx = tx.getOptimistic();
        restoreValues = tx.getRestoreValues();
        if (!optimisticTx) {
            lockMode = 1;
            loadState = 5;
        } else if (!exclusiveMode) {
            ObjectState ident = stateLists[4];
            synchronized (storage) {
                storage.setLockParameters(35, sessionId);
                try {
                    for (; ident != null; ident = ident.hashPrev)
                        storage.tryLock(ident.getObjectId());
                } finally {
                    storage.clearLockTimestamp();
                }
            }
            lockMode = 3;
        }
    }

    public void commitTransaction() {
        // The whole commit runs under the storage lock, and the order matters. Changes are written
        // first and storage commits next. Only after that are pending OIDs patched and new entries
        // indexed, while list 3 still holds them.
        synchronized (storage) {
            boolean retainValues = persistenceManager.currentTransaction().getRetainValues();

            try {
                prepareCommit(retainValues);

                try {
                    // If the storage commit fails, in-memory states are rolled back (including
                    // endTransaction), the change set is undone and the exception is rethrown. The
                    // finally block still clears the flush buffers.
                    storage.refreshSchema(insertList, changeFlusher, nameBindings, sessionId);
                } catch (RuntimeException ex) {
                    rollbackTransaction();
                    insertList.rollback();
                    throw ex;
                }

                if (!pendingIds.isEmpty()) {
                    // pendingIds holds pairs, so the step is 2: index i is an OID handed out by
                    // getObjectId and i+1 its entry, whose ID is copied into it.
                    for (int i = 0, size = pendingIds.size(); i < size; i += 2)
                        ((OID) pendingIds.get(i)).id = ((ObjectState) pendingIds.get(i + 1)).getObjectId();
                }
            
                registerNewStates();
            } finally {
                changeFlusher.clear();
                insertList.clear();
                nameBindings.clear();
            }

            ArrayList temp = objectsToDetach;
            if (!temp.isEmpty()) {
                // Queued ManagedReference entries are evicted; those whose evict() returns false
                // are removed from the cache altogether.
                for (int i = temp.size(); i-- > 0;) {
                    ManagedReference ref = (ManagedReference) temp.get(i);
                    if (!ref.evict())
                        removeState(ref);
                }
                temp.clear();
            }
            
            // Without retain-values, jdoPreClear runs on new, state-5 and dirty objects before
            // they become state 7, because moveList changes states without calling callbacks.
            if (!retainValues)
                preClearList(3);
            
            if (!retainValues) {
                preClearList(5);
                preClearList(6);
            }
            // Retained entries become 4 and the others 7. State-2 entries return to 1, and both
            // deleted lists are unregistered.
            int newState = retainValues ? 4 : 7;
            moveList(3, newState);
            moveList(5, newState);
            moveList(6, newState);

            moveList(2, 1);
            
            clearList(9);

            clearList(8);

            endTransaction();
        }
    }
    
    private void prepareCommit(boolean retainValues) {
        // With auto-enhancement, pending class changes go into the same change set first. Then
        // dirty entries (6) are written, new ones (3) go through writeReversed, and deleted ones
        // (8) are deferred before finishPrepare.
        stateController.setRetainValues(retainValues);
        if (autoEnhance) {
            typeRegistry.commitChanges(insertList);
        }

        PacketDecoder flusher = changeFlusher;
        ObjectState[] lists = stateLists;
        flusher.setOptimistic(optimisticTx);
        flusher.writeList(lists[6]);
        flusher.writeReversed(lists[3]);
        flusher.deferAll(lists[8]);
        stateController.finishPrepare();
    }

    public void rollbackTransaction() {
        synchronized (storage) {
            // With restore-values, entries restore their saved values: lists 4, 6 and 8 end in
            // state 4, list 5 is moved to 4, and lists 3 and 9 are restored and then dropped.
            // Without it, callbacks run, lists 5, 6 and 8 become state 7, and lists 3 and 9 are
            // unregistered. State-2 entries return to 1 either way.
            nameBindings.clear();
            if (restoreValues) {
                rollback(4, 4);
                rollback(6, 4);
                rollback(8, 4);
                rollback(3);
                rollback(9);
                moveList(5, 4);
            } else {
                preClearList(5);
                preClearList(6);
                preClearList(8);
                moveList(5, 7);
                moveList(6, 7);
                moveList(8, 7);
                clearList(3);
                clearList(9);
            }
            rollback(2, 1);
            objectsToDetach.clear();
            endTransaction();
        }
    }
    
    private void endTransaction() {
        // Lock release errors are ignored, so the per-transaction flags, counters and pendingIds
        // are always reset. Collected references are drained last.
        if (autoEnhance)
            typeRegistry.clearPending();
        try {
            storage.releaseLocks(sessionId);
        } catch (RuntimeException e) {}
        inTransaction = false;
        optimisticTx = false;
        restoreValues = false;
        loadState = 4;
        lockMode = 0;
        nextTempId = 0;
        pendingIds.clear();
        processCollectedRefs();
    }
    
    public boolean isTransactionActive() {
        return inTransaction;
    }

    /** Extracts identities from given list and adds them to specified identifiers collector. */
    private void collectIds(int state, LongList ids) {
        // Appends to ids without clearing it; callers clear the collector first.
        ObjectState ident = stateLists[state];
        for (; ident != null; ident = ident.hashPrev)
            ids.add(ident.getObjectId());
    }

    public WriteBuffer getStateController() {
        return stateController;
    }
    
    public boolean hasPendingChanges() {
        return hasDirtyObjects() || typeRegistry.hasPendingChanges();
    }
    
    public boolean hasDirtyObjects() {
        // Dirty, new or deleted entries, or any name binding change in this transaction, count as
        // unsaved work.
        return stateLists[6] != null ||
               stateLists[3] != null ||
               stateLists[8] != null ||
               !nameBindings.isEmpty();
    }

    // --------------------------------------------------------------
    // High-level data store routines
    // --------------------------------------------------------------

    public DataBuffer newReader(byte[] bytes) {
        // Buffers start at position 0, where loadObject expects the record header.
        return new DataBuffer(bytes, 0);
    }

    public Object readRootValue(DataBuffer in, ObjectState parIdentity, int column) {
        // For a real owner, a skip length comes first: 0 means null, and a negative value means a
        // reference, read with type tag 0 so that resolveObjectRef loads it fully. When
        // parIdentity is the persistentRoot marker, the value starts directly with readElement's
        // lead byte. Both paths use the fetch group set by setFetchGroup.
        if(this.isClosed()) {
            throw Logger.newFatalUserException("PersistenceManager is closed");
        }
        if (parIdentity != persistentRoot) {
            int ch = in.readSkipLength();
            if (ch == 0)
                return null;
            if (ch < 0)
                return resolveObjectRef(in, 0, loadContext, loadFlags);
        }
        return readElement(in, parIdentity, column, loadContext, loadFlags);
    }

    /** The entry point for deserialization of property values.
     * @param parIdentity Parent identity entry.
     * @param column Component index of an array or a field ordinal of an object or 0.
     */
    public Object readElement(DataBuffer in, ObjectState parIdentity, int column, FetchGroup fetchGroup, int policy) {
        byte ch;
        // The lead byte selects the form. 0 is null, and a positive byte is a reference whose type
        // comes from decodeTypeTag. -1 is a back reference whose next byte (0 to 255) indexes
        // valueStack. Any other negative byte starts an inline value of type ~ch; for example -3
        // gives code 2.
        if ((ch = in.readByte()) >= 0) {
            // Object reference with a type code
            if (ch == 0)
                return null;
            return resolveObjectRef(in, in.decodeTypeTag(ch), fetchGroup, policy);
        } else if (ch == -1) {
            // Back reference to a value on the stack
            return valueStack[in.readByte() & 0xFF];
        } else if (parIdentity != null && valueStackSize == 1) {
            // Top-level value: record its owner and field while reading it
            ObjectState savedOwner = currentOwner;
            // With exactly one entry on the value stack, the value belongs directly to
            // parIdentity. The owner and field are therefore set for readTypedValue and
            // createFieldStateManager, and the previous ones are restored afterwards for enclosing
            // reads.
            int savedFieldIx = currentFieldIx;
            try {
                currentOwner = parIdentity;
                currentFieldIx = column;
                return readTypedValue(in.decodeTypeTag(~ch), in, fetchGroup, policy);
            } finally {
                currentOwner = savedOwner;
                currentFieldIx = savedFieldIx;
            }
        } else {
            return readTypedValue(in.decodeTypeTag(~ch), in, fetchGroup, policy);
        }
    }

    /** Resolves an object reference, creating a hollow instance for user classes. */
    public Object resolveObjectRef(DataBuffer buf, int tag, FetchGroup fetchGroup, int policy) {
        // The reference holds a compact ID, and a cached object is reused. The objectIdentity
        // scratch object avoids an allocation per reference.
        long oid = buf.readCompactLong();
        Object defObj;
        if ((defObj = findLoaded(oid, false)) != null)
            return defObj;

        ObjectIdentity ident = objectIdentity;
        ident.setObjectId(oid);
        // Either create persistent object stub or load it on request
        if (tag == 0 || !ClassInfoRegistry.isUserClassId(tag))
            return loadObject(ident.getObjectId(), ident.getTypeId(), null, null, 0, loadState);

        StateManagerImpl newState = new StateManagerImpl();
        ClassMeta meta = (ClassMeta) typeRegistry.getClassInfoById(tag);
        newState.initHollow(ident.getObjectId(), ident.getTypeId(), 7, this, meta);
        defObj = meta.createPersistentInstance(newState);
        newState.setObject(defObj);
        if (fetchGroup != null)
            scheduleFetch(oid, 0, fetchGroup, policy);
        register(newState);
        return defObj;
    }

    /** Schedules given object for loading by flushDeferredLoads(). */
    public void scheduleFetch(long objectId, long compositePKId, FetchGroup fetchGroup, int policy) {
        // deferredLoads is keyed by ID, so scheduling one ID twice keeps one entry with the latest
        // fetch group. The TreeMap yields the IDs in ascending order.
        deferredLoads.put(new Long(objectId), fetchGroup);
    }

    /**
     * Filled by scheduleFetch and emptied by flushDeferredLoads, which loadObject calls after
     * reading a record.
     */
    private TreeMap deferredLoads = new TreeMap();

    /** Loads objects scheduled for deferred loading by calling loadResult(). */
    private void flushDeferredLoads() {
        // The map is copied and cleared before the storage call, so entries scheduled while the
        // results are read start a fresh batch.
        final int size = deferredLoads.size();
        long[] oids = new long[size];
        FetchGroup[] fgs = new FetchGroup[size];
        int i = 0;
        for (Iterator it = deferredLoads.entrySet().iterator(); it.hasNext(); i++) {
            Map.Entry entry = (Map.Entry) it.next();
            oids[i] = ((Long) entry.getKey()).longValue();
            fgs[i] = (FetchGroup) entry.getValue();
        }
        deferredLoads.clear();
        byte[] bytes = storage.loadObjects(oids, lockMode | 0x1000, sessionId);
        DataBuffer in = new DataBuffer(bytes, 0);
        // The reply is a sequence of records, each preceded by its size, and the i-th record is
        // paired with the i-th fetch group. The position is set to the record's end after each
        // loadResult, so a reader that stops early cannot shift the next record.
        for (i = 0; i < size; i++) {
            int readLen = in.readSize();
            int newPos = in.getPosition() + readLen;
            loadResult(in, readLen, fgs[i], 0);
            in.setPosition(newPos);
        }
    }
    
    /** Reads a value of given type using the type registry. */
    private Object readTypedValue(int tag, DataBuffer in, FetchGroup fetchGroup, int policy) {
        // Values whose metadata is not ClassMeta are stored inside their owner. IManaged values
        // learn their owner entry and field, and ColumnType or ArrayType2 values get a weak link
        // to the owner's object for markDirtyRecursive.
        ClassMetaBase meta = typeRegistry.getClassInfoById(tag);
        Object ret = meta.readValue(null, in, this, fetchGroup, policy);
        if (!(meta instanceof ClassMeta)) {
            if (ret instanceof IManaged) {
                IManaged managed = (IManaged) ret;
                managed.setOwner(currentOwner);
                managed.setFieldIx(currentFieldIx);
            } else if (meta instanceof ColumnType || meta instanceof ArrayType2) {
                putReference(ret, currentOwner.getObject());
            }
        }
        return ret;
    }
    
    /** Returns the cached object with given ID or loads it.
     * @param oid 64-bit object Id or identifier of an array.
     */ 
    public Object getOrLoadObject(long oid, int typeId, DataBuffer in) {
        Object ret;
        // ID 0 is treated as an internal error here.
        if (oid == 0) {
            throw Logger.newInternalException();
        } else if ((ret = findLoaded(oid, false)) != null) {
            return ret;
        } else {
            return loadObject(oid, typeId, null, in, 0, loadState);
        }        
    }

    /** Ensures that given object is loaded. */
    public void retrieve(Object item) {
        // Enhanced instances go through preSerialize; other entries are reloaded only when
        // refreshIfNeeded finds it necessary.
        ObjectState ident = getCachedState(item);

        if (ident instanceof StateManagerImpl) {
            ((StateManagerImpl) ident).preSerialize((PersistenceCapable) item);
        }
        else
            refreshIfNeeded(ident, false);
    }
    
    /** Reloads given entry if its state requires it. */
    public void refreshIfNeeded(ObjectState ident, boolean validate) {
        try {
            // State-7 entries are always reloaded. State-4 entries are reloaded when validating or
            // in a pessimistic transaction (loadState 5), where the change from 4 to 5 makes
            // fetchBytes request lock flag 1. Runtime errors pass through Logger.onError.
            synchronized (persistenceManager) {
                if (ident != null) {
                    int state;
                    if ((state = ident.getState()) == 7 ||
                            state == 4 && (validate || loadState == 5)) {
                        loadInto(ident, null, state, loadState);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw Logger.onError(e);
        }
    }

    public Object loadInto(ObjectState ident, DataBuffer in, int oldState, int newState) {
        // Reloads an existing entry by its ID and type ID; with in null, fetchBytes chooses lock
        // flags from the state change.
        return loadObject(ident.getObjectId(), ident.getTypeId(), ident, in, oldState, newState);
    }

    public Object loadObject(long objectId, int typeId, ObjectState ident, DataBuffer in, int oldState, int newState) {
        int savedLength = -1;

        if (this.isClosed()) {
            throw Logger.newFatalUserException("PersistenceManager is closed");
        }
        
        // The storage lock is held for the whole read. readLength is saved and restored because
        // readValue can call loadObject again for nested objects, and getEndPosition must report
        // the outer record's end afterwards.
        synchronized (storage) {
            Object obj;
            try {
                processCollectedRefs();
                if (in == null) {
                    in = fetchBytes(objectId, typeId, oldState, newState);
                }
                savedLength = readLength;
                readLength = in.getLength();
                // Record header: an int page ID, then the compact object ID, which must match the
                // requested one, then a type tag resolved through the class registry.
                int pageId = in.readInt();
                long oid = in.readCompactLong();
                if (oid != objectId)
                    throw Logger.newDataStoreException("Mismatched object IDs " + oid + " != " + objectId);
                int tag = in.readTypeTag();
                ClassMetaBase meta = typeRegistry.getClassInfoById(tag);
                if (log.getLevel() <= 2)
                    log.logTrace("loadObject, objId = " + objectId + ", pageId = " + pageId + ", typeIdAndDim = " + tag + ", type = " + meta.getDisplayName());
                if (ident != null) {
                    // A refreshed entry whose record carries different class metadata gets new
                    // field metadata first. If readValue returns a different instance, the entry
                    // is re-keyed in the shared cache, which is keyed by object.
                    if (meta != ident.getClassMetadata())
                        ident.loadFields(meta);
                    obj = meta.readValue(ident, in, this, null, 1);
                    if (obj != ident.getObject()) {
                        synchronized (identityCache) {
                            identityCache.remove(ident);
                            ident.setObject(obj);
                            identityCache.add(ident);
                        }
                    }
                    if (oldState != newState)
                        changeState(ident, newState);
                } else {
                    // New entries get a StateManagerImpl for ClassMeta types and a
                    // ManagedReference otherwise. They are filled in and then registered in list,
                    // cache and index.
                    if (meta instanceof ClassMeta) {
                        ident = new StateManagerImpl();
                    } else {
                        ident = new ManagedReference();
                    }
                    ident.setObjectId(objectId);
                    ident.setTypeId(pageId);
                    ident.loadFields(meta);
                    ident.setState(newState);
                    ident.initHollow(objectId, pageId, newState, this, meta);
                    obj = meta.readValue(ident, in, this, null, 1);
                    ident.setObject(obj);
                    register(ident);
                }
                // After a load, the entry's type ID holds the page ID from the record.
                ident.setTypeId(pageId);
                if (obj instanceof InstanceCallbacks) {
                    ((InstanceCallbacks) obj).jdoPostLoad();
                }
                // A top-level IManaged object gets its own entry as owner, with field index -1.
                if (obj instanceof IManaged) {
                    IManaged managed = (IManaged) obj;
                    managed.setOwner(ident);
                    managed.setFieldIx(-1);
                }
                // Hollow references that resolveObjectRef scheduled during this read are fetched
                // in one batch now.
                if (!deferredLoads.isEmpty()) {
                    flushDeferredLoads();
                }
            } catch (RuntimeException e) {
                // On failure the object's lock is released with mode 512 before the exception
                // propagates.
                invalidateObject(objectId, 512);
                throw e;
            } finally {
                readLength = savedLength;
            }
            return obj;
        }
    }

    /** Creates or refreshes an entry and an object state using given buffer as reference data source. */
    public ObjectIdentity loadResult(DataBuffer in, int size, FetchGroup fgSpec, int attrMap) {
        ObjectState ident;
        Object obj;
        int savedLength = -1;

        if (this.isClosed()) {
            throw Logger.newFatalUserException("PersistenceManager is closed");
        }
                
        synchronized (storage) {
            long objectId = 0;
            try {
                processCollectedRefs();
                // The record ends at the current position plus size; its header has the same
                // layout as in loadObject.
                savedLength = readLength;
                readLength = in.getPosition() + size;
                int pageId = in.readInt();
                objectId = in.readCompactLong();
                int tag = in.readTypeTag();
                ClassMetaBase meta = typeRegistry.getClassInfoById(tag);
                if (log.getLevel() <= 2)
                    log.logTrace("loadResult, objId = " + objectId + ", pageId = " + pageId + ", typeIdAndDim = " + tag + ", type = " + meta.getDisplayName());
                // An existing entry in a state other than 7 or 4 is returned untouched, so values
                // held in the transaction are kept. Otherwise it is refilled with the requested
                // fetch group and moved to loadState.
                if ((ident = idIndex.get(objectId)) != null) {
                    int state = ident.getState();
                    if (state != 7 && state != 4)
                        return ident;
                    if (meta != ident.getClassMetadata())
                        ident.loadFields(meta);
                    obj = meta.readValue(ident, in, this, fgSpec, attrMap);
                    if (obj != ident.getObject()) {
                        synchronized (identityCache) {
                            identityCache.remove(ident);
                            ident.setObject(obj);
                            identityCache.add(ident);
                        }
                    }
                    changeState(ident, loadState);
                } else {
                    // See loadObject() for very similar code
                    if (meta instanceof ClassMeta) {
                        ident = new StateManagerImpl();
                    } else {
                        ident = new ManagedReference();
                    }
                    ident.setObjectId(objectId);
                    ident.setTypeId(pageId);
                    ident.loadFields(meta);
                    ident.setState(loadState);
                    ident.initHollow(objectId, pageId, loadState, this, meta);
                    obj = meta.readValue(ident, in, this, null, 1);
                    ident.setObject(obj);
                    register(ident);
                }
                ident.setTypeId(pageId);
                if (obj instanceof InstanceCallbacks) {
                    ((InstanceCallbacks) obj).jdoPostLoad();
                }
                if (obj instanceof IManaged) {
                    IManaged managed = (IManaged) obj;
                    managed.setOwner(ident);
                    managed.setFieldIx(-1);
                }
            } catch (RuntimeException e) {
                // objectId is still 0 if the header could not be read, and then no unlock is
                // attempted.
                if (objectId != 0) {
                    invalidateObject(objectId, 512);
                }
                throw e;
            } finally {
                readLength = savedLength;
            }
            return ident;
        }
    }
    
    private DataBuffer fetchBytes(long objectId, int typeId, int oldState, int newState) {
        // Lock flags are set only in non-exclusive transactions where the state changes.
        // Pessimistic loads into 5 ask for 1 and into 6 ask for 2; optimistic loads from 7 or 0
        // ask for 3. Example: makeDirty on a state-7 entry in an optimistic transaction passes 7
        // and 6, giving 3 | 0x200.
        int lockFlags = 0;
        if (inTransaction && !exclusiveMode && oldState != newState) {
            if (!optimisticTx) {
                if (newState == 5)
                    lockFlags = 1;
                else if (newState == 6)
                    lockFlags = 2;
            } else if (oldState == 7 || oldState == 0) {
                lockFlags = 3;
            }
        }
        byte[] bytes = storage.loadObject(objectId, typeId, lockFlags | 0x200, sessionId);
        if (bytes == null)
            throwNotFound(objectId);
        return new DataBuffer(bytes, 0);
    }

    /** Pushes given sub-object on the stack of recursive deserializations. */
    public void pushOwner(Object obj) {
        // The stack grows through ArrayUtil.grow. readElement's back references read one unsigned
        // byte, so they can reach only the first 256 entries.
        if (valueStackSize >= valueStack.length)
            valueStack = (Object[]) ArrayUtil.grow(valueStack);
        valueStack[valueStackSize++] = obj;
    }

    public void popOwner() {
        // Clears the slot so the popped object is not kept reachable; each call must pair with a
        // pushOwner.
        valueStack[--valueStackSize] = null;
    }

    /** Sets the fetch group and flags used by readRootValue(). */
    public void setFetchGroup(FetchGroup fetchGroup, int flags) {
        loadContext = fetchGroup;
        loadFlags = flags;
    }
    
    // --------------------------------------------------------------
    // Other routines
    // --------------------------------------------------------------

    public StateManagerImpl getPersistentRoot() {
        // The marker entry that readRootValue compares parIdentity against.
        return persistentRoot;
    }
    
    /** Creates a state manager for the field that is currently being loaded. */
	public FieldStateManager createFieldStateManager(ClassMeta meta) {
		// Uses the owner and field that readElement set for the top-level value being read.
		return new FieldStateManager(currentOwner, currentFieldIx, meta);
	}
    
    /** Returns the end position of the record currently being read. */
    public int getEndPosition() {
        return readLength;
    }
    
    /** Removes entries whose objects have been garbage collected. */
    public void processCollectedRefs() {
        ReferenceQueue refQueue = getReferenceQueue();
        CacheEntryRef entry;
        
        // Each enqueued CacheEntryRef names its holder. The holder's own context, when it has one,
        // releases the lock with mode 1024 and drops the entry.
        while ((entry = (CacheEntryRef) refQueue.poll()) != null) {
            ObjectState holder = entry.getHolder();
            PersistenceContext sm = holder.getStoreManager();
            if (sm != null) {
                sm.invalidateState(holder, 1024);
                sm.removeState(holder);
            }
        }
    }

    /** The shared state manager through which objects stored inside their owner are read and written. */
    public StateManagerImpl getStateManager() {
        return persistentRoot;
    }

    /** The state manager of an object read inside its owner: its changes mark the owner's field. */
    public StateManager getClassStateManager(ClassMeta meta) {
        return createFieldStateManager(meta);
    }

    /** The state manager of an object written through the shared one, handed back afterwards. */
    public StateManager getObjectStateManager(PersistenceCapable obj) {
        // Returns the object's own entry from the shared cache when that entry is a StateManager,
        // and null otherwise.
        ObjectState state = identityCache.get(obj);
        return (state instanceof StateManager) ? (StateManager) state : null;
    }

    /** Marks a container whose elements are being read (readElement's back references). */
    public void lock(Object container) {
        pushOwner(container);
    }

    public void unlock() {
        popOwner();
    }
    
    public void lockObject(ObjectIdentity ident, int mode) {
        // No storage lock is taken in exclusive mode.
        if (!exclusiveMode) {
            storage.tryLock(ident.getObjectId(), mode, sessionId);
        }
    }
    
    public void invalidateObject(long oid, int mode) {
        // Unlock failures are ignored, and a closed context (storage null) skips the call, so this
        // can run on error paths.
        if (!exclusiveMode && storage != null) {
            try {
                storage.unlockObject(oid, mode, sessionId);
            } catch (Exception e) {
            }
        }
    }
    
    public void invalidateState(ObjectState state, int mode) {
        // Only in non-exclusive transactions. State 4 falls through to the unlock only in
        // optimistic transactions, where startTransaction tried to lock it. States 5, 6 and 8 are
        // unlocked, and all other states are skipped.
        if (inTransaction && !exclusiveMode) {
            switch (state.getState()) {
                case 4:
                    if (!optimisticTx)
                        return;
                case 5:
                case 6:
                case 8:
                    break;
                default:
                    return;
            }
            storage.unlockObject(state.getObjectId(), mode, sessionId);
        }
    }

    /** Opens a cursor over instances of given class, merged with new and deleted objects of the current transaction. */
    public QueryResultIterator findCandidates(String className, boolean subClass) {
        // With auto-enhancement, the class name is first mapped through toCurrentName. A storage
        // without the extent yields an EmptyExtent.
        if (autoEnhance) {
            className = typeRegistry.toCurrentName(className);
        }
        QueryResultIterator result = storage.getExtent(this, className, subClass);
        if (result == null)
            return new EmptyExtent();
        result.setManager(this);
        ObjectState newInstances = stateLists[3];
        ObjectState delList = stateLists[8];
        // Unless the PersistenceManager ignores the cache, the stored extent is merged with this
        // transaction's new (3) and deleted (8) entries of a matching class.
        if ((newInstances != null || delList != null) && !persistenceManager.getIgnoreCache()) {
            ClassMetaBase meta = typeRegistry.findClassInfo(className, true);
            ArrayList addList = null;
            ArrayList rmList = null;
            if (newInstances != null) {
                addList = new ArrayList();
                do {
                    ClassMetaBase dataMeta = newInstances.getClassMetadata();
                    // Only entries with ClassMeta metadata take part; embedded values are left
                    // out.
                    if (dataMeta instanceof ClassMeta && matchesType((ClassMeta) dataMeta, meta, subClass))
                        addList.add(newInstances);
                    newInstances = newInstances.hashPrev;
                } while (newInstances != null);
            }
            if (delList != null) {
                rmList = new ArrayList();
                do {
                    ClassMetaBase dataMeta = delList.getClassMetadata();
                    if (dataMeta instanceof ClassMeta && matchesType((ClassMeta) dataMeta, meta, subClass))
                        rmList.add(delList);
                    delList = delList.hashPrev;
                } while (delList != null);
            }
            result = new MergedQueryResult(result, addList, rmList);
        }
        result.setManager(this);
        return result;
    }

    private boolean matchesType(ClassMeta cc, ClassMetaBase meta, boolean subClass) {
        // Exact matches compare class names, so the same class from two loaders matches. Subclass
        // matches walk the entry's parent metadata and compare it by identity.
        if (cc.getJavaClass().getName().equals(meta.getJavaClass().getName()))
            return true;
        if (subClass) {
            // Check whether the target class is a superclass of the object class
            while ((cc = cc.getParentMeta()) != null) {
                if (cc == meta)
                    return true;
            }
        }
        return false;
    }

    /** Creates and compiles a query handler for given query. */
    public void compileQuery(QueryImpl query) {
        // The handler is attached to the query before compiling.
        Context handler = new Context();
        query.setQueryHandler(handler);
        handler.compile(storage, this, query, false);
    }

    /** Executes given query. */
    public Collection executeQuery(QueryImpl query, Object param) {
        try {
            // The candidate class's loader serves as the user class loader while the query runs
            // and is cleared afterwards. Queries over an explicit Collection run in memory; all
            // others run in storage.
            Class cls = query.getCandidateClass();
            if (cls != null)
                typeRegistry.replaceUserClassLoader(cls.getClassLoader());
            if (query.getCandidates() instanceof Collection)
                return executeCompiledQuery(query, param);
            return storage.executeQuery(this, query, param);
        } finally {
            typeRegistry.clearUserClassLoader();
        }
    }

    /** Executes given query over its in-memory candidate collection. */
    public Collection executeCompiledQuery(QueryImpl query, Object param) {
        Context handler = query.getQueryHandler();
        // A handler is created and compiled on first use. Loads during evaluation use state 4
        // instead of a pessimistic 5, and the previous load state is restored afterwards.
        if (handler == null)
            query.setQueryHandler(handler = new Context());
        if (handler.getQuery() == null)
            handler.compile(storage, this, query, false);
        int savedLoadState = loadState;
        loadState = 4;
        try {
            return handler.execute(param);
        } finally {
            loadState = savedLoadState;
        }
    }

    public FetchPlanImpl getFetchPlan() {
        return fetchPlan;
    }

    public String getFetchPlanKey() {
        return fetchPlan.toString();
    }
    
    public String[] getFetchGroupNames() {
        Set groups = fetchPlan.getGroups();
        return (String[]) groups.toArray(new String[groups.size()]);
    }

    public int getFetchSizeValue() {
        int size = fetchPlan.getFetchSize();
        // Maps the JDO constants: FETCH_SIZE_OPTIMAL to 64 and FETCH_SIZE_GREEDY to 1024; other
        // values are used as they are.
        if (size == FetchPlan.FETCH_SIZE_OPTIMAL) {
            return 64;
        } else if (size == FetchPlan.FETCH_SIZE_GREEDY) {
            return 1024;
        } else {
            return size;
        }
    }
    
    public void setAutoEnhance(boolean enabled) {
        autoEnhance = enabled;
    }
    
    public void setEnhancingClassLoader(ClassLoader loader) {
	    // The given loader is wrapped for this storage and locked into the registry, while
	    // enhancement runs with the unwrapped loader.
	    this.autoEnhance = true;
        this.contextClassLoader = loader;
        contextClassLoader = StoreClassLoader.getInstance(contextClassLoader, storage);
        typeRegistry.lockClassLoader(contextClassLoader);
        enhanceClasses(loader);
    }

    public void changeClassLoader(ClassLoader loader) {
        // After switching and enhancing, every cached entry is dropped, so objects from the old
        // loader are no longer returned.
        contextClassLoader = StoreClassLoader.getInstance(loader, storage);
        typeRegistry.setClassLoader(contextClassLoader);
        enhanceClasses(contextClassLoader);
        clearAllLists();
    }

    /** Removes all cached entries from the state lists. */
    public void clearAllLists() {
        // Index 0 is skipped, as in close.
        for (int i = stateLists.length; --i > 0;)
            clearList(i);
    }
    
    private void enhanceClasses(ClassLoader loader) {
        // Every class name known to storage is enhanced; runtime failures are ignored.
        try {
            ClassEnhancer enhancer = new ClassEnhancer();
            enhancer.initialize();
            enhancer.setClassLoader(loader);
            ClassNameList classes = new ClassNameList();
            String[] names = storage.getClassNames();
            for (int i = names.length; i-- > 0;)
                classes.add(names[i]);
            enhancer.enhance(classes, null, false);
        } catch (RuntimeException e) {}
    }
    
    public boolean isAutoEnhance() {
	    return autoEnhance;
	}

	public String[] getClassNames() {
        // Names from storage are filtered through this transaction's binding changes.
        return nameBindings.filterNames(storage.getIndexNames());
    }

    public ClassMetaBase getClassMetaOf(Object o) {
        // The cached entry's metadata is used only if it reports isOrdered; otherwise the registry
        // resolves it from the object.
        ObjectState ident = identityCache.get(o);
        if (ident != null) {
            ClassMetaBase meta = ident.getClassMetadata();
            if (meta.isOrdered())
                return meta;
        }
        return typeRegistry.getClassInfoFor(o);
    }

}
