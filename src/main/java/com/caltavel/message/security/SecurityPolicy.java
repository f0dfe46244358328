package com.caltavel.message.security;

import com.caltavel.message.Message;
import com.caltavel.message.SecurityAttributes;

public interface SecurityPolicy {
    
    /**
     * These strings are stored as policy types and matched exactly by SecurityPolicyFactory;
     * renaming one breaks validation of messages secured under the old name.
     */
    public static final String AUTHORIZATION = "AUTHORIZATION"; //$NON-NLS-1$
    public static final String AUTHENTICATION = "AUTHENTICATION"; //$NON-NLS-1$
    /**
     * The same two types that SecurityFactory applies.
     */
    public static final String[] BASIC_SECURITY
        = {AUTHORIZATION, AUTHENTICATION};
    
    /**
     * Apply security on the message.
     *
     * @param msg message.
     * @param sa security attributes.
     * @return message with the security applied.
     */
    public Message addSecurity(Message msg, SecurityAttributes sa);
    
    /**
     * Validate the message with the security applied.
     *
     * @param msg message with applied security.
     * @param sa security attributes.
     * @return message if it passes the validation; otherwise, return null.
     */
    public Message validate(Message msg, SecurityAttributes sa);

}
