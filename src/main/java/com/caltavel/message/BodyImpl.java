package com.caltavel.message;

import com.caltavel.util.HashCodeUtility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BodyImpl implements Body, Externalizable {

	private static final long serialVersionUID = 1L;

	public static final long localSerialVersionUID = 1L;

	protected String content;

	/**
	 * Leaves content null, so hasContent is false; the String constructor turns null into ""
	 * instead.
	 */
	public BodyImpl() {

	}

	public BodyImpl(String content) {
		this.content = content == null ? "" : content;
	}

	public int getType() {
		return TEXT;
	}

	public boolean hasContent() {
		return (content != null);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the hash code for this object.
	 */
	public int hashCode() {
		int result = 0;

		result = HashCodeUtility.hashCode(result, content);

		return result;
	}

	/**
	 * @param obj
	 *            an object to be tested for equality with this object.
	 * @return true if the two objects are equal and false otherwise.
	 */
	public boolean equals(Object obj) {
		// getType is not compared, so any Body with equal content is equal, whatever its type.
		if (!(obj instanceof Body)) {
			return false;
		}
		Body o = (Body) obj;
		if (content != null) {
			if (!content.equals(o.getContent())) {
				return false;
			}
		} else if (o.getContent() != null) {
			return false;
		}

		return true;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Stream form: version tag, then content. After readExternal content is never null.
		out.writeLong(localSerialVersionUID);
		out.writeUTF(content == null ? "" : content);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readLong();
		content = in.readUTF();
	}
}
