/*
 * Checks an incoming message against each security attribute it carries. A policy is built per
 * attribute through SecurityPolicyFactory, and the message returned by one policy's validate is
 * passed into the next. A null at any point means rejection.
 */
package com.caltavel.message.processor;

import com.caltavel.message.Message;
import com.caltavel.message.SecurityAttributes;
import com.caltavel.message.security.SecurityPolicy;
import com.caltavel.message.security.SecurityPolicyFactory;

import org.apache.log4j.Logger;

public class SimpleMessageProcessor implements MessageProcessor {
    
    private static Logger logger = Logger.getLogger(SimpleMessageProcessor.class);
    
    public Message processMsg(Message msg) {
        logger.info("Process the incoming message: msgid=" + msg.getHeader().getMessageID()); //$NON-NLS-1$//$NON-NLS-2$

        SecurityAttributes[] sa = msg.getSecurityAttributes();
        SecurityPolicy sp;
        
        // A message without security attributes, or with an empty array, is rejected rather than
        // passed through unchecked.
        if (sa == null) {
            return null;
        } else {
            int size = sa.length;
            
            if (size == 0) {
                return null;
            }
            
            /*
             * Validate the security applied. start from the end to the beginning of
             * security attribute array
             */
            for (int i = size - 1; i >= 0; i--) {
                SecurityAttributes attr = sa[i];
                // A null or unknown policy type yields null from the factory, which rejects the
                // message.
                sp = SecurityPolicyFactory.createSecurityPolicy(attr.getPolicyType());
                
                if (sp == null) {
                    return null;
                }
                
                msg = sp.validate(msg, attr);
                
                if (msg == null) {
                    return null;
                }
            }
        }
        
        return msg;
    }
    
}
