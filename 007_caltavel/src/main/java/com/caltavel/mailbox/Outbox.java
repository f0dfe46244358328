package com.caltavel.mailbox;

public class Outbox {
}
