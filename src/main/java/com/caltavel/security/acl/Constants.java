/*
 * Distinct negative int codes, -1 through -9, named for ACL outcomes such as owner checks and
 * missing entries or owners.
 */
package com.caltavel.security.acl;

public interface Constants 
{
    public static final int permissionsEqualsPrimaryOwner = -1;
    public static final int permissionsEqualsOwner = -2;
    public static final int hasEntry = -3;
    public static final int entriesEqualsNull = -4;
    public static final int notOwner = -5;
    public static final int notPrimaryOwner = -6;
    public static final int ownersEqualsNull = -7;
    public static final int ownersEqualsOne = -8;
    public static final int triedToRemovePrimaryOwner = -9;
}
