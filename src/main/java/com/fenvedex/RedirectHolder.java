/*
 * Converts a stored record laid out by an older class description into the layout of the current
 * description of the same Java class. The constructor compares the two field lists once and builds
 * a chain of edits. A copy edit takes a run of source fields unchanged, a replace edit converts
 * one simple value to another type, and a padding edit writes zero bytes for a field the source
 * cannot supply. rewrite then locates every source field in the input and runs the chain to fill a
 * new buffer.
 */
package com.fenvedex;

public final class RedirectHolder {

    public ClassMeta source;

    /**
     * Current description, found in the same registry under the Java class name of source.
     */
    public ClassMeta target;

    /**
     * Head of the edit chain; the edits run from the head onward, and each one appends to the
     * output buffer in turn.
     */
    private Edit edits;

    private RuntimeException failure;

    /**
     * Any RuntimeException from computing the edits is kept in failure, which rewrite checks
     * first, and is also rethrown to the caller.
     */
    public RedirectHolder(ClassMeta oldField) {
        try {
            computeEdits(oldField);
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        }
    }

    private void computeEdits(ClassMeta oldField) {
        ClassInfoRegistry schema = oldField.getDatabase();
        Class type = oldField.getJavaClass();
        source = oldField;
        target = (ClassMeta) schema.findClassInfo(type.getName(), true);

        FieldInfo[] targetFields = target.getFields().clone();
        int[] targetIndices = target.getPcFieldNos();

        FieldInfo[] sourceFields = oldField.getFields();
        int[] sourceIndices = oldField.getPcFieldNos();

        // Target fields are visited from last to first and every merge puts its edit at the head,
        // so the finished chain runs in target field order from first to last.
        target:
        for (int n = targetIndices.length; n-- > 0; ) {
            int targetIndex = targetIndices[n];
            FieldInfo targetField = targetFields[targetIndex];
            String targetName = targetField.getName();

            source:
            for (int m = sourceIndices.length; m-- > 0; ) {
                int sourceIndex = sourceIndices[m];
                FieldInfo sourceField = sourceFields[sourceIndex];
                // Fields are matched by name only, and null source entries are passed over.
                if (sourceField != null && targetName.equals(sourceField.getName())) {
                    boolean isSourceSimple = sourceField.isSimpleType();
                    boolean isTargetSimple = targetField.isSimpleType();

                    // Copy edit
                    if (!isSourceSimple && !isTargetSimple) {
                        edits = CopyEdit.merge(edits, m);
                        continue target;
                    }

                    // Binary copy edit / replace edit
                    if (isSourceSimple && isTargetSimple) {
                        int sourceType = sourceField.getTypeCode();
                        int targetType = targetField.getTypeCode();

                        // Binary copy edit - same simple types
                        if (sourceType == targetType) {
                            edits = CopyEdit.merge(edits, m);
                            continue target;
                        }

                        // Replace edit - different simple types
                        if (sourceType != 0 && targetType != 0 && sourceType != 12 && targetType != 12) {
                            edits = ReplaceEdit.merge(edits, m, sourceType, targetType);
                            continue target;
                        }
                    }

                    // Skip field that cannot be redirected
                    break source;
                }
            }

            // Padding edit - new field in target object
            int typeCode = targetField.getTypeCode();
            // Every padded field gets at least one zero byte: type code 0, or a size of 0 from
            // TypeUtil, becomes 1.
            int size = (typeCode == 0) ? 0 : TypeUtil.getSize(typeCode);
            if (size == 0) size = 1;
            edits = PaddingEdit.merge(edits, size);
        }
    }

