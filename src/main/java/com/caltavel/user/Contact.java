/*
 * Declares an identifiable contact that exposes its ID and an integer type code.
 */
package com.caltavel.user;

import com.caltavel.IdentifiableItem;

public interface Contact extends IdentifiableItem
{
  public abstract String getID();

  public abstract int getType();
}
