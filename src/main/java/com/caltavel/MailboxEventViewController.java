/*
 * Handles mailbox events from an outbox: on a "Failed" event it shows a send-error confirmation
 * naming the mailbox's ID, then calls sendNext on the outbox.
 */
package com.caltavel;

import com.caltavel.mailbox.Outbox;
import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;

/**
 * Provides a controller to Mailbox events.
 *
 */
public class MailboxEventViewController implements MailboxListener {

	public void mailboxEvent(MailboxEvent e) {
		if (e.getMailbox().getType() == "outbox") {
			String type = e.getType();
			if (type.equals("Failed")) {
				Confirmation.confirmMessage("Send Error", "A message for " + e.getMailbox().getID() + " failed to be sent.");
				((Outbox)e.getMailbox()).sendNext();
			}
		}
	}
	
}
