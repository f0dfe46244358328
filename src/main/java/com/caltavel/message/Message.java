package com.caltavel.message;

/**
 * Interface that defines message
 *  
 */
public interface Message {
	/**
	 * Written first in every serialized MessageImpl, ahead of the local version.
	 */
	public static final long VERSION_ID = 1;
	
	/**
	 * Message type names, carried in the header.
	 */
	public static final String CONTENT = "CONTENT";
	public static final String CALLBACK = "CALLBACK";
	public static final String REQUEST = "REQUEST";
	public static final String INVITATION = "INVITATION";
	public static final String COMPOUND = "COMPOUND";
	public static final String EMAIL = "EMAIL";
	public static final String TEMPLATE = "TEMPLATE";
	
	/**
	 * MessageFactory uses PRIORITY_B when a file path is given and PRIORITY_A otherwise.
	 */
	public static final int PRIORITY_A = 1;
	public static final int PRIORITY_B = 2;
	
	public Header getHeader();
	public void setHeader(Header header);
	
	public Body getBody();
	public void setBody(Body body);
		
	public boolean hasAttachment();
	public Attachment getAttachment();
	public void setAttachment(Attachment attachment);
	
	public SecurityAttributes[] getSecurityAttributes();
	public void addSecurityAttributes(SecurityAttributes sa);

	public int getPriority();
	public void setPriority(int priority);

	public long getVersionID();

	/**
	 * MessageImpl clones by serializing and reading back, so every part must be serializable.
	 */
	public Object clone();
	
	/**
	 * @return the hash code for this object.
	 */
	public int hashCode();
	
	/**
	 * @param obj an object to be tested for equality with this object.
	 * @return true if the two objects are equal and false otherwise.
	 */
	public boolean equals(Object obj);
}
