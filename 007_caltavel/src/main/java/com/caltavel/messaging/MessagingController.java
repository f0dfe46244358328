package com.caltavel.messaging;

public class MessagingController {
}
