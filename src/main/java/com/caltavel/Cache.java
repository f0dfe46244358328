/*
 * Memoizes getActualResource(key) per key in a WeakHashMap, so an entry can be dropped once its
 * key is no longer strongly referenced and is reloaded on the next get.
 */
package com.caltavel;

import java.util.WeakHashMap;

public abstract class Cache
{
  protected WeakHashMap cacheMap = new WeakHashMap();

  public Object get(Object key) {
    Object resource = this.cacheMap.get(key);

    if (resource == null) {
      resource = getActualResource(key);
      this.cacheMap.put(key, resource);
    }

    return resource;
  }

  public abstract Object getActualResource(Object key);
}
