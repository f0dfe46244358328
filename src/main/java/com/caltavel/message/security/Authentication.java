/*
 * Marks outgoing messages with authentication security attributes and, on receipt, accepts a
 * message only when its attributes name the same sender as its header. addSecurity and validate
 * both log the message ID and share the SENDER attribute key.
 */
package com.caltavel.message.security;

import com.caltavel.message.Message;
import com.caltavel.message.SecurityAttributes;

import org.apache.log4j.Logger;

public class Authentication implements SecurityPolicy {
    
    private static Logger logger = Logger.getLogger(Authentication.class);

    /**
     * Authenticate message sender
     */
    public static final String SENDER = "sender"; //$NON-NLS-1$
    
    public Authentication() {
    }
    
    public Message addSecurity(Message msg, SecurityAttributes sa) {
        logger.info("Add Security - " + AUTHENTICATION + ": msgid=" + msg.getHeader().getMessageID()); //$NON-NLS-1$ //$NON-NLS-2$
            // The policy type is set before the attributes are attached, so the message carries
            // them already tagged.
            sa.setPolicyType(AUTHENTICATION);
            msg.addSecurityAttributes(sa);
        return msg;
    }
    
    public Message validate(Message msg, SecurityAttributes sa) {
        logger.info("Validate - " + AUTHENTICATION + ": msgid=" + msg.getHeader().getMessageID()); //$NON-NLS-1$ //$NON-NLS-2$
            Object o = sa.getAttribute(SENDER);
            logger.debug("SecurityAttributes:" + SENDER + "=" + o); //$NON-NLS-1$ //$NON-NLS-2$
            // A null result means rejection, whether the sender attribute is absent or differs
            // from the header sender.
            if (o == null || !o.equals(msg.getHeader().getSender())) {
                return null;
            }
        return msg;
    }
    
}
