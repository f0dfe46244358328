package com.caltavel.message;

/**
* The SecurityAttributes represents the Security attributes of a
* <code>Message</code>. These attributes hold the security type, which
* applies to the message and all its attachments and a set of keys and
* values pairs that holds the attributes.
*/
public interface SecurityAttributes {

    public String getPolicyType();
    public void setPolicyType(String policyType);
    /**
     * Keys and attributes are untyped Objects, so callers must cast the attribute they get back.
     */
    public Object getAttribute(Object key);
    public void addAttribute(Object key, Object attribute);

}
