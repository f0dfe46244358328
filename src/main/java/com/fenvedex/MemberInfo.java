/*
 * Base record for a class-file member: its access flags, the constant-pool indices of its name and
 * descriptor, and a list of raw attributes. A new member adds its name and type to the pool and is
 * marked modified; a member read from a ClassDataReader is built through BaseRecord.init. writeTo
 * re-encodes the member only when it is modified and otherwise copies the bytes it was read from.
 * getName and getType resolve their pool entries on first use and cache them.
 */
package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MemberInfo extends BaseRecord {
	public int nameIndex;
	public int typeIndex;
	public int modifiers;
	protected int attributeCount;
	protected ConstantPool cp;
	private Descriptor nameRef;
	private Descriptor typeRef;
	private List attributes;

	protected MemberInfo(ConstantPool cp, int modifiers, Descriptor name, Descriptor type) {
		super();
		this.cp = cp;
		this.modifiers = modifiers;
		this.nameRef = name;
		this.typeRef = type;
		this.nameIndex = cp.addUtf8(name);
		this.typeIndex = cp.addUtf8(type);
		markModified();
	}

	protected MemberInfo(ClassDataReader stream, ConstantPool cp) throws IOException {
		super();
		this.cp = cp;
		super.init(stream);
	}

	public ConstantPool getConstantPool() {
		return cp;
	}

	public void readFrom(ClassDataReader stream) throws IOException {
		// The layout is the class-file member structure: four unsigned 16-bit values, then that
		// many attributes, each parsed by RawRecord.
		modifiers = stream.readUnsignedShort();
		nameIndex = stream.readUnsignedShort();
		typeIndex = stream.readUnsignedShort();
		int attrCount = stream.readUnsignedShort();
		for (int i = 0; i < attrCount; i++) {
			RawRecord attr = new RawRecord(stream, cp);
			addAttribute(attr);
		}
		attributeCount = attrCount;
	}

	void addAttribute(RawRecord attr) throws IOException {
		if (attributes == null) {
			attributes = new ArrayList(4);
		}
		attributes.add(attr);
	}

	public void writeTo(DataOutputStream stream) throws IOException {
		// An unmodified member is copied byte for byte from bytes, so field changes without
		// markModified are not written.
		if (modified) {
			stream.writeShort(modifiers);
			stream.writeShort(nameIndex);
			stream.writeShort(typeIndex);
			// attributeCount, not the list size, is written as the count, so the two must agree.
			stream.writeShort(attributeCount);
			if (attributeCount > 0) {
				writeAttributes(stream);
			}
		} else {
			stream.write(bytes, start, byteLength);
		}
	}

	void writeAttributes(DataOutputStream stream) throws IOException {
		if (attributes != null) {
			for (int i = attributes.size(); i-- > 0; ) {
				((RawRecord)attributes.get(i)).writeTo(stream);
			}
		}
	}

	public final Descriptor getName() {
		// Members read from a stream resolve the name here on first use, while new members get it
		// from the constructor.
		if (nameRef == null) {
			nameRef = cp.getUtf8(nameIndex);
		}
		return nameRef;
	}

	public final Descriptor getType() {
		if (typeRef == null) {
			typeRef = cp.getUtf8(typeIndex);
		}
		return typeRef;
	}

	public final int getModifiers() {
		return modifiers;
	}

	public final void setModifiers(int m) {
		this.modifiers = m;
		// Marking the member modified makes writeTo re-encode it instead of copying the bytes it
		// was read from.
		markModified();
	}
}
