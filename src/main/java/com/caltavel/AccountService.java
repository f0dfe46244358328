package com.caltavel;

import com.caltavel.account.AccountServer;
import com.caltavel.event.AccountServiceModelEvent;
import com.caltavel.event.AccountServiceModelListener;
import com.caltavel.user.User;

import java.util.Map;

/**
 * A person's Caltavel account as the account server holds it: who holds it and the state of the
 * subscription. loadAccountInformation() asks the server; the model tells its listener while the
 * account is being verified (type 1) and when that has ended (type 2).
 */
public class AccountService
{
    public static final String TRIAL = "TRIAL";
    public static final String MEMBER = "MEMBER";
    public static final String NEW = "NEW";
    public static final String ACTIVE = "ACTIVE";
    public static final String LAPSED = "LAPSED";
    public static final String INVALID = "INVALID";

    private String accountID;
    private String accountName;
    private String accountEmail;
    private String status;
    private int daysLeft;
    private final AccountServiceModel model = new AccountServiceModel();

    public AccountService()
    {
    }

    /** The account of this user (the local user's, for example). */
    public AccountService(User user)
    {
        // user must not be null, and its public ID is taken as the account e-mail.
        this.accountID = user.getID();
        this.accountEmail = user.getPublicID();
    }

    public AccountServiceModel getModel()
    {
        return model;
    }

    public void setAccountId(String accountID)
    {
        this.accountID = accountID;
    }

    public void setAccountEmail(String email)
    {
        this.accountEmail = email;
    }

    /**
     * Asks the account server for the account, by id, else by e-mail address.
     *
     * @return null when the server answered (an unknown account then has no status), else the
     *         failure: an IOException when the server could not be reached
     */
    public Exception loadAccountInformation()
    {
        model.fire(AccountServiceModelEvent.VERIFYING);
        try {
            // The e-mail is sent only when there is no id, so with both set the e-mail is ignored.
            Map account = AccountServer.lookup(accountID, accountID == null ? accountEmail : null);
            // Cleared only after lookup returns, so an unknown account (null map) reads as having
            // no status. If lookup throws, the previous answer is kept.
            status = null;
            daysLeft = 0;
            if (account != null) {
                accountID = (String) account.get("id");
                accountName = (String) account.get("name");
                accountEmail = (String) account.get("email");
                status = (String) account.get("status");
                Object days = account.get("daysLeft");
                // The value's string form must parse as an int. Otherwise NumberFormatException is
                // returned, after id, name, e-mail and status were already replaced.
                daysLeft = days == null ? 0 : Integer.parseInt(days.toString());
            }
            return null;
        } catch (Exception e) {
            return e;
        } finally {
            // Runs on success and on failure, so a listener that saw VERIFYING always sees
            // VERIFIED.
            model.fire(AccountServiceModelEvent.VERIFIED);
        }
    }

    public String getAccountID()
    {
        return accountID;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public String getAccountEmail()
    {
        return accountEmail;
    }

    public String getStatus()
    {
        return status;
    }

    /** The server holds no account (or no status for it). */
    public boolean hasNoStatus()
    {
        return status == null || status.length() == 0;
    }

    public boolean isTrial()
    {
        return TRIAL.equals(status);
    }

    public boolean isMember()
    {
        return MEMBER.equals(status);
    }

    public boolean isNew()
    {
        return NEW.equals(status);
    }

    public boolean isInvalid()
    {
        // A null or empty status counts as invalid. LAPSED is neither invalid nor in good
        // standing.
        return hasNoStatus() || INVALID.equals(status);
    }

    /** A trial, a paid-up member, a new or an active account may work online. */
    public boolean isInGoodStanding()
    {
        return isTrial() || isMember() || isNew() || ACTIVE.equals(status);
    }

    public int getNumberOfDaysLeftBeforeSubscriptionExpires()
    {
        return daysLeft;
    }

    /**
     * Tells its listener of the account's verification.
     */
    public static class AccountServiceModel
    {
        private AccountServiceModelListener listener;

        public void setAccountServiceModelListener(AccountServiceModelListener listener)
        {
            this.listener = listener;
        }

        protected void fire(int type)
        {
            // Only one listener is kept, and events are dropped while none is set.
            if (listener != null)
                listener.eventOccured(new AccountServiceModelEvent(this, type));
        }
    }
}
