/*
 * Carries a property list of received query results from its source to listeners. getProperties
 * returns the list it was built with.
 */
package com.caltavel.vapp;

import com.caltavel.util.PropertyList;

import java.util.EventObject;

public class VappEvent extends EventObject
{

   private PropertyList props;

   public VappEvent( Object source, PropertyList props )
   {
      super( source );
      this.props = props;
   }

   public PropertyList getProperties()
   {
      return props;
   }

}
