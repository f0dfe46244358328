/*
 * Member record that can carry a class-file ConstantValue attribute: a nonzero constant-pool index
 * registers the attribute name and raises the attribute count, and writeAttributes emits the
 * attribute ahead of the inherited ones.
 */
package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ConstantValueAttribute extends MemberInfo {

    private int attributeNameIndex;
    private int constantValueIndex;

    public ConstantValueAttribute(ConstantPool memberOwner, int descriptorIndex,
                                  Descriptor name, Descriptor descriptor) {
        super(memberOwner, descriptorIndex, name, descriptor);
    }

    public ConstantValueAttribute(ClassDataReader reader, ConstantPool memberOwner)
            throws IOException {
        super(reader, memberOwner);
    }

    public void setConstantValueIndex(int index) {
        // Index 0 is ignored, so the member keeps no such attribute.
        if (index != 0) {
            this.constantValueIndex = index;
            this.attributeNameIndex = cp.addConstantValue();
            ++attributeCount;
        }
    }

    void writeAttributes(DataOutputStream out) throws IOException {
        if (this.constantValueIndex > 0) {
            out.writeShort(this.attributeNameIndex);
            // The attribute length is always 2, because the body is just the two-byte
            // constant-pool index.
            out.writeInt(2);
            out.writeShort(this.constantValueIndex);
        }
        super.writeAttributes(out);
    }
}
