/*
 * Security policy that restricts a message to its listed recipients. addSecurity tags the
 * attributes with the AUTHORIZATION type and attaches them to the message. validate reads the
 * recipients array back, compares it with the logged user's IDs taken from system properties, and
 * returns null to reject.
 */
package com.caltavel.message.security;

import com.caltavel.message.Message;
import com.caltavel.message.SecurityAttributes;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class Authorization implements SecurityPolicy {
    
    private static Logger logger = Logger.getLogger(Authorization.class);
    
    /**
     * Authorize message recipient(s).
     */
    public static final String RECIPIENTS = "recipients"; //$NON-NLS-1$
    
    public Authorization() {
    }
    
    public Message addSecurity(Message msg, SecurityAttributes sa) {
        logger.info("Add Security - " + AUTHORIZATION + ": msgid=" + msg.getHeader().getMessageID()); //$NON-NLS-1$ //$NON-NLS-2$
            sa.setPolicyType(AUTHORIZATION);
            msg.addSecurityAttributes(sa);
        return msg;
    }
    
    public Message validate(Message msg, SecurityAttributes sa) {
        logger.info("Validate - " + AUTHORIZATION + ": msgid=" + msg.getHeader().getMessageID()); //$NON-NLS-1$ //$NON-NLS-2$
            Object[] o = (Object[])sa.getAttribute(RECIPIENTS);
            // Sorting is required because Arrays.binarySearch only gives correct results on a
            // sorted array, and every lookup below depends on it.
            Arrays.sort(o);
        
            String ID = System.getProperty("com.caltavel.user.id"); //$NON-NLS-1$
            String publicID = System.getProperty("com.caltavel.user.public.id"); //$NON-NLS-1$
            String sender = msg.getHeader().getSender();
            
            logger.debug("SecurityAttributes Validate Info: sender=[" + sender + "], loggedUser=[" + ID + ", " + publicID + "], " + securityAttributesToString(sa)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            
            // Rejects in three cases: both IDs are the literal string "null"; feedback is not
            // allowed and the sender is one of the logged user's IDs; or neither ID nor "*" is
            // among the recipients. Example: recipients {"bob","*"} sort to {"*","bob"}, so user
            // "carol" passes through the wildcard.
            if (("null".equals(ID) && "null".equals(publicID))
            || (!"true".equals(System.getProperty("com.caltavel.network.allowFeedback")) //$NON-NLS-1$ //$NON-NLS-2$
            && (sender.equals(ID) //$NON-NLS-1$
            || sender.equals(publicID)))
            || ((ID == null || Arrays.binarySearch(o, ID) < 0) // $NON-NLS-1$
                    && (publicID == null || Arrays.binarySearch(o, publicID) < 0)
            && (Arrays.binarySearch(o, "*") < 0))) { //$NON-NLS-1$
                return null;
            }
        return msg;
    }

    /**
     * Joins the recipients with commas for the debug log, for example recipients=[*,bob].
     */
    private String securityAttributesToString(SecurityAttributes sa) {
        Object[] o = (Object[])sa.getAttribute(RECIPIENTS);
        StringBuffer buffer = new StringBuffer();
        buffer.append("recipients=["); //$NON-NLS-1$
        for (int i = 0; i < o.length; i++) {
            buffer.append(o[i].toString());
            if (i < o.length-1) {
                buffer.append(","); //$NON-NLS-1$
            }
        }
        buffer.append("]"); //$NON-NLS-1$
        return buffer.toString();
    }
}
