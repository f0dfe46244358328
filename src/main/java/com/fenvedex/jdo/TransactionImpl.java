package com.fenvedex.jdo;

import com.fenvedex.PersistenceContext;
import com.fenvedex.Logger;

/**
 * Transaction implementation.
 */
public class TransactionImpl implements javax.jdo.Transaction {
    /**
     * Persistence manager implementation
     */
    PMImpl persistenceManager;
    
    /**
     * Object manager
     */
    private PersistenceContext objectManager;

    /**
     * Optimistic
     */
    boolean optimistic;
    
    /**
     * Retain values
     */
    boolean retainValues;

    /**
     * Restore values on rollback
     */
    boolean restoreValues;

    /**
     * Enable retrieving persistent data outside a transaction
     */
    boolean nontransactionalRead;

    /**
     * Enable modifying persistent data outside a transaction
     */
    boolean nontransactionalWrite;
    
    /**
     * JTA synchronization
     */
    javax.transaction.Synchronization sync;
   
    /**
     * Creates a new transaction.
     * 
     * @param persistenceManager Persistence manager implementation
     * @param objectManager Object manager
     */
    TransactionImpl(PMImpl persistenceManager, PersistenceContext objectManager) {
        this.persistenceManager = persistenceManager;
        this.objectManager = objectManager;
    }

    /**
     * Begins the transaction.
     */
    public void begin() {
        try {
            // The persistence manager is the shared lock for every transaction state change, so
            // the active-transaction check and the start happen as one step with no other thread
            // starting a transaction in between.
            synchronized (this.persistenceManager) {
                this.persistenceManager.assertNoActiveTransaction();
                
                this.objectManager.startTransaction();
                this.rollbackOnly = false;
            }
        } catch (RuntimeException e) {
            throw Logger.onError(e);
        }
    }

