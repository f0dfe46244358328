package com.caltavel.message.security;

import org.apache.log4j.Logger;

public final class SecurityPolicyFactory {
    
    private static Logger logger = Logger.getLogger(SecurityPolicyFactory.class);
    
    /**
     * Creates SecurityPolicy based on the given type.
     *
     * @param policyType type of policy.
     * @return <tt>SecurityPolicy</tt> based on the given type.
     */
    public static SecurityPolicy createSecurityPolicy(String policyType) {
        // Null and unknown types both yield null, which SimpleMessageProcessor treats as
        // rejection.
        logger.info("Create Security Policy: type=" + policyType); //$NON-NLS-1$

        if (policyType == null) {
            logger.warn("Policy type is NULL"); //$NON-NLS-1$
            return null;
        }
        // Matching is exact and case-sensitive, and each call returns a new instance.
        if (policyType.equals(SecurityPolicy.AUTHORIZATION)) {
            return new Authorization();
        }
        if (policyType.equals(SecurityPolicy.AUTHENTICATION)) {
            return new Authentication();
        }
        logger.error("Unable to create the policy type \"" + policyType + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        return null;
    }
    
}
