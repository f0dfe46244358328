/*
 * Ties a cached instance to its ObjectState by using a soft reference that enqueues on the
 * holder's store-manager reference queue.
 */
package com.fenvedex;

import java.lang.ref.SoftReference;

public final class CacheEntryRef extends SoftReference
{
	private ObjectState holder;

	public CacheEntryRef(ObjectState holder, Object instance) {
		// Registering on the store manager's queue lets a cleared reference be taken off that
		// queue and traced back to its holder.
		super(instance, holder.getStoreManager().getReferenceQueue());
		this.holder = holder;
	}

	public ObjectState getHolder() {
		return this.holder;
	}
}
