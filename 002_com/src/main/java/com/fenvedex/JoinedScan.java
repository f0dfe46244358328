package com.fenvedex;

public class JoinedScan implements Operator, Combinable
{
   private Operator left;
   private Operator right;
   private String commonClassName;
   private int mode;
   
   public JoinedScan(Operator left, Operator right, int mode) {
      this.left = left;
      this.right = right;
      this.mode = mode;
      // The class name is shared only when both sides report the same non-null name; otherwise it
      // is null.
      if ((commonClassName = left.getClassName()) != null) {
         if (!commonClassName.equals(right.getClassName())) {
            commonClassName = null;
         }
      }
   }

   public String getClassName() {
      return commonClassName;
   }

   public ResultSet evaluate() {
      ResultSet la = this.left.evaluate();
      ResultSet ra = this.right.evaluate();
      
      // Both inputs are evaluated fully before the mode decides how their entries combine.
      DeletionIterator filter = new DeletionIterator(la, ra, this.mode);
      ResultSet rs = new ResultSet(false, false);
      while (filter.hasNext()) {
         rs.add(filter.nextEntry());
      }
      
      // The filter closes before its two input result sets.
      filter.close();
      la.close();
      ra.close();
      
      return rs;
   }
}
