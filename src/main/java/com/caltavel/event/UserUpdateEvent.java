/*
 * Carries the user an update is about, next to the change code that ModelUpdateEvent keeps for
 * observers.
 */
package com.caltavel.event;

import com.caltavel.user.User;

/**
 * A ModelUpdateEvent about one user or person.
 */
public class UserUpdateEvent extends ModelUpdateEvent
{
    private User user;

    public UserUpdateEvent(Object source, int type, User user)
    {
        super(source, type);
        this.user = user;
    }

    public User getUser()
    {
        return user;
    }
}
