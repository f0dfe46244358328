package com.caltavel.event;

/**
 * Receives the events of the AccountService model.
 */
public interface AccountServiceModelListener
{
    /**
     * Called for both VERIFYING and VERIFIED. Use getType to tell them apart.
     */
    public void eventOccured(AccountServiceModelEvent e);
}
