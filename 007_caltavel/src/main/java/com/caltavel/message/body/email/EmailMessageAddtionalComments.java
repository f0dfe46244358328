package com.caltavel.message.body.email;

public interface EmailMessageAddtionalComments {
}
