package com.caltavel.mailbox.event;

public interface MailboxListener {
}
