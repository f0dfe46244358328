package com.caltavel.user;

import com.caltavel.IdentifiableItem;
import com.caltavel.util.HashCodeUtility;
import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The persistent superclass of every user (Person, Group). It manages no persistent field of its
 * own: each subclass keeps its id, type and name and numbers its fields from
 * jdoGetManagedFieldCount(), which is 0 here. What it holds is the JDO state shared by the
 * hierarchy (jdoStateManager, jdoFlags) and the methods that go with it.
 */
public abstract class User implements IdentifiableItem, Externalizable, PersistenceCapable
{
	private static final long serialVersionUID = 1L;

	public abstract String getID();

	public abstract void setID(String id);

	/** "PERSON", "NON_CALTAVEL_PERSON" or "GROUP". */
	public abstract String getType();

	public abstract void setType(String type);

	public abstract String getPublicID();

	public abstract void setPublicID(String publicID);

	public abstract String getFormattedName();

	/**
	 * Users are the same user when their private IDs are equal, whatever the instance (one read
	 * from the store, from a message or from XML). A user without an ID equals only itself.
	 */
	public boolean equals(Object obj)
	{
		// Only another User can be equal. Unlike Profile, a plain ID string never matches.
		if (!(obj instanceof User)) {
			return false;
		}
		String id = getID();
		// Only IDs are compared, so a Person and a Group with the same ID are equal.
		return id != null ? id.equals(((User) obj).getID()) : obj == this;
	}

	public int hashCode()
	{
		// Reads only getID(), which keeps it in step with equals.
		return HashCodeUtility.hashCode(0, getID());
	}

	/**
	 * Subclasses append their own fields right after this text.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName()).append("[ID=").append(getID()).append(",type=").append(getType())
				.append("] ");
		return buf.toString();
	}

	/**
	 * Wrapper Code begin
	 */

	protected transient StateManager jdoStateManager;

	protected transient byte jdoFlags;

	public PersistenceCapable jdoNewInstance(StateManager sm)
	{
		// The class is abstract: the state manager builds instances of the subclasses.
		throw new JDOFatalUserException();
	}

	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
	{
		// Abstract as well, and the oid is not read.
		throw new JDOFatalUserException();
	}

	public void jdoCopyFields(Object obj, int[] fieldNumbers)
	{
		// Fields may be copied only between instances under the same state manager.
		if (this.jdoStateManager == null) {
			throw new IllegalArgumentException();
		}
		User other = (User) obj;
		if (this.jdoStateManager != other.jdoStateManager) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < fieldNumbers.length; ++i)
			jdoCopyField(other, fieldNumbers[i]);
	}

	/**
	 * The subclasses hand here every number outside their own range; none belongs to User.
	 */
	protected final void jdoCopyField(User other, int no)
	{
		throw new IllegalArgumentException();
	}

	/**
	 * User manages no fields, so any number that gets here is out of range. The same holds for
	 * jdoProvideField.
	 */
	public void jdoReplaceField(int no)
	{
		throw new IllegalArgumentException();
	}

	public void jdoProvideField(int no)
	{
		throw new IllegalArgumentException();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		jdoPreSerialize();
		out.defaultWriteObject();
	}

	/**
	 * Subclasses start their own numbering from this count, so their first field is 0.
	 */
	protected static int jdoGetManagedFieldCount()
	{
		return 0;
	}

	protected Object clone() throws CloneNotSupportedException
	{
		Object o = super.clone();
		// A clone is detached: no state manager and zero flags.
		if (o instanceof User) {
			((User) o).jdoStateManager = null;
			((User) o).jdoFlags = 0;
		}
		return o;
	}

	protected final void jdoPreSerialize()
	{
		StateManager sm = this.jdoStateManager;
		if (sm != null) sm.preSerialize(this);
	}

	public final boolean jdoIsPersistent()
	{
		StateManager sm = this.jdoStateManager;
		if (sm == null) return false;
		return sm.isPersistent(this);
	}

	public final boolean jdoIsTransactional()
	{
		StateManager sm = this.jdoStateManager;
		if (sm == null) return false;
		return sm.isTransactional(this);
	}

	public final boolean jdoIsNew()
	{
		StateManager sm = this.jdoStateManager;
		if (sm == null) return false;
		return sm.isNew(this);
	}

	public final boolean jdoIsDirty()
	{
		StateManager sm = this.jdoStateManager;
		if (sm == null) return false;
		return sm.isDirty(this);
	}

	public final boolean jdoIsDeleted()
	{
		StateManager sm = this.jdoStateManager;
		if (sm == null) return false;
		return sm.isDeleted(this);
	}

	public final boolean jdoIsDetached()
	{
		return false;
	}

	public final Object jdoGetObjectId()
	{
		StateManager sm = this.jdoStateManager;
		if (sm != null) return sm.getObjectId(this);
		return null;
	}

	public final Object jdoGetTransactionalObjectId()
	{
		StateManager sm = this.jdoStateManager;
		if (sm != null) return sm.getTransactionalObjectId(this);
		return null;
	}

	public final Object jdoGetVersion()
	{
		StateManager sm = this.jdoStateManager;
		if (sm != null) return sm.getVersion(this);
		return null;
	}

	public final PersistenceManager jdoGetPersistenceManager()
	{
		StateManager sm = this.jdoStateManager;
		if (sm == null) return null;
		return sm.getPersistenceManager(this);
	}

	public final synchronized void jdoReplaceStateManager(StateManager sm)
	{
		// An attached state manager decides what replaces it.
		if (this.jdoStateManager != null) {
			this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, sm);
			return;
		}
		this.jdoStateManager = sm;
	}

	public final void jdoReplaceFlags()
	{
		StateManager sm = this.jdoStateManager;
		if (sm != null) this.jdoFlags = sm.replacingFlags(this);
	}

	public final void jdoMakeDirty(String fieldName)
	{
		StateManager sm = this.jdoStateManager;
		if (sm != null) sm.makeDirty(this, fieldName);
	}

	public final void jdoProvideFields(int[] indices)
	{
		for (int i = 0; i < indices.length; ++i)
			jdoProvideField(indices[i]);
	}

	public final void jdoReplaceFields(int[] indices)
	{
		for (int i = 0; i < indices.length; ++i)
			jdoReplaceField(indices[i]);
	}

	public Object jdoNewObjectIdInstance()
	{
		return null;
	}

	public Object jdoNewObjectIdInstance(Object key)
	{
		// key must be a String. Any other type throws ClassCastException.
		return OID.valueOf((String) key);
	}

	public void jdoCopyKeyFieldsToObjectId(Object oid)
	{
	}

	public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid)
	{
	}

	public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid)
	{
	}

	static {
		// No managed field and no persistent superclass; no prototype, since the class is abstract.
		JDOImplHelper.registerClass(User.class, new String[0], new Class[0], new byte[0], null, null);
	}

	/**
	 * Wrapper Code End
	 */
}
