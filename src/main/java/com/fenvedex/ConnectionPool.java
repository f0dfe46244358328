/*
 * Closes stores a short while after they are handed over, unless they are taken back first. A
 * daemon thread started by the constructor wakes every 500 ms, counts down each pending store and
 * closes the ones already at zero. add and remove share the map with that thread under the
 * instance monitor.
 */
package com.fenvedex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ConnectionPool implements Runnable {
	
	private static Integer[] TTL_LEVELS = new Integer[] {
		new Integer( 0),
		new Integer( 1),
		new Integer( 2),
		new Integer( 3)
	};
	
	/**
	 * Maps each store to its countdown. add sets it to 3, so a store is closed on the fourth pass
	 * after its last add: 3, 2, 1, 0, then closed.
	 */
	private HashMap pendingStores = new HashMap( 16, 0.50f);

	public ConnectionPool() {
		Thread t = new Thread( this, "ODB-StoreMgrCloser");
	    t.setDaemon( true);
	    t.start();
	}
	
	public synchronized void add( StoreInterface connection) {
		pendingStores.put( connection, TTL_LEVELS[ 3]);
		notify();
	}

	public synchronized void remove( StoreInterface store) {
		pendingStores.remove( store);
	}

	public synchronized void run() {
		while (true) {
			if (pendingStores.isEmpty()) {
				try {
					wait();
				}
				catch (InterruptedException e) {
				}
			}
			else {
				Iterator iterator = pendingStores.entrySet().iterator();	
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					int ttl = ((Integer) entry.getValue()).intValue();
					if (ttl == 0) {
						StoreInterface store = (StoreInterface) entry.getKey();
						iterator.remove();
						try {
							store.close();
						}
						catch (RuntimeException e) {
						}
					}
					else {
						// TTL_LEVELS[i] holds i, so this stores ttl - 1.
						entry.setValue( TTL_LEVELS[ ttl - 1]);
					}
				}
				try {
					wait(500);
				}
				catch (InterruptedException e) {
				}
			}
		}
	}
	
}
