package com.caltavel.message;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Map;

/**
* The SecurityAttributes represents the Security attributes of a
* <code>Message</code>. These attributes hold the security type, which
* applies to the message and all its attachments and a set of keys and
* values pairs that holds the attributes.
*/
public class SecurityAttributesImpl implements SecurityAttributes,
                                  Externalizable {
    private static final long serialVersionUID = 1L;
    public static final long localSerialVersionUID = 1L;

    private String policyType; //the security policy type
    private Map attributes;

    public SecurityAttributesImpl(){
        attributes = new Hashtable();
    }

    public SecurityAttributesImpl(Map sa){
        attributes = new Hashtable(sa);
    }

    /**
     * Pairs keys[i] with values[i], so values must be at least as long as keys. Hashtable takes no
     * null keys or values, so a null in either array throws.
     */
    public SecurityAttributesImpl(Object[] keys, Object[] values){
        attributes = new Hashtable();
        int size = keys.length;
        for(int i=0; i<size; i++){
            attributes.put(keys[i], values[i]);
        }
    }

    public void addAttribute(Object key, Object attribute){
        attributes.put(key, attribute);
    }

    public String getPolicyType(){
        return policyType;
    }

    public Object getAttribute(Object key){
        return attributes.get(key);
    }

    public String toString(){
        StringBuffer buff = new StringBuffer();
        buff.append("policyType=" + policyType + "; ");
        buff.append("attributes=" + attributes);
        return buff.toString();
    }

    public void setPolicyType(String policyType){
        this.policyType = policyType;
    }

  /**
   * The layout is version, policy type, attribute map. writeUTF rejects null, so a null policy
   * type is written as an empty string and is read back as empty, not null.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeLong(serialVersionUID);
    out.writeUTF(policyType == null ? "" : policyType);
    out.writeObject(attributes);
  }

  /**
   * Must read in writeExternal's order. The stored version is not compared with anything.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // skip the stored version number
    in.readLong();
    policyType = in.readUTF();
    attributes = (Map) in.readObject();
  }

}
