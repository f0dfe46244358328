/*
 * Combines two index sources under a mode through a DeletionIterator and collects the combined
 * output into a new result set. The class name is kept only when both sides report the same
 * non-null name.
 */
package com.fenvedex;

public class JoinedScan implements IndexSource, Combinable
{
   private IndexSource left;
   private IndexSource right;
   private String commonClassName;
   private int mode;
   
   public JoinedScan(IndexSource left, IndexSource right, int mode) {
      this.left = left;
      this.right = right;
      this.mode = mode;
      // The class name stays non-null only if the left name is non-null and equals the right name.
      if ((commonClassName = left.getClassName()) != null) {
         if (!commonClassName.equals(right.getClassName())) {
            commonClassName = null;
         }
      }
   }

   public String getClassName() {
      return commonClassName;
   }

   public ResultSet getMetadata() {
      ResultSet la = this.left.getMetadata();
      ResultSet ra = this.right.getMetadata();
      
      // The mode is passed to DeletionIterator unchanged, and that iterator decides how the two
      // inputs are combined.
      DeletionIterator filter = new DeletionIterator(la, ra, this.mode);
      ResultSet rs = new ResultSet(false, false);
      while (filter.hasNext()) {
         rs.add(filter.getSize());
      }
      
      // The filter is closed before the two input result sets it reads from.
      filter.close();
      la.close();
      ra.close();
      
      return rs;
   }
}
