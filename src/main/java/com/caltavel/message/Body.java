package com.caltavel.message;

/**
 * Interface that defines message body for business purposes.
 *  
 */
public interface Body {
	/**
	 * Body type codes returned by getType, starting at 10000. BodyImpl always reports TEXT. The
	 * values are plain ints, so a new code must not reuse an existing number.
	 */
	public static final int TEXT = 10000;
	public static final int INSERT = 10001;
	public static final int ADD = 10002;
	public static final int CHANGE = 10003;
	public static final int REMOVE = 10004;
	public static final int DELETE = 10005;
	public static final int PRESENCE = 10006;
	public static final int INVITATION = 10007;
	public static final int STORE = 10008;
	public static final int RESTORE = 10009;
	public static final int COMPOUND = 10010;
	public static final int EMAIL_PLAIN = 10011;
	public static final int EMAIL_HTML = 10012;
	
	public int getType();
	
	/**
	 * In BodyImpl this is true for an empty string, false only for null.
	 */
	public boolean hasContent();
	
	public String getContent();
	
	public void setContent(String content);
	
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
