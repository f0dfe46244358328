package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The account of the local user is loaded from the account server (its stand-in knows no
 * account), and the model tells the AccountManager when the verification starts and ends.
 */
public class AccountServiceTest {

    @Test
    public void loadingTheAccountIsVerifiedAndAnUnknownAccountIsNotInGoodStanding() {
        Person me = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
        AccountService acct = new AccountService(me);
        final List<Integer> events = new ArrayList<Integer>();
        acct.getModel().setAccountServiceModelListener(e -> events.add(e.getType()));

        assertNull(acct.loadAccountInformation());
        // Exactly two events in this order, one as the verification starts and one as it ends.
        assertEquals(java.util.Arrays.asList(1, 2), events);
        assertTrue(acct.hasNoStatus());
        assertTrue(acct.isInvalid());
        assertFalse(acct.isInGoodStanding());
        assertFalse(acct.isTrial() || acct.isMember() || acct.isNew());
    }
}
