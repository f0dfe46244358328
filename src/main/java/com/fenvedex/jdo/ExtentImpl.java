/*
 * Gives one persistence manager's view of every stored instance of one candidate class, and
 * optionally its subclasses, as iterators obtained from the PersistenceContext. Each iterator()
 * call runs a new candidate search under the manager's lock and records the result in a weak map,
 * so that close and closeAll can later close one or all of the iterators that are still reachable.
 */
package com.fenvedex.jdo;

import com.fenvedex.PersistenceContext;
import com.fenvedex.Logger;
import com.fenvedex.QueryResultIterator;

import java.util.Iterator;
import java.util.WeakHashMap;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;

// PM extent:

public class ExtentImpl implements Extent {
	
	PMImpl persistenceManager;
	private PersistenceContext objectManager;
	Class cls;
	String clsName;
	boolean hasSubclasses;
	/**
	 * Keys are the iterators handed out and values are this extent. The map is created on the
	 * first iterator() call, so close and closeAll must allow for null. Weak keys let an iterator
	 * the caller drops be collected without being closed.
	 */
	private WeakHashMap iterators;
	
	public ExtentImpl(PMImpl persistenceManager, PersistenceContext objectManager, Class cls, String clsName, boolean hasSubclasses) {
		this.persistenceManager = persistenceManager;
		this.objectManager = objectManager;
		this.cls = cls;
		this.clsName = clsName;
		this.hasSubclasses = hasSubclasses;
	}

	/* (non-Javadoc)
	 * @see javax.jdo.Extent#getPersistenceManager()
	 */
	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	/* (non-Javadoc)
	 * @see javax.jdo.Extent#getCandidateClass()
	 */
	public Class getCandidateClass() {
		return cls;
	}

	/* (non-Javadoc)
	 * @see javax.jdo.Extent#getCandidateClassName()
	 */
	public String getCandidateClassName() {
		return clsName;
	}

	/* (non-Javadoc)
	 * @see javax.jdo.Extent#hasSubclasses()
	 */
	public boolean hasSubclasses() {
		return hasSubclasses;
	}

	public FetchPlan getFetchPlan() {
		throw PMF.unsupported("Extent.getFetchPlan");
	}

	/* (non-Javadoc)
	 * @see javax.jdo.Extent#iterator()
	 */
	public Iterator iterator() {
		try {
			// The open check and the search run under the manager's monitor, so they do not
			// interleave with other code synchronized on the same manager.
			synchronized (persistenceManager) {
				persistenceManager.assertOpen();
				QueryResultIterator iter = objectManager.findCandidates(clsName, hasSubclasses);
				iter.setLoader(cls.getClassLoader());
				if (iterators == null)
					iterators = new WeakHashMap();
				iterators.put(iter, this);
				return iter;
			}
		}
		catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}
	
	public void close(Iterator iter) {
		// Call close iterator only if the specified argument is an internal iterator
		// of this class:
		if (iter instanceof QueryResultIterator) {
			// The iterator is removed from the map before it is closed, so it is untracked even if
			// close throws. Other Iterator types are ignored.
			try {
				if (iterators != null)
					iterators.remove(iter);
				((QueryResultIterator)iter).close();
			}
			catch (RuntimeException ex) {
				throw Logger.onError(ex);
			}
		}
	}
	
	public void closeAll() {
		try {
			if (iterators != null) {
				// If one close throws, the later iterators stay open and the map is not cleared.
				for (Iterator iter = iterators.keySet().iterator(); iter.hasNext(); )
					((QueryResultIterator)iter.next()).close();
				iterators.clear();
			}
		}
		catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

}
