package com.caltavel.mailbox.event;

public class MailboxEvent {
}
