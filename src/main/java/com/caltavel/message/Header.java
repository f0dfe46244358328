package com.caltavel.message;

import java.util.Date;

/**
 * Interface that defines message header for business purposes.
 * 
 */
public interface Header {

	/**
	 * @return the endpoint address of the sender.
	 */
	public String getSender();

	/**
	 * Sets the endpoint address of the source
	 */
	public void setSender(String sender);

	/**
	 * @return an array of endpoint addresses of the receipients.
	 */
	public String[] getRecipients();

	/**
	 * Sets the endpoint addresses of the recipients.
	 */
	public void setRecipients(String[] recipients);

	/**
	 * @return the message id.
	 */
	public String getMessageID();

	/**
	 * Sets the message id.
	 */
	public void setMessageID(String messageID);

	/**
	 * @return the message type.
	 */
	public String getMessageType();

	/**
	 * Sets the message type.
	 */
	public void setMessageType(String messageType);

	/**
	 * @return the optional message sent date if any.
	 */
	public Date getSentDate();

	/**
	 * @return the optional message recived date if any.
	 */
	public Date getReceivedDate();

	/**
	 * Sets the optional message sent date.
	 */
	public void setSentDate(Date dt);

	/**
	 * Sets the optional message received date.
	 */
	public void setReceivedDate(Date dt);

	/**
	 * Sets the optional message subject.
	 */
	public void setSubject(String subject);

	/**
	 * Gets the optional message subject.
	 */
	public String getSubject();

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
