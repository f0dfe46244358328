package com.fenvedex;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base class of the iterators over query results.
 */
public abstract class QueryResultIterator implements Iterator, Comparable
{
   //
   // Fields
   //
   protected PersistenceContext manager;
   /**
    * Until a subclass sets it, size reports Integer.MAX_VALUE as unknown.
    */
   protected int total = Integer.MAX_VALUE;
   protected ClassLoader loader;
   protected ObjectIdentity current;
   protected boolean peeked;
   // Iterator state:
   protected boolean closed;

   public QueryResultIterator newInstance() {
      throw Logger.newInternalException();
   }
   
   /**
    * Sets the manager argument to the input parameter.
    */
   
   public void setManager(PersistenceContext manager) {
      this.manager = manager;
   }

   public void setLoader(ClassLoader loader) {
      this.loader = loader;
   }

   /**
    * Reset to the start.
    */
   
   public void reset() {
   }

   /**
    * Close the iteration 
    */


   public void close() {
      this.closed = true;
      this.manager = null;
   }

   /**
    * Get the next OID. Throws NoSuchElementException if there are no more OIDs
    */
   
   public final ObjectIdentity nextObject() {
      // A value fetched by hasNext is handed out once before advancing again.
      if (this.peeked) {
         this.peeked = false;
         return this.current;
      }
      this.advance();
      if (this.current == null) {
         throw new NoSuchElementException();
      }
      return this.current;
   }
   
   //
   // Subclasses of this class implement the next operation:
   //
   
   protected abstract void advance();
   
   //
   // Indicator for Iterator+next() versus hasNext()+next()
   //
   
   protected final boolean isPeeked() {
      return this.peeked;
   }


   //
   //----------------------------  Iterator members  -----------------------------
   //


   public final boolean hasNext() {
      if (this.closed) {
         return false;
      }
      // hasNext advances at most once; repeated calls without next keep the same current.
      if (!this.peeked) {
         advance();
         this.peeked = true;
      }
      return this.current != null;
   }

   public final Object next() {
      Object r;
      if (this.manager == null) {
         throw new NoSuchElementException("PersistenceManager is closed");
      }
      synchronized (this.manager.getPersistenceManager()) {
         if (this.closed || this.manager.isClosed()) {
            throw new NoSuchElementException("PersistenceManager is closed");
         }

         // Access the result-set of query:
         ClassInfoRegistry typeReg = this.manager.getTypeRegistry();
         // The iterator's class loader is put in place while the object loads and restored in
         // finally.
         ClassLoader origLoader = typeReg.replaceUserClassLoader(this.loader);
         try {
            // Move on to the next OID:
            ObjectIdentity oid = this.nextObject();

            // Get an object:
            r = this.manager.getOrLoadObject(oid.getObjectId(), oid.getTypeId(), null);
         } catch (RuntimeException ex) {
            ex.printStackTrace();
            throw Logger.onError(ex);
         } finally {
            // Restore original thread C.L.:
            typeReg.replaceUserClassLoader(origLoader);
         }
      }
      return r;
   }

   public void remove() {
      throw new UnsupportedOperationException();
   }
   
   public int compareTo(Object o) {
      // Both iterators must have a current identity, or this throws NullPointerException.
      return this.current.compareTo(((QueryResultIterator)o).current);
   }


   //
   //---------------------------------  Interface  ----------------------------------
   //


   /**
    * Get the total number of objects in the collection.
    */


   public int size() {
      return total;
   }

   /**
    * Advance the specified number of entries
    * @param amount the number of entries to advance
    */

   public final void skip(long amount) {
      if (amount > 0L) {
         // A value already fetched by hasNext counts as one of the skipped entries.
         if (this.peeked) {
            this.peeked = false;
            amount -= 1;
         }
         this.advanceCount(amount);
      }
   }

   protected void advanceCount(long amount) {
      // Stops early at the end of results, so skipping past the end just leaves current null.
      while (amount-- > 0L) {
         this.advance();
         if (this.current == null) {
            break;
         }
      }
   }
}
