/*
 * Holds a message's header, body, attachment, priority and security attributes, and writes them
 * through Externalizable in a fixed order. clone makes a deep copy by round-tripping the message
 * through Java serialization. Equality and hashing use only header, body and attachment; priority
 * and security attributes are ignored.
 */
package com.caltavel.message;

import com.caltavel.util.HashCodeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MessageImpl implements Message, Externalizable {

	private static transient Logger logger = Logger.getLogger(MessageImpl.messageImplClass == null
			? (MessageImpl.messageImplClass = loadClass("com.caltavel.message.MessageImpl"))
			: MessageImpl.messageImplClass);

	private static final long serialVersionUID = 1L;

	public static final long localSerialVersionUID = 1L;

	protected Header header;

	protected Body body;

	protected int priority;

	protected List attributes;

	protected Attachment attachment;

	public MessageImpl() {

	}

	/**
	 * A null attachment becomes an empty AttachmentImpl, so equals and hasAttachment can call it
	 * without a null check; header and body are stored as given.
	 */
	public MessageImpl(Header header, Body body, Attachment attachment, int priority) {
		this.header = header;
		this.body = body;
		this.attachment = attachment == null ? new AttachmentImpl() : attachment;
		this.priority = priority;
	}

	public Header getHeader() {
		return header;
	}

	public Body getBody() {
		return body;
	}

	/**
	 * False for a null attachment, a null path or an empty path; the default AttachmentImpl has
	 * path "" and so counts as absent.
	 */
	public boolean hasAttachment() {
		if (attachment == null || attachment.getPath() == null || attachment.getPath().length() == 0) {
			return false;
		}
		return true;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public int getPriority() {
		return priority;
	}

	public long getVersionID() {
		return VERSION_ID;
	}

	/**
	 * Returns null, not an empty array, when nothing was added. Otherwise the list is copied into
	 * a new array, so resizing that array leaves the message unchanged.
	 */
	public SecurityAttributes[] getSecurityAttributes() {
		if (attributes == null || attributes.size() == 0) {
			return null;
		}
		SecurityAttributes[] sa = new SecurityAttributes[attributes.size()];
		attributes.toArray(sa);
		return sa;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public void setBody(Body body) {
		this.body = body;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The list is created on the first add; null entries and duplicates are kept as given.
	 */
	public void addSecurityAttributes(SecurityAttributes sa) {
		if (attributes == null) {
			attributes = new ArrayList();
		}
		attributes.add(sa);
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(new StringBuffer().append("msg [ header=").append(header).append("]").toString());
		buff.append(new StringBuffer().append(" [ body=").append(body).append("]").toString());
		buff.append(new StringBuffer().append(" [ attachment=").append(attachment).append("]").toString());
		buff.append(" [ security-attributes=");
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				SecurityAttributes sa = (SecurityAttributes) attributes.get(i);
				buff.append(new StringBuffer().append("[").append(sa).append("]").toString());
			}
		} else {
			buff.append("null");
		}
		return buff.toString();
	}

	/**
	 * @return the hash code for this object.
	 */
	public int hashCode() {
		// Combines the same three parts that equals compares, in header, body, attachment order.
		int result = 0;

		result = HashCodeUtility.hashCode(result, header);
		result = HashCodeUtility.hashCode(result, body);
		result = HashCodeUtility.hashCode(result, attachment);

		return result;
	}

	/**
	 * @param obj
	 *            an object to be tested for equality with this object.
	 * @return true if the two objects are equal and false otherwise.
	 */
	public boolean equals(Object obj) {
		// A String argument is compared with this message's header ID, which needs a non-null
		// header and ID.
		if (obj instanceof String) {
			String id = (String) obj;
			return getHeader().getMessageID().equals(id);
		}

		if (!(obj instanceof Message)) {
			return false;
		}

		Message msg = (Message) obj;

		Header msgHeader = msg.getHeader();
		Body msgBody = msg.getBody();
		Attachment msgAttachment = msg.getAttachment();

		// Calls methods on this message's own header, body and attachment, so all three must be
		// non-null here.
		if (!header.equals(msgHeader)) {
			return false;
		}
		if (!body.equals(msgBody)) {
			return false;
		}

		if (!attachment.equals(msgAttachment)) {
			return false;
		}

		return true;
	}

	/**
	 * writeObject(this) runs writeExternal, and readObject builds the copy through the public
	 * no-arg constructor and then readExternal. All parts must therefore be serializable. On
	 * IOException or ClassNotFoundException the trace is printed and null is returned.
	 */
	public Object clone() {
		Message msg = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream out2 = new ObjectOutputStream(out);
			out2.writeObject(this);

			byte[] bytes = out.toByteArray();
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			msg = (Message) new ObjectInputStream(in).readObject();
			return msg;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Externalizable implementation
	public void writeExternal(ObjectOutput out) throws IOException {
		// Field order is VERSION_ID, local version, header, body, attachment, priority,
		// attributes; readExternal must read them in exactly this order.
		out.writeLong(VERSION_ID);
		out.writeLong(localSerialVersionUID);

		out.writeObject(header);
		out.writeObject(body);
		out.writeObject(attachment);
		out.writeInt(priority);
		out.writeObject(attributes);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Both version longs are read only to move the stream forward; their values are never
		// compared.
		in.readLong();

		in.readLong(); // local version

		header = (Header) in.readObject();
		body = (Body) in.readObject();
		attachment = (Attachment) in.readObject();
		priority = in.readInt();
		// Null when no security attributes were added before writing.
		attributes = (List) in.readObject();
	}
	static Class messageImplClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
