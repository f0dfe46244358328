package com.caltavel.security.acl;

import com.caltavel.security.Principal;
import com.caltavel.user.User;

/**
 * AclFactory.java
 * 
 * Instantiate a new Acl based on the user object
 * passed in on the method.
 */
public class AclFactory
{

     public static Acl createAcl(String name, User user)
     {
          // The user is turned into a Principal by AclUserFactory, and that principal becomes the
          // owner.
          Principal owner = AclUserFactory.createAclUser(user);

               return new Acl(name, owner);
     }

     public static Acl createAcl(String name, Principal owner)
     {
               return new Acl(name, owner);
     }

     public static Acl createAcl(Acl acl)
     {
               return new Acl(acl);
     }

}