    /**
     * Commits the transaction.
     */
    public void commit() {
        try {
            synchronized (this.persistenceManager) {
                this.persistenceManager.assertActiveTransaction();
                
                if (this.rollbackOnly) {
                    throw Logger.newFatalDataStoreException("Transaction is marked rollback-only");
                }
                
                // beforeCompletion runs before the commit so the listener can still flush or veto;
                // if it throws, the commit is skipped and the exception goes through
                // Logger.onError.
                if (this.sync != null) {
                    this.sync.beforeCompletion();
                }
                
                this.objectManager.commitTransaction();
            
                // Reached only when commitTransaction returned normally; a failing commit never
                // reports STATUS_COMMITTED to the listener.
                if (this.sync != null) {
                    this.sync.afterCompletion(javax.transaction.Status.STATUS_COMMITTED);
                }
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions are passed to Logger.onError, and its return value is what
            // gets thrown.
            throw Logger.onError(e);
        }
    }

    /**
     * Aborts the transaction.
     */
    public void rollback() {
        try {
            synchronized (this.persistenceManager) {
                this.persistenceManager.assertActiveTransaction();
                
                // No beforeCompletion call here: the listener is only told of the outcome once the
                // rollback has finished.
                this.objectManager.rollbackTransaction();

                if (this.sync != null) {
                    this.sync.afterCompletion(javax.transaction.Status.STATUS_ROLLEDBACK);
                }
            }
        } catch (RuntimeException e) {
            throw Logger.onError(e);
        }
    }
    
    /**
     * Returns an indication of whether a transaction is currently in
     * progress.
     * 
     * @return Whether a transaction is currently in progress
     */
    public boolean isActive() {
        // Locked like the state changes, so the result matches the last completed begin, commit or
        // rollback.
        synchronized (this.persistenceManager) {
            return this.objectManager.isTransactionActive();
        }
    }
    
    /**
     * Asserts the ability to read persistent data.
     */
    public void assertReadEnabled() {
        synchronized (this.persistenceManager) {
            // Reading is allowed either inside an active transaction or outside one when
            // nontransactional read is enabled; otherwise a user exception is thrown.
            if (!this.nontransactionalRead &&
                !this.objectManager.isTransactionActive()) {
            
                throw Logger.newUserException("Transaction is not active");
            }
        }
    }

    /**
     * Returns the persistence manager to which the transaction is associated.
     * 
     * @return The associated persistence manager
     */
    public javax.jdo.PersistenceManager getPersistenceManager() {
        return this.persistenceManager;
    }

    /**
     * Sets the optimistic verification transaction approach to be
     * used to flush instances.
     * 
     * @param optimistic Whether to flush instances using the optimistic
     * verification transaction approach
     */
    public void setOptimistic(boolean optimistic) {
        this.optimistic = optimistic;
        
        // Enabling optimistic also enables nontransactional read, but disabling it leaves that
        // flag unchanged, so it stays on until cleared explicitly.
        if (optimistic) {
            this.nontransactionalRead = true;
        }
    }

    /**
     * Returns whether to flush instances using the optimistic verification
     * transaction approach.
     * 
     * @return Whether to flush instances using the optimistic verification
     * transaction approach
     */
    public boolean getOptimistic() {
        return this.optimistic;
    }

    /**
     * Sets whether instances are retained after commit or when accessed
     * outside transactions.
     * 
     * @param retainValues Whether instances are retained after commit or when
     * accessed outside transactions
     */
    public void setRetainValues(boolean retainValues) {
        this.retainValues = retainValues;
        
        // Same one-way rule as optimistic: true forces nontransactional read on, false touches
        // nothing else.
        if (retainValues) {
            this.nontransactionalRead = true;
        }
    }

    /**
     * Returns whether instances are retained after commit or when accessed
     * outside transactions.
     * 
     * @return Whether instances are retained after commit or when accessed
     * outside transactions
     */
    public boolean getRetainValues() {
        return this.retainValues;
    }

    /**
     * Sets whether instances become hollow or are reset to their values after
     * start of transaction after rollback of transaction.
     * 
     * @param restoreValues Whether instances become hollow or are reset to
     * their values after start of transaction after rollback of transaction
     */
    public void setRestoreValues(boolean restoreValues) {
        // Unlike the other setters, this one is refused while a transaction is active, so a
        // running transaction keeps the rollback behavior it started with.
        synchronized (this.persistenceManager) {
            this.persistenceManager.assertNoActiveTransaction();
            
            this.restoreValues = restoreValues;
        
            if (restoreValues) {
                // Restore also forces nontransactional read on; clearing it leaves that flag as it
                // was.
                this.nontransactionalRead = true;
            }
        }
    }

    /**
     * Returns whether instances become hollow or are reset to their values
     * after start of transaction after rollback of transaction.
     * 
     * @return Whether instances become hollow or are reset to their values
     * after start of transaction after rollback of transaction   
     */
    public boolean getRestoreValues() {
        return this.restoreValues;
    }

    /**
     * Sets whether accessing persistent data outside transactions is enabled.
     * 
     * @param nontransactionalRead Whether accessing persistent data outside
     * transactions is enabled
     */
    public void setNontransactionalRead(boolean nontransactionalRead) {
        // Not locked and does not clear optimistic, retainValues or restoreValues, so it can turn
        // read off even while those are set.
        this.nontransactionalRead = nontransactionalRead;
    }

    /**
     * Returns whether accessing persistent data outside transactions is
     * enabled.
     * 
     * @return Whether accessing persistent data outside transactions is
     * enabled
     */
    public boolean getNontransactionalRead() {
        return this.nontransactionalRead;
    }

    /**
     * Sets whether modifying persistent data outside transactions is enabled.
     * 
     * @param nontransactionalWrite Whether modifying persistent data outside
     * transactions is enabled
     */
    public void setNontransactionalWrite(boolean nontransactionalWrite) {
        this.nontransactionalWrite = nontransactionalWrite;
    }

    /**
     * Returns whether modifying persistent data outside transactions is
     * enabled.
     * 
     * @return Whether modifying persistent data outside transactions is
     * enabled
     */
    public boolean getNontransactionalWrite() {
        return this.nontransactionalWrite;
    }

    /**
     * Sets JTA synchronization.
     * 
     * @param sync JTA synchronization
     */
    public void setSynchronization(javax.transaction.Synchronization sync) {
        // Holds a single listener; a new call replaces the previous one and null disables the
        // callbacks in commit and rollback.
        this.sync = sync;
    }

    /**
     * Returns JTA synchronization.
     * 
     * @return JTA synchronization
     */
    public javax.transaction.Synchronization getSynchronization() {
        return this.sync;
    }

    // Members of the later JDO versions' Transaction:

    /**
     * Set by setRollbackOnly: the transaction can then only be rolled back.
     */
    boolean rollbackOnly;

    public boolean getRollbackOnly() {
        return this.rollbackOnly;
    }

    public void setRollbackOnly() {
        synchronized (this.persistenceManager) {
            this.persistenceManager.assertActiveTransaction();
            this.rollbackOnly = true;
        }
    }

    public String getIsolationLevel() {
        return "read-committed";
    }

    public void setIsolationLevel(String level) {
        if (!"read-committed".equals(level))
            throw PMF.unsupported("Isolation level " + level);
    }

    public void setSerializeRead(Boolean serialize) {
        if (Boolean.TRUE.equals(serialize))
            throw PMF.unsupported("SerializeRead");
    }

    public Boolean getSerializeRead() {
        return Boolean.FALSE;
    }
}
