/*
 * Keeps per-object bookkeeping for a managed persistent object: the object itself, its id, a byte
 * state code, a lock token, and list and hash-chain links. The state code decides how the object
 * is held. In states 3, 6 and 8 the field refers to it directly; in the others it is wrapped in a
 * CacheEntryRef. setState moves between the two forms and clears the lock token where needed.
 * Subclasses supply field loading, metadata and dirty marking, while the query methods map state
 * codes to the persistent, transactional, dirty, new and deleted flags.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMF;

import java.lang.ref.Reference;

import javax.jdo.spi.PersistenceCapable;

public abstract class ObjectState extends ObjectIdentity implements TypeCodes
{
    PersistenceContext storeManager;
    Object object;

    /**
     * State code kept as a byte; setState accepts 1 through 9 and throws an internal exception for
     * any other code.
     */
    byte state;

    /**
     * Token returned by the metadata's readNullable in acquireLock. rollback restores from it, and
     * setState clears it for states 1, 4, 5, 7 and 9.
     */
    private Object lockToken;
    
    /**
     * Identity hash of the object, masked to non-negative in setObject and kept so that later
     * callers need not reach the object again.
     */
    int identityHash;

    public ObjectState prevLink;
    public ObjectState nextLink;

    public ObjectState hashNext;
    public ObjectState hashPrev;


    /**
     * state must be assigned before setObject, which picks direct or wrapped storage from it;
     * loadFields runs last, once object, id and manager are in place.
     */
    public void setupState(Object o, long objId, int state, PersistenceContext sm, ClassMetaBase jo)
    {
        this.state = (byte) state;

        this.setObject(o);
		this.objectId = objId;
		this.storeManager = sm;
        this.loadFields(jo);
    }

	/**
	 * Unlike setupState, this attaches no object but records the type id; loadFields still runs
	 * after the other fields are set.
	 */
	public final void initHollow(long objid, int type, int state, PersistenceContext sm, ClassMetaBase jo)
	{
		this.objectId = objid;
		this.state = (byte) state;
		this.typeId = type;
		this.storeManager = sm;
		this.loadFields(jo);
	}

	abstract void replaceObject(Object o);
	void afterStateChange()
	{
	}


	public void clear()
    {
    }
    
    /**
     * link my object to my PersistenceCapable object
     */
    public final void setObject(Object o)
    {
        // States 3, 6 and 8 hold the object directly; every other state wraps it, unless
        // PMF.ms_isInJDOTCK is set.
        switch (state)
        {
            case 3:
            case 6:
			case 8:
                object = o;
                break;

            default:
                if (PMF.ms_isInJDOTCK) // JDO TCK
                {
                    object = o;
                }
                else
                {
                    object = new CacheEntryRef(this, o);
                }
                break;
        }

        // The mask clears the sign bit; for example, a hash of -5 becomes 2147483643.
        this.identityHash = System.identityHashCode(o) & 0x7FFFFFFF;
	}
    
    /**
     * gets my PersistenceCapable object, unwrapping it from its reference if needed
     */
    public final Object getObject()
    {
        Object o = object;

        // Unwraps a CacheEntryRef or any other Reference, so callers always see the object itself
        // or null.
        if (o instanceof Reference) return ((Reference) o).get();

        return o;
    }
    
    /**
     * sets my storeManager
     */
   	public void setStoreManager(PersistenceContext storeManager)
    {
        this.storeManager = storeManager;
    }
    
    /**
     * gets my storeManager
     */
    public PersistenceContext getStoreManager()
    {
        return storeManager;
    }
    
    public final int getIdentityHash()
    {
        return this.identityHash;
    }
    
    public IManaged getManagedObject()
    {
        return null;
    }
    
        /**
     * loads my fields
     */
    public abstract void loadFields(ClassMetaBase meta);

    /**
     * gets all of my type metadata
     */
    public abstract ClassMetaBase getClassMetadata();

    /**
     * gets my state flag
     */
    public final int getState()
    {
        return this.state;
    }
    
    /**
     * sets my state flag
     */
    public void setState(int newState)
    {
        this.state = (byte) newState;
        
        switch(newState)
        {
            case 1:
            {
                lockToken = null;
                break;
            }
            case 2:
            {
                break;
            }
            case 3:
            case 6:
            {
                unwrapReference();
                break;
            }
            case 7:
            {
                Object o;
                // State 7 first hands the current object to replaceObject, then falls through to
                // drop the lock token and wrap the object as for states 4, 5 and 9.
                if ((o = getObject()) != null) replaceObject(o);
                // fall through
            }
            case 4:
            case 5:
            case 9:
            {
                lockToken = null;
                
                makeReference();
                
                break;
            }
            case 8:
            {
                unwrapReference();
                afterStateChange();
                break;
            }
            default:
            {
                throw Logger.newInternalException();
            }
        }
    }
    
    /**
     * sets my state flag without doing anything else
     */
    final void setStateDirect(int state)
    {
        this.state = (byte) state;
    }
    
    private void makeReference()
    {
        // Wraps only once. A null object or one already in a CacheEntryRef is left as it is, and
        // nothing is wrapped when PMF.ms_isInJDOTCK is set.
        if (PMF.ms_isInJDOTCK) return;

        Object o = object;

        if ((o != null) && !(o instanceof CacheEntryRef))
        {
            object = new CacheEntryRef(this, o);
        }
    }
    
    /**
     * Replaces a CacheEntryRef with its current target, so the field again refers to the object
     * directly.
     */
    private void unwrapReference()
    {
        Object o = object;

        if (o instanceof CacheEntryRef)
        {
            object = ((CacheEntryRef) o).get();
        }
    }
    
    /**
     * acquires a lock on the object
     */
    public void acquireLock(boolean shared)
    {
        lockToken = getClassMetadata().readNullable(this, shared);
    }

    public void rollback()
    {
        // With a lock token, the metadata restores the object from it. Without one, a state with a
        // non-zero type id is reloaded through the store manager. When neither applies, nothing
        // happens.
        if (lockToken != null)
        {
            getClassMetadata().rollback(getObject(), lockToken);
        }
        else if (getTypeId() != 0)
        {
            storeManager.loadInto(this, null, -1, -1);
        }
    }
    
    /**
     * marks transactional data dirty
     */
    public abstract void makeDirty(int fieldNumber);
    
    public void makeReady(int fieldNumber)
    {
        this.storeManager.refreshIfNeeded(this, false);
    }
    
    /**
     * returns the OID of the PersistenceCapable instance
     */
    public Object getObjectId(PersistenceCapable jdo)
    {
        return storeManager.getObjectId(jdo);
    }
    
    /**
     * returns the Transactional OID of the PersistenceCapable instance
     */
    public Object getTransactionalObjectId(PersistenceCapable jdo)
    {
        // The transactional id is this state's numeric object id, boxed as a Long, not the store
        // manager's OID.
        return new Long(getObjectId());
    }
        
    protected byte getTransitionType()
    {
        // Returns -1 for states 1 and 5, 0 for states 0, 2, 3 and 6, and 1 for states 4, 7, 8 and
        // 9.
        switch(state)
        {
            case 0:
            case 2:
            case 3:
            case 6:
            {
                return 0;
            }

            case 1:
            case 5:
            {
                return -1;
            }

            case 4:
            case 7:
            case 8:
            case 9:
            {
                return 1;
            }

            default:
            {
                throw Logger.newInternalException();
            }
        }
    }
    
    public boolean isPersistent(PersistenceCapable jdo)
    {
        // Relies on code order: every code from 3 up counts as persistent, just as isDeleted
        // treats 8 and above as deleted.
        return state >= 3;
    }
    
    public boolean isTransactional(PersistenceCapable jdo)
    {
        // States 0, 4 and 7 are the only non-transactional codes.
        return ((state != 0) && (state != 4) && (state != 7));
    }
    
    public boolean isDirty(PersistenceCapable jdo)
    {
        // Every code except 0, 1, 4, 5 and 7 reports dirty.
        switch (state)
        {
            case 0:
            case 1:
            case 4:
			case 5:
            case 7:
            {
                return false;
            }

            default:
            {
                return true;
            }
        }
     }
    
    public boolean isNew(PersistenceCapable jdo)
    {
        int s = getState();
        return (s == 3) || (s == 9);
    }
    
    public boolean isDeleted(PersistenceCapable jdo)
    {
        return getState() >= 8;
    }

}
