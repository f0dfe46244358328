package com.caltavel.security.acl;

import com.caltavel.security.Principal;

/**
 * AclEntryFactory.java
 *
 * Instantiate a new AclEntry based on the
 * Principal and Permissions passed in on the method.
 */

public final class AclEntryFactory
{
     /**
      * Passes both arguments straight to the AclEntry constructor, and neither is checked for
      * null.
      */
     public static AclEntry createAclEntry(Principal principal, 
          Permissions permissions)
     {
               return new AclEntry(principal, permissions);
     }
}
