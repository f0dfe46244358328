package com.caltavel.message;

import com.caltavel.util.HashCodeUtility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Equality and hash depend on path alone. The stream form is a long version tag followed by the
 * path.
 */
public class AttachmentImpl implements Attachment, Externalizable {

	private static final long serialVersionUID = 1L;

	public static final long localSerialVersionUID = 1L;

	protected String path;

	public AttachmentImpl() {
		this("");
	}

	/**
	 * null becomes "", but setPath stores null as given.
	 */
	public AttachmentImpl(String path) {
		this.path = path == null ? "" : path;
	}

	/**
	 * @return the path of this attachment.
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the hash code for this object.
	 */
	public int hashCode() {
		int result = 0;

		result = HashCodeUtility.hashCode(result, path);

		return result;
	}

	/**
	 * @param obj
	 *            an object to be tested for equality with this object.
	 * @return true if the two objects are equal and false otherwise.
	 */
	public boolean equals(Object obj) {
		// Accepts any Attachment, not only AttachmentImpl.
		if (!(obj instanceof Attachment)) {
			return false;
		}
		Attachment o = (Attachment) obj;
		if (path != null) {
			if (!path.equals(o.getPath())) {
				return false;
			}
		} else if (o.getPath() != null) {
			return false;
		}
		return true;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The version tag must stay first; readExternal reads and discards it before the path.
		out.writeLong(localSerialVersionUID);
		out.writeUTF(path);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readLong();
		path = in.readUTF();
	}
}
