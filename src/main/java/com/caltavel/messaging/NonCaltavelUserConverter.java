package com.caltavel.messaging;

import com.caltavel.AccountService;
import com.caltavel.DataServices;
import com.caltavel.event.ConfirmationRequestEvent;
import com.caltavel.event.ConfirmationRequestListener;
import com.caltavel.user.Person;

/**
 * Makes a person who got e-mail updates (a NON_CALTAVEL_PERSON) a Caltavel user once the account
 * server knows an account for them, when the listener confirms it: the person takes the
 * account's id and the type PERSON, so that updates go to them over the network.
 */
public class NonCaltavelUserConverter
{
    private DataServices dataServices;
    private ConfirmationRequestListener listener;

    public NonCaltavelUserConverter(DataServices dataServices)
    {
        this.dataServices = dataServices;
    }

    public void setConfirmationRequestListener(ConfirmationRequestListener listener)
    {
        this.listener = listener;
    }

    /**
     * @return whether the person was converted: only an account in good standing, and only when
     *         confirmed
     */
    public boolean convert(Person person, AccountService account)
    {
        // The account checks come before the listener, so nobody is asked to confirm an account
        // that would be refused anyway.
        if (!account.isInGoodStanding() || account.getAccountID() == null)
            return false;
        // With no listener set, the conversion goes ahead unconfirmed.
        if (listener != null && !listener.confirmRequest(new ConfirmationRequestEvent(person)))
            return false;
        // The account id is written before the type changes, and each write is a separate change
        // through the data access.
        dataServices.getDataAccess().change().stringValue(person, account.getAccountID(), 335);
        dataServices.getDataAccess().change().stringValue(person, "PERSON", 334);
        return true;
    }
}
