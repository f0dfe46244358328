package com.caltavel.user;

/**
 * Create instances of Profile 
 */
public final class ProfileFactory
{
    /**
     * Same result as calling the constructor: the lists start empty and the ID is stored as given.
     */
    public static Profile createProfile(String id)
    {
        return new Profile(id);
    }
}
