/*
 * Collects pending index changes: entries that map a string key to an ObjectIdentity, and keys to
 * exclude. Both live in growable arrays with separate counts, are scanned linearly and stay
 * unordered, because removal moves the last element into the gap. applyTo replays them onto an
 * IndexRegistry, first deleting the excluded keys and then inserting the entries. writeTo and
 * readFrom serialize the same state, and filterNames merges it into a list of names. The empty
 * flag turns false on any add and is reset only by clear, so a table can report non-empty after
 * all its entries are removed.
 */
package com.fenvedex;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * A table of keyed object identities and of excluded keys.
 */
public class OpTable {
   
   private String[] keys;
   private ObjectIdentity[] values;
   private int count;
   private String[] excludedNames;
   private int excludedCount;
   private boolean empty;
   
   public OpTable() {
      keys = new String[2];
      values = new ObjectIdentity[2];
      excludedNames = new String[2];
      empty = true;
   }
   
   public void clear() {
      if (!empty) {
         empty = true;
         // Only the value slots are nulled; key and excluded strings stay in their arrays until
         // overwritten.
         Arrays.fill(values, 0, count, null); // allow GC
         excludedCount = 0;
         count = 0;
      }
   }
   
   public boolean isEmpty() {
      return empty;
   }
   
   /**
    * Adds an entry to the table.
    */
   public void putEntry(String key, ObjectIdentity opid) {
      // Keys are not checked for duplicates; since indexOf scans from the end, the later slot of a
      // duplicated key wins in lookups and removals.
      empty = false;
      int i = count++;
      // Both arrays start at length 2 and are grown together once values is full.
      if (i >= values.length) {
         keys = ArrayUtil.growStrings(keys);
         values = ArrayUtil.growOps(values);
      }
      keys[i] = key;
      values[i] = opid;
   }
   
   /**
    * Removes an entry from the table if it exists.
    */
   public boolean removeEntry(String key) {
      int index = indexOf(keys, count, key);
      if (index >= 0) {
         int last = --count;
         // Moves the last entry into the freed slot, so entry order is not preserved.
         if (index != last) {
            keys[index] = keys[last];
            values[index] = values[last];
            values[last] = null; // allow GC
         }
         return true; // removed
      }
      return false; // not found
   }
   
   /**
    * Tests if this table has an entry associated with given key.
    *
    * @return  true if map has a mapping for the key value.
    */
   public boolean containsEntry(String key) {
      return indexOf(keys, count, key) >= 0;
   }
   
   public void addExcluded(String indexKey) {
      empty = false;
      int i = excludedCount++;
      if (i >= excludedNames.length) {
         excludedNames = ArrayUtil.growStrings(excludedNames);
      }
      excludedNames[i] = indexKey;
   }
   
   public boolean removeExcluded(String key) {
      int index = indexOf(excludedNames, excludedCount, key);
      if (index >= 0) {
         int last = --excludedCount;
         if (index != last) {
            excludedNames[index] = excludedNames[last];
         }
         return true; // removed
      }
      return false; // not found
   }
   
   public boolean isExcluded(String key) {
      return indexOf(excludedNames, excludedCount, key) >= 0;
   }
   
   public ObjectIdentity getEntry(String key) {
      if (!empty) {
         int index = indexOf(keys, count, key);
         if (index >= 0) {
            return values[index];
         }
      }
      return null;
   }
   
   private static int indexOf(String[] a, int count, String key) {
      for (int i = count; i-- > 0; ) {
         if (key.equals(a[i])) {
            return i;
         }
      }
      return -1;
   }
   
   /**
    * Removes the excluded keys from the given index and inserts the entries of this table into it.
    */
   public void applyTo(StoreManager manager, IndexRegistry index, PacketDecoder source) {
      if (empty) {
         return;
      }
      IndexKey key = (IndexKey)index.newKey();
      
      IndexResult indexResult = (IndexResult)index.newResult();
      
      // First remove all excluded keys:
      String[] data = excludedNames;

      for (int i = excludedCount; i-- > 0; ) {
         key.set(data[i]);
         index.remove(key, null);
      }
      
      // Second insert all entries:
      data = keys;
      ObjectIdentity[] vals = values;
      for (int i = count; i-- > 0; ) {
         key.set(data[i]);
         ObjectIdentity op = vals[i];
         // Entries whose object id is not positive are resolved through the decoder by their type
         // id before insertion.
         if (op.getObjectId() <= 0) {
            op = source.getOpAt(op.getTypeId());
         }
         indexResult.set(op);
         index.insert(key, indexResult);
      }
      
      manager.addGcRoots(count, vals);
   }
   
   public void writeTo(DataBuffer buffer) {
      // Layout is the empty flag, then, only when non-empty, the entry count, keys, object
      // pointers, excluded count and excluded keys; readFrom reads in the same order.
      buffer.writeBoolean(empty);
      if (!empty) {
         int len = count;
         buffer.writeSize(len);
         buffer.writeObjects(keys, len);
         buffer.writeObjectPointers(values, len);
         
         buffer.writeSize(excludedCount);
         buffer.writeObjects(excludedNames, excludedCount);
      }
   }
   
   public void readFrom(DataBuffer buffer) {
      empty = buffer.readBoolean();
      if (!empty) {
         int len = buffer.readSize();
         count = len;
         keys = buffer.readStrings(keys, len);
         values = buffer.readObjectPointers(values, len);
         
         excludedCount = buffer.readSize();
         excludedNames = buffer.readStrings(excludedNames, excludedCount);
      }
   }
   
   public String[] filterNames(String[] names) {
      if (empty) {
         return names;
      }
      
      // The TreeSet makes the result sorted and free of duplicates; for names {b, a}, excluded a
      // and entry c it returns {b, c}. An empty table returns the input array itself, unsorted.
      TreeSet set = new TreeSet(Arrays.asList(names));
      for (int i = excludedCount; i-- > 0; ) {
         set.remove(excludedNames[i]);
      }
      for (int i = count; i-- > 0; ) {
         set.add(keys[i]);
      }
      return (String[])set.toArray(new String[set.size()]);
   }
   
}
