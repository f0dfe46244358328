package com.caltavel.message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A body that carries data-access operations on shared items: its type is the operation's
 * (INSERT, ADD, CHANGE, REMOVE, DELETE, RESTORE), or COMPOUND for several.
 */
public class OperationBody extends BodyImpl {

	private static final long serialVersionUID = 1L;

	private int type;

	/**
	 * Externalizable needs this public no-argument constructor to rebuild the body before
	 * readExternal fills it.
	 */
	public OperationBody() {
	}

	public OperationBody(int type, String content) {
		super(content);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(type);
	}

	/**
	 * Fields are read in writeExternal's order: the base body first, then the type.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		type = in.readInt();
	}
}
