package com.fenvedex;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import javax.jdo.PersistenceManager;

/**
 * Session Manager.
 * 
 */
public final class SessionManager {

	private PMImpl persistenceManager;
	private PersistenceContext store;
	private Schema metadata;
	private StoreInterface connection;
	private boolean readOnly;

	public SessionManager(String url, boolean readOnly, String user, String password) {
		try {
			final Formatter formatter = Formatter.getInstance();
			final PMF pmf = new PMF(url);

			pmf.setSSLManager(formatter.buildConnection());
			pmf.setOptimistic(formatter.isShowBrowser());

			persistenceManager = (PMImpl) pmf.getPersistenceManager(user, password);

			// Get the store for low-level manipulations
			store = persistenceManager.getStore();

			store.setEnhancingClassLoader(getClassLoader());

			metadata = store.getTypeRegistry();

			connection = store.getStorage();

			// Forced read-only whenever the connection reports isOpen(), whatever was requested.
			this.readOnly = readOnly || connection.isOpen();

			// After construction a transaction is always active; commit and rollback start the
			// next one at once.
			store.begin();
		} catch (RuntimeException e) {
			// Release the persistence manager if it was already created
			if (persistenceManager != null) {
				if (persistenceManager.currentTransaction().isActive())
					persistenceManager.currentTransaction().rollback();
				persistenceManager.close();
			}
			throw e;
		}
	}

	/**
	 * Builds a new loader on each call, delegating to this class's loader first. With no URLs,
	 * this class's loader is returned unchanged.
	 */
	private ClassLoader getClassLoader() {
		ClassLoader loader = getClass().getClassLoader();

		List list = Formatter.getInstance().toURLs();
		if (list.isEmpty())
			return loader;

		URL[] urls = (URL[]) list.toArray(new URL[list.size()]);
		return new URLClassLoader(urls, loader);
	}

	public void refresh() {
		// Update the enhancing class loader of the persistence context:
		store.changeClassLoader(getClassLoader());

		// Fetched again rather than kept from construction, so they follow the store after the
		// loader change.
		metadata = store.getTypeRegistry();
		connection = store.getStorage();
	}

	void close() {
		try {
			try {
				if (persistenceManager.currentTransaction().isActive())
					persistenceManager.currentTransaction().rollback();
			} finally {
				if (persistenceManager != null)
					persistenceManager.close();
			}
		} catch (Throwable e) {
			// errors on close are ignored
		}
	}

	public void commit() {
		try {
			store.commit();
		} finally {
			// Begins a new transaction even when commit throws, so the session always has an
			// active one.
			store.begin();
		}
	}

	public void rollback() {
		store.rollbackTransaction();
		store.begin();
	}

	boolean usesHybridStore() {
		return connection instanceof Connection;
	}

	boolean isReadOnly() {
		return readOnly;
	}

	//
	//
	// Properties
	//
	//

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public PersistenceContext getStore() {
		return store;
	}

	public Schema getMetadata() {
		return metadata;
	}

	public StoreInterface getConnection() {
		return connection;
	}

}
