package com.caltavel.message;

/**
 * Interface that defines a lightweight attachment that contains only a path.
 * 
 */
public interface Attachment {
	
	public final String ATTACHMENT_PATHS_DELIMITER = ";";
	public final String ATTACHMENT_PATH_PARTS_DELIMITER = "::";

	/**
	 * @return the path of this attachment.
	 */
	public String getPath();

	/**
	 * AttachmentImpl equals any Attachment with the same path, so other implementations should
	 * compare by path alone.
	 */
	public void setPath(String path);

	/**
	 * @return the hash code for this object.
	 */
	public int hashCode();

	/**
	 * @param obj
	 *            an object to be tested for equality with this object.
	 * @return true if the two objects are equal and false otherwise.
	 */
	public boolean equals(Object obj);
}
