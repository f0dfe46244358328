package com.fenvedex;

import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import com.fenvedex.jdo.PMImpl;

/**
 * The explorer's session with one open database: its persistence manager, kept in an active
 * transaction that Save commits and Discard rolls back, and the flag of unsaved changes.
 */
public final class DatabaseSession
{
	private final String path;
	private final boolean remote;
	private final PersistenceManagerFactory factory;
	private final PMImpl pm;
	private boolean dirty;

	/**
	 * Opens (or creates) the database file at path; a remote path names the store's server
	 * (host:port/path) and is opened with the user name and password.
	 */
	public DatabaseSession(String path, boolean isRemote, String username, String password)
	{
		this.path = path;
		this.remote = isRemote;
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL",
			isRemote ? "objectdb://" + path : path);
		if (username != null)
			props.setProperty("javax.jdo.option.ConnectionUserName", username);
		if (password != null)
			props.setProperty("javax.jdo.option.ConnectionPassword", password);
		props.setProperty("javax.jdo.option.Optimistic",
			String.valueOf(AppContext.getInstance().isShowBrowser()));
		factory = JDOHelper.getPersistenceManagerFactory(props);
		pm = (PMImpl) factory.getPersistenceManager();
		pm.currentTransaction().begin();
	}

	public String getPath()
	{
		return path;
	}

	public boolean isRemote()
	{
		return remote;
	}

	public boolean isWritable()
	{
		return !pm.isClosed();
	}

	public boolean canUpdate()
	{
		return isWritable();
	}

	public PMImpl getPersistenceManager()
	{
		return pm;
	}

	/** The object manager of the persistence manager. */
	public Guard getStore()
	{
		return pm.getStore();
	}

	/** The class metadata of the open database. */
	public ClassInfoRegistry getSchema()
	{
		return getStore().getClassInfoRegistry();
	}

	public Transaction getTransaction()
	{
		return pm.currentTransaction();
	}

	/**
	 * The objects of a class (and its subclasses) as stored, for browsing an extent.
	 */
	public QueryResultIterator findCandidates(String className, boolean subclasses)
	{
		return getStore().openIterator(className, subclasses);
	}

	public Object getObjectById(Object id, boolean validate)
	{
		return pm.getObjectById(id, validate);
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void markDirty()
	{
		dirty = true;
	}

	public void clearDirty()
	{
		dirty = false;
	}

	/** Commits the changes and starts the next transaction. */
	public void commit()
	{
		Transaction tx = pm.currentTransaction();
		if (tx.isActive())
			tx.commit();
		tx.begin();
		dirty = false;
	}

	/** Discards the changes and starts the next transaction. */
	public void rollback()
	{
		Transaction tx = pm.currentTransaction();
		if (tx.isActive())
			tx.rollback();
		tx.begin();
		dirty = false;
	}

	/** Drops the cached objects, so they are read again from the file. */
	public void refresh()
	{
		pm.evictAll();
	}

	public void close()
	{
		try
		{
			Transaction tx = pm.currentTransaction();
			if (tx.isActive())
				tx.rollback();
			pm.close();
		}
		finally
		{
			factory.close();
		}
	}
}
