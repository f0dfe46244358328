/*
 * A combo-box model of the user's buddies, preceded by an empty-string entry so the first choice
 * is blank. It fills itself on construction and rebuilds the whole list on every user event from
 * UserServices. getElementAt reports User entries as their public ID, so callers see strings while
 * the stored items stay User objects.
 */
package com.caltavel;

import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.user.User;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

// This is used for presenting a list of people to select from
public class PeopleListModel extends DefaultComboBoxModel
{
    private UserServices userServices;

    public PeopleListModel(UserServices userServices)
    {
        this.userServices = userServices;

        populate();
        addUserEventListener();
    }

    public void populate()
    {
        removeAllElements();

        List people = userServices.getAllBuddies();

        addElement(""); // blank line at the beginning

        for (int i = 0 ; i < people.size() ; i++)
            addElement(people.get(i));
    }

    protected void addUserEventListener()
    {
        userServices.addUserEventListener(new UserEventListener());
    }

    public Object getElementAt(int index)
    {
        Object element = super.getElementAt(index);

        if (element instanceof User)
        {
            return ((User)element).getPublicID();
        }
        else
            return element;
    }

    class UserEventListener implements DataAccessEventListener
    {
        public void dataAccessCallback(DataAccessEvent dae)
        {
            // Every event triggers a full rebuild, whatever its type.
            populate();
        }
    }
}
