/*
 * Object state that lazily wraps its stored object in a managed form. makeHollow stores this as a
 * sentinel in cachedValue, and getManagedObject then builds the wrapper through the manager. evict
 * installs the cached wrapper as the object under the identity cache lock and clears the cache.
 */
package com.fenvedex;

public final class ManagedReference extends ObjectState {
	private ClassMetaBase manager;
	private Object cachedValue;

	void replaceObject(Object obj) {
		manager.onUpdate(obj);
	}

	public void loadFields(ClassMetaBase manager) {
		this.manager = manager;
	}

	public ClassMetaBase getClassMetadata() {
		return manager;
	}

	@Override
	public void makeDirty(int pos) {
		storeManager.makeDirty(this);
	}

	public void makeHollow() {
		cachedValue = this;
	}

	public IManaged getManagedObject() {
		if (cachedValue == null) {
			return null;
		}
		// this means not yet converted, while null means there is nothing to return.
		if (cachedValue == this) {
			cachedValue = ((ColumnType)manager).toManaged(getObject());
		}
		return (IManaged)cachedValue;
	}

	public boolean evict() {
		if (cachedValue == this) {
			return false;
		}
		IdentityHashTable identityCache = PersistenceContext.identityCache;

		// Removal and re-adding happen under the table's lock, so other threads never see the
		// entry half-updated.
		synchronized (identityCache) {
			identityCache.remove(this);
			setObject(cachedValue);
			identityCache.add(this);
		}
		cachedValue = null;
		return true;
	}
}
