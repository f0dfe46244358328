/*
 * Refreshes stored Person records from account information that AccountService loads for each
 * person's ID. An interactive update reports its outcome in dialogs. The batch form goes through
 * every queried person silently and can be run on a background thread. Name and email are written
 * only when they differ from the stored values. An interactive update of a NON_CALTAVEL_PERSON
 * also hands the loaded account to the messaging converter.
 */
package com.caltavel;

import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.util.List;

import org.apache.log4j.Logger;

public class UserProfileUpdater {
    private static transient Logger LOG = Logger.getLogger(UserProfileUpdater.class);

    private Application app;

    public UserProfileUpdater(Application app) {
        this.app = app;
    }

    /**
     * Returns at once; each call starts a new thread, and nothing waits for it or sees its result.
     */
    public static void updateAllPersonsProfilesLater(final Application app) {
        // Updates all profiles on a background thread.
        new Thread() {
            public void run() {
                new UserProfileUpdater(app).updateAllPersonsProfiles();
            }
        }.start();
    }

    /**
     * Runs with silent set to true, so no dialog appears for any person and outcomes go only to
     * the log.
     */
    public void updateAllPersonsProfiles() {
        List people = app.getDataServices().getDataAccess().select().query(Person.class, "");

        for (int i = 0; i < people.size(); i++) {
            doUpdatePersonProfile((Person) people.get(i), true);
        }
    }

    public void updatePersonProfile(Person person) {
        doUpdatePersonProfile(person, false);
    }

    /**
     * silent suppresses every dialog; the log line for each outcome is written either way.
     */
    private void doUpdatePersonProfile(Person person, boolean silent) {
        AccountService acct = new AccountService();

        acct.setAccountId(Utilities.formatCaltavelIDForAccountInformationRequest(person.getID()));

        // A non-null result means the load failed; no field of the person is touched in that case.
        Exception result = acct.loadAccountInformation();

        if (result != null) {
            if (!silent)
                Confirmation.confirmMessage("Update Profile", "Unable to retrive the profile.");

            LOG.info("Unable to retrive the profile [" + person.getPublicID() + "]");
        } else if (!acct.isInvalid() || PropertyList.forApp().get("testing-account", false)) {
            boolean updated = false;

            String name = acct.getAccountName();
            String email = acct.getAccountEmail();

            if (name != null && !name.equals(person.getFormattedName())) {
                updated = true;

                // Each change is wrapped in convertToMsg(false) before it and convertToMsg(true)
                // after it.
                app.getDataServices().getDataAccess().convertToMsg(false);
                app.getDataServices().getDataAccess().change().name(person, Name.createPersonName(name));
                app.getDataServices().getDataAccess().convertToMsg(true);
            }

            // The loaded email is compared with the person's public ID, and any difference is
            // written back as a string value.
            if (email != null && !email.equals(person.getPublicID())) {
                updated = true;

                app.getDataServices().getDataAccess().convertToMsg(false);
                app.getDataServices().getDataAccess().change().stringValue(person, email, 324);
                app.getDataServices().getDataAccess().convertToMsg(true);
            }

            if (updated) {
                if (!silent)
                    Confirmation.confirmMessage("Update Profile", "Persons profile has been updated.");

                LOG.info("Persons profile has been updated [" + person.getPublicID() + "]");
            } else {
                if (!silent)
                    Confirmation.confirmMessage("Update Profile", "Persons profile has not changed.");

                LOG.info("Persons profile has not changed [" + person.getPublicID() + "]");
            }

            // Conversion runs only on an interactive update of a NON_CALTAVEL_PERSON, even if
            // nothing changed. The silent batch never converts.
            if (!silent && person.getType().equals("NON_CALTAVEL_PERSON")) {
                LOG.info("Running non-caltavel converter for [" + person.getPublicID() + "]");
                app.getMessaging().convertNonCaltavelUserToCaltavelUser(person, acct);
            }
        } else {
            if (!silent)
                Confirmation.confirmMessage("Update Profile", "Person does not have a profile with Caltavel.");

            LOG.info("Person does not have a profile with Caltavel [" + person.getPublicID() + "]");
        }
    }
}
