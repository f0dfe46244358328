package com.caltavel.event;

import java.util.EventObject;

/**
 * Sent by the AccountService model: type 1 when the account starts being verified, type 2 when
 * the verification has ended.
 */
public class AccountServiceModelEvent extends EventObject
{
    public static final int VERIFYING = 1;
    public static final int VERIFIED = 2;

    private int type;

    /**
     * The type is not checked, so values other than VERIFYING and VERIFIED pass through unchanged.
     */
    public AccountServiceModelEvent(Object source, int type)
    {
        super(source);
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
