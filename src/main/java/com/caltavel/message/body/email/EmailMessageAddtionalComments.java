package com.caltavel.message.body.email;

/**
 * Asks the user for the comments added to an e-mail update.
 */
public interface EmailMessageAddtionalComments
{
    /**
     * @return the comments, or null when the user skipped them
     */
    public String getAddtionalComments(String title, String defaultMessage);
}
