/*
 * Gives DialogueModel implementations a listener list and three kinds of notice: changed, added
 * and removed. Each fire method builds one DialogueModelEvent from the source, row and field and
 * passes it to every registered listener in the order they were added. Subclasses supply the data
 * methods and call these fire methods themselves. The two-argument forms pass -1 as the field.
 */
package com.caltavel.ui;

import com.caltavel.ui.event.DialogueModelEvent;
import com.caltavel.ui.event.DialogueModelListener;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description: base dialogue model that notifies registered listeners.
 * </p>
 *******************************************************************************
 */

public abstract class AbstractDialogueModel implements DialogueModel
{
    /**
     * Created on the first registration, so while no listener was ever added every fire method
     * returns without building an event. Duplicates are kept, so a listener added twice is
     * notified twice, and ArrayList.remove takes out only its first occurrence.
     */
    private List listeners;

    public void addDialogueModelListener(DialogueModelListener l)
    {
        if (listeners == null)
        {
            listeners = new ArrayList();
        }
        listeners.add(l);
    }

    public void removeDialogueModelListener(DialogueModelListener l)
    {
        if (listeners != null)
        {
            listeners.remove(l);
        }
    }

    public void fireDialogueModelChanged(Object source, int row)
    {
        fireDialogueModelChanged(source, row, -1);
    }

    public void fireDialogueModelChanged(Object source, int row, int fld)
    {
        if (listeners != null)
        {
            // A single event instance is shared by all listeners for this notice; the size is read
            // once before the loop.
            DialogueModelEvent e = new DialogueModelEvent(source, row, fld);

            int size = listeners.size();

            for (int i = 0; i < size; i++)
            {
                DialogueModelListener l = (DialogueModelListener) listeners.get(i);
                l.dialogueModelChanged(e);
            }
        }
    }

    public void fireDialogueModelAdded(Object source, int row)
    {
        fireDialogueModelAdded(source, row, -1);
    }

    public void fireDialogueModelAdded(Object source, int row, int fld)
    {
        if (listeners != null)
        {
            DialogueModelEvent e = new DialogueModelEvent(source, row, fld);

            int size = listeners.size();

            for (int i = 0; i < size; i++)
            {
                DialogueModelListener l = (DialogueModelListener) listeners.get(i);
                l.dialogueModelAdded(e);
            }
        }
    }

    public void fireDialogueModelRemoved(Object source, int row)
    {
        fireDialogueModelRemoved(source, row, -1);
    }

    public void fireDialogueModelRemoved(Object source, int row, int fld)
    {
        if (listeners != null)
        {
            DialogueModelEvent e = new DialogueModelEvent(source, row, fld);

            int size = listeners.size();

            for (int i = 0; i < size; i++)
            {
                DialogueModelListener l = (DialogueModelListener) listeners.get(i);
                l.dialogueModelRemoved(e);
            }
        }
    }
}