    /**
     * rewrite first records where each source field starts, then runs the edits. fieldLocations
     * has n + 1 entries, so the last entry marks the end of the final field and a copy can take
     * its length from the next entry.
     */
    public DataBuffer rewrite(DataBuffer data, boolean skipNulls) {
        if (failure != null) {
            throw failure;
        }

        DataBuffer out = new DataBuffer(256);

        ClassMeta object = source;
        byte[] flags = object.getFieldFlagBytes();
        int n = flags.length;
        int[] fieldLocations = new int[n + 1];

        if (skipNulls) {
            for (int i = 0; i < n; i++) {
                fieldLocations[i] = data.getPosition();
                data.skipField(flags[i]);
            }
        } else {
            ClassInfoRegistry schema = object.getDatabase();
            for (int i = 0; i < n; i++) {
                fieldLocations[i] = data.getPosition();
                // When skipNulls is false, a field flagged -4 is consumed through the registry's
                // readValue rather than skipped.
                if (flags[i] != -4) {
                    data.skipField(flags[i]);
                } else {
                    schema.readValue(data);
                }
            }
        }
        fieldLocations[n] = data.getPosition();

        Edit edit = edits;
        while (edit != null) {
            edit.apply(data, out, fieldLocations);
            edit = edit.next;
        }

        return out;
    }


    private static abstract class Edit {

        Edit next;

        abstract void apply(DataBuffer input, DataBuffer output, int[] fieldLocations);
    }

    private static class PaddingEdit extends Edit {

        private int count;

        private PaddingEdit() {
        }

        /**
         * Adjacent padding merges into one edit: new fields of sizes 4 and 1 in a row give a
         * single edit writing 5 zero bytes.
         */
        static Edit merge(Edit chain, int paddingSize) {
            if (chain instanceof PaddingEdit) {
                PaddingEdit edit = (PaddingEdit) chain;
                edit.count += paddingSize;
                return chain;
            }
            PaddingEdit edit = new PaddingEdit();
            edit.count = paddingSize;
            edit.next = chain;
            return edit;
        }

        void apply(DataBuffer input, DataBuffer output, int[] fieldLocations) {
            for (int i = count; i-- > 0; ) {
                output.writeByte(0);
            }
        }
    }

    private static class CopyEdit extends Edit {

        private int start;
        private int end;

        private CopyEdit() {
        }

        /**
         * If the head is a CopyEdit whose start equals fieldIndex, its start moves down by one and
         * no edit is added. Otherwise a new range [fieldIndex, fieldIndex + 1) goes at the head.
         */
        static Edit merge(Edit chain, int fieldIndex) {
            if (chain instanceof CopyEdit) {
                CopyEdit edit = (CopyEdit) chain;
                if (edit.start == fieldIndex) {
                    edit.start--;
                    return chain;
                }
            }
            CopyEdit edit = new CopyEdit();
            edit.start = fieldIndex;
            edit.end = fieldIndex + 1;
            edit.next = chain;
            return edit;
        }

        /**
         * Copies by absolute offsets from the input's backing array, so it does not depend on the
         * input position, which ReplaceEdit moves.
         */
        void apply(DataBuffer input, DataBuffer output, int[] fieldLocations) {
            int from = fieldLocations[start];
            int size = fieldLocations[end] - from;
            output.writeBytes(input.getBuffer(), from, size);
        }
    }

    private static class ReplaceEdit extends Edit {

        private int index;
        private Field2 fromSlot;
        private Field2 toSlot;

        private ReplaceEdit() {
        }

        /**
         * Never merged: each converted field gets its own edit, with slots created from the source
         * and target type codes.
         */
        static Edit merge(Edit chain, int fieldIndex, int from, int to) {
            ReplaceEdit edit = new ReplaceEdit();
            edit.index = fieldIndex;
            edit.fromSlot = Field2.createByType(from);
            edit.toSlot = Field2.createByType(to);
            edit.next = chain;
            return edit;
        }

        /**
         * Moves the input to the field's start, reads the value with the source-type slot, and
         * writes it to the output through the target-type slot.
         */
        void apply(DataBuffer input, DataBuffer output, int[] fieldLocations) {
            input.setPosition(fieldLocations[index]);
            fromSlot.readValue(input);
            toSlot.writeDelta(fromSlot, output);
        }
    }

}
