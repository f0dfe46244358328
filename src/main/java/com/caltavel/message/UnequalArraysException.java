package com.caltavel.message;

/**
 * thrown by the MessagePartFactory to signify that the arrays that were used by
 * the factory to create an object (e.g. SecurityAttributes) did not have the same length.
 */

public class UnequalArraysException extends RuntimeException {

   /**
    * This is unchecked, so callers of the factory need not declare or catch it.
    */
   public UnequalArraysException(){
      super(); 	
   }

   public UnequalArraysException(String s){
      super(s); 	
   }
}
