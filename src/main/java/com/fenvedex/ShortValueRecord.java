/*
 * Fixed-size record for a class id, written as the id in two bytes followed by a four-byte zero,
 * six bytes in all.
 */
package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

final class ShortValueRecord extends RawRecord {

    ShortValueRecord(ConstantPool constants, int classId) {
        super(constants, 6);
        this.offset = classId;
        fixedSize = true;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeShort(offset);
        out.writeInt(0);
    }

}
