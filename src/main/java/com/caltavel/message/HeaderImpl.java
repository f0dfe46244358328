package com.caltavel.message;

import com.caltavel.util.HashCodeUtility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Date;

public class HeaderImpl implements Header, Externalizable {

	private static final long serialVersionUID = 1L;

	public static final long localSerialVersionUID = 1L;

	protected String msgID;

	protected Date sentDate;

	protected Date recivedDate;

	protected String msgType;

	protected String sender;

	protected String[] recipients;
	
	protected String subject;

	public HeaderImpl() {

	}

	public HeaderImpl(String msgID, String msgType, String sender, String[] recipients, String subject) {
		this.msgID = msgID;
		this.msgType = msgType;
		this.sender = sender;
		this.recipients = recipients;
		this.subject = subject;
	}
	
	public String getSender() {
		return sender;
	}

	public String[] getRecipients() {
		return recipients;
	}

	public String getMessageID() {
		return msgID;
	}

	public String getMessageType() {
		return msgType;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public Date getReceivedDate() {
		return recivedDate;
	}

	public String getSubject() {
		return subject;
	}
	
	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}

	public void setMessageID(String msgID) {
		this.msgID = msgID;
	}

	public void setSentDate(Date dt) {
		sentDate = dt;
	}

	public void setReceivedDate(Date dt) {
		recivedDate = dt;
	}

	public void setMessageType(String msgType) {
		this.msgType = msgType;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * @return the hash code for this object.
	 */
	public int hashCode() {
		// msgID and the dates are left out, as in equals, so two headers with different IDs can be
		// equal. Recipient order changes the result.
		int result = 0;

		result = HashCodeUtility.hashCode(result, msgType);

		result = HashCodeUtility.hashCode(result, sender);

		if (recipients != null) {
			for (int i = 0; i < recipients.length; i++) {
				result = HashCodeUtility.hashCode(result, recipients[i]);
			}
		}

		result = HashCodeUtility.hashCode(result, subject);

		return result;
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(new StringBuffer().append("msgID=").append(msgID).append("; ").toString());
		buff.append(new StringBuffer().append("sentDate=").append(sentDate).append("; ").toString());
		buff.append(new StringBuffer().append("recivedDate=").append(recivedDate).append("; ").toString());
		buff.append(new StringBuffer().append("msgType=").append(msgType).append("; ").toString());
		buff.append(new StringBuffer().append("sender=").append(sender).append("; ").toString());
		buff.append(new StringBuffer().append("subject=").append(subject).append("; ").toString());
		buff.append("recipients=[");
		if (recipients != null) {
			for (int i = 0; i < recipients.length; i++) {
				buff.append(new StringBuffer().append(recipients[i]).append(",").toString());
			}
		} else {
			buff.append("null");
		}
		buff.append("]");
		return buff.toString();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Header)) {
			return false;
		}
		Header h = (Header) obj;

		if (msgType == null ? h.getMessageType() != null : !msgType.equals(h.getMessageType())) {
			return false;
		}

		if (sender == null ? h.getSender() != null : !sender.equals(h.getSender())) {
			return false;
		}

		// Order-sensitive: {"a","b"} and {"b","a"} are not equal.
		if (!Arrays.equals(recipients, h.getRecipients())) {
			return false;
		}

		if (subject == null ? h.getSubject() != null : !subject.equals(h.getSubject())) {
			return false;
		}

		return true;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(localSerialVersionUID);
		out.writeUTF(msgID == null ? "" : msgID);
		// A null date is written as 0, which readExternal reads back as null.
		out.writeLong(sentDate == null ? 0 : sentDate.getTime());
		out.writeLong(recivedDate == null ? 0 : recivedDate.getTime());
		// Null type, sender and subject are written as "" and read back as "".
		out.writeUTF(msgType == null ? "" : msgType);
		out.writeUTF(sender == null ? "" : sender);
		// Written as an object so a null array survives the round trip.
		out.writeObject(recipients);
		out.writeUTF(subject == null ? "" : subject);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields must be read in exactly the order writeExternal writes them.
		in.readLong();
		msgID = in.readUTF();
		long sent = in.readLong(), received = in.readLong();
		sentDate = sent == 0 ? null : new Date(sent);
		recivedDate = received == 0 ? null : new Date(received);
		msgType = in.readUTF();
		sender = in.readUTF();
		recipients = (String[]) in.readObject();
		subject = in.readUTF();
	}
}
