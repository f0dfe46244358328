package com.caltavel.message.security;

import com.caltavel.message.Message;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.SecurityAttributes;

public final class SecurityFactory {
    
    /**
     * Apply basic security on the given message. It will ONLY apply AUTHENTICATION and
     * AUTHORIZATION.
     *
     * @param msg message.
     * @return message with AUTHENTICATION and AUTHORIZATION attributes.
     */
    public static Message applyBasicSecurity(Message msg) {
        // Uses the header's own sender and recipients, which must be non-blank and non-empty or
        // the overload below throws.
        return applyBasicSecurity(msg,
        msg.getHeader().getSender(), msg.getHeader().getRecipients());
    }
    
    /**
     * Apply basic security on the given message with sender and recipient(s) as security
     * attributs. It will ONLY apply AUTHENTICATION and AUTHORIZATION.
     *
     * @param msg message.
     * @param sender sender of the message.
     * @param recipients recipient(s) of the message.
     * @return message with AUTHENTICATION and AUTHORIZATION attributes.
     */
    public static Message applyBasicSecurity(
    Message msg, String sender, String recipients[]) {
        
        if (msg == null) {
            throw new NullPointerException("Failed to apply security. [Message is null]"); //$NON-NLS-1$
        }
        
        // Whitespace counts as empty: "  " trims to length 0 and is rejected.
        if (sender == null || sender.trim().length() == 0) {
            throw new NullPointerException("Failed to apply security. [Sender is null or empty]"); //$NON-NLS-1$
        }
        
        if (recipients == null || recipients.length == 0) {
            throw new NullPointerException("Failed to apply security. [Recipients is null or empty]"); //$NON-NLS-1$
        }
        
        // The factory returns non-null for both constants, and these names are what the processor
        // later uses to rebuild the policies.
        final SecurityPolicy authorize
        = SecurityPolicyFactory.createSecurityPolicy(SecurityPolicy.AUTHORIZATION);
        final SecurityPolicy authenticate
        = SecurityPolicyFactory.createSecurityPolicy(SecurityPolicy.AUTHENTICATION);
        
        // The whole recipients array is stored as one attribute value, which Authorization reads
        // back as Object[].
        SecurityAttributes authorizeSA
        = MessagePartFactory.createSecurityAttributes(
        new Object[] { Authorization.RECIPIENTS }, new Object[] { recipients } );
        
        SecurityAttributes authenticateSA
        = MessagePartFactory.createSecurityAttributes(
        new Object[] { Authentication.SENDER }, new Object[] { sender } );
        
        
        // These two calls set the order in which the attributes are added, and
        // SimpleMessageProcessor validates them from last to first.
        msg = authorize.addSecurity(msg, authorizeSA);
        msg = authenticate.addSecurity(msg, authenticateSA);
        
        return msg;
    }
}
