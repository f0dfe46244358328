/*
 * Builds a JTable over an InboxTableModel and listens for events on the "inbox" mailbox, answering
 * each with updateView, which subclasses can override. The table model keeps any PropertyList
 * given to setModel and signals a full data change, but reports no rows or columns itself.
 */
package com.caltavel;

import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.util.PropertyList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class InboxView extends MailboxView
{
    private JTable table;

    public InboxView(Messaging messaging)
    {
        super(messaging);
        // The table is created before the listener is registered, so it already exists when the
        // first inbox event arrives.
        createView();
        messaging.addMailboxEventListener("inbox", new MailboxEventListener());
    }

    protected void createView()
    {
    	table = new JTable(new InboxTableModel());
    }

    class InboxTableModel extends AbstractTableModel
    {
    	private PropertyList model;

    	public void setModel(PropertyList model)
    	{
    		this.model = model;
    		this.fireTableDataChanged();
    	}

    	public String getColumnName(int column)
        {
        	return "";
        }

        public int getRowCount()
        {
        	return 0;
        }

        public int getColumnCount()
        {
        	return 0;
        }

        public Object getValueAt(int row, int column)
        {
        	return "";
        }
    }

    protected void updateView()
    {
    }

    class MailboxEventListener implements MailboxListener
	{
	    public void mailboxEvent(MailboxEvent event)
	    {
	        updateView();
	    }
	}
}
