/*
 * Finds the objects reachable from what the StoreManager marks and then asks it to delete the
 * rest. execute passes itself to host.markReachable and then uses the reachable set as the first
 * frontier. Each round, collectChildren walks the frontier with a cursor over the visited set and
 * copies the ids of the block that cursor points to, and nextFrontier combines those ids with the
 * reachable set in two passes to give a new frontier and a merged reachable set that replaces the
 * old one. The rounds stop when a frontier is empty, and every set is closed in the finally block
 * of execute.
 */
package com.fenvedex;

public final class GarbageCollectorTask extends ToolTask {
   private StoreManager host;
   private ResultSet garbage;
   private ResultSet reachable;
   private ReferenceSet visited;
   private boolean running;

   public GarbageCollectorTask(StoreManager host) {
      this.host = host;
   }

   public void execute() throws Throwable {
      this.reachable = new ResultSet(true, false);
      this.garbage = new ResultSet(true, false);
      this.visited = new ReferenceSet();
      ResultSet prev = null;
      ResultSet next = null;
      this.running = true;

      try {
         this.host.markReachable(this);
         this.logMessage("Starting looking for reachable objects");
         prev = this.reachable;

         // If the starting reachable set is empty the loop never runs and deleteUnreachable is
         // called at once.
         while(prev.getSize() != 0) {
            next = this.collectChildren(prev, this.visited);
            // The first frontier is the reachable set itself, which nextFrontier closes when it
            // replaces it, so it must not be closed here.
            if(prev != this.reachable) {
               prev.close();
            }

            // next is closed right after this call because nextFrontier has already consumed it;
            // only the returned frontier is carried into the next round.
            prev = this.nextFrontier(next);
            next.close();
            this.setStatus(new StringBuffer().append("Looking for reachable objects: ").append(this.reachable.getSize()).append(" found").toString());
         }

         this.setStatus(new StringBuffer().append("Total number of reachable objects: ").append(this.reachable.getSize()).toString());
         // Reached only when the loop ends normally; an exception skips the deletion, but the
         // finally block still closes every set and clears running.
         this.host.deleteUnreachable(this, this.garbage, this.reachable);
      } finally {
         this.garbage.close();
         this.reachable.close();
         this.visited.close();
         if(prev != null) {
            prev.close();
         }

         if(next != null) {
            next.close();
         }

         this.running = false;
      }

   }

   private ResultSet collectChildren(ResultSet frontier, ReferenceSet visited) throws InterruptedException {
      ResultSet children = new ResultSet(true, false);
      ReferenceSet.Cursor r = (ReferenceSet.Cursor) visited.iterator();
      DeletionIterator iter = new DeletionIterator(frontier.iterator(), r, 2);

      // The loop ends when getSize returns a negative value, and checkpoint is called once per
      // step.
      while(iter.getSize() >= 0L) {
         this.checkpoint();
         IdBlock buf = r.getCurrent();

         // Copies the first count ids of the current block, from the last one to the first.
         for(int i = buf.count; i > 0; --i) {
            long id = buf.ids[i - 1];
            children.add(id);
         }
      }

      return children;
   }

   private ResultSet nextFrontier(ResultSet frontier) throws InterruptedException {
      ResultSet nextResult = new ResultSet(false, false);
      ResultSet nextReachable = new ResultSet(false, false);
      DeletionIterator nextIterator = new DeletionIterator(frontier, this.reachable, 3);

      while(nextIterator.getSize() >= 0L) {
         this.checkpoint();
         nextResult.add(nextIterator);
      }

      // The second pass reads the ids kept by the first pass, with a different mode, to build the
      // set that becomes the new reachable set.
      nextIterator = new DeletionIterator(nextResult, this.reachable, 1);

      while(nextIterator.getSize() >= 0L) {
         this.checkpoint();
         nextReachable.add(nextIterator);
      }

      // Replaces the reachable set with the merged result and closes the reachable set it
      // replaces.
      ResultSet oldReachable = this.reachable;
      this.reachable = nextReachable;
      oldReachable.close();
      return nextResult;
   }

   public boolean isRunning() {
      return this.running;
   }

   public void stop() throws InterruptedException {
      // When the task has recorded an error, stop throws InterruptedException instead of clearing
      // running.
      if(super.error != null) {
         throw new InterruptedException();
      } else {
         this.running = false;
      }
   }

   public ResultSet getGarbage() {
      return this.garbage;
   }

   public ResultSet getReachable() {
      return this.reachable;
   }

   public ReferenceSet getVisited() {
      return this.visited;
   }

   public String toString() {
      return "Garbage Collector";
   }
}
